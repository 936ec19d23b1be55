/*
 * Checks config parsing and template lookup directly, without a server: Konfiguration.lies must
 * reject bad values with an exact reason, and Vorlage.stellen must map dotted keys to a line and
 * an indent in the template's lines.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class KonfigurationTest {

    private static final Path PLUGIN = Path.of("/srv/plugins/HeroicMap");

    /**
     * The plugin folder is fixed at /srv/plugins/HeroicMap, so a tiles value of ../../world
     * resolves to /srv/world, the world folder given here.
     */
    private static Konfiguration lies(String text) throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(text);
        return Konfiguration.lies(c, PLUGIN, Path.of("/srv/world"));
    }

    @Test
    void ungueltigeWerteNennenIhrenGrund() {
        // Every case but the first sets a valid listen of h:1, so parsing gets past webserver and
        // fails on the field under test.
        for (Map.Entry<String, String> f : Map.of(
                "webserver:\n  listen: \"h:99999\"\n", "webserver.listen ist keine Adresse mit Port: „h:99999“",
                "webserver:\n  listen: \"h:1\"\ntrees:\n  - camera: \"3:1\"\n", "trees: camera 3:1 ist keine von 2:1, 4:3, top-north",
                "webserver:\n  listen: \"h:1\"\ntrees:\n  - camera: \"2:1\"\n    scale: 0\n", "trees: scale 0 ist keine ganze Zahl über 0",
                "webserver:\n  listen: \"h:1\"\ntrees:\n  - camera: \"2:1\"\n  - camera: \"2:1\"\n", "trees: zwei Bäume zeichnen in den Ordner 2-1",
                "webserver:\n  listen: \"h:1\"\ntiles: \"../../world\"\n", "tiles ist der Ordner der Welt").entrySet()) {
            var e = assertThrows(IllegalArgumentException.class, () -> lies(f.getKey()));
            assertEquals(f.getValue(), e.getMessage());
        }
    }

    @Test
    void vorlageFindetSchluesselNichtAberInListen() {
        // Stelle holds the zero-based line index and the indent: trees is at index 1 with indent
        // 0, webserver.enabled at 6 with 2, and renderer.binary at 9 with 2. The webserver inside
        // the list item under trees, and renderer after the webserver block, do not count as
        // nested keys.
        var s = Vorlage.stellen(List.of("# x", "trees:", "- camera: a", "  webserver: 1", "webserver:", "  # y",
                "  enabled: true", "  listen: \"h:1\"", "renderer:", "  binary: b"));
        assertEquals(new Vorlage.Stelle(1, 0), s.get("trees"));
        assertEquals(new Vorlage.Stelle(6, 2), s.get("webserver.enabled"));
        assertEquals(new Vorlage.Stelle(9, 2), s.get("renderer.binary"));
        assertEquals(null, s.get("trees.webserver"));
        assertEquals(null, s.get("webserver.renderer"));
    }
}
