/*
 * Serves a layer list and one layer from a local HTTP server. The client must fetch them after a
 * welcome message that names the base URL, show them on the map, let the settings hide them, and
 * drop them when a base has no list or the player joins another server. The layer holds an
 * overworld object, Nordtor, and a nether object, keller; only Nordtor may appear on the overworld
 * map.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerEbenenTest {

    @TempDir
    Path ordner;

    @Test
    void ebenenDesServersZeigtDieKarteBisSieAusgeblendetSind() throws Exception {
        Map<String, String> seiten = Map.of("/tiles/layers.json", "{\"layers\":[{\"id\":\"burgen:mauern\",\"version\":\"1\"}]}",
                "/tiles/layers/burgen/mauern.json", "{\"objects\":[{\"id\":\"tor\",\"name\":\"Nordtor\",\"x\":40,\"z\":8},"
                        + "{\"id\":\"keller\",\"x\":0,\"z\":0,\"dimension\":\"minecraft:the_nether\"}]}");
        // Port 0 lets the system pick a free port, which getAddress reads back to build the base
        // URL.
        HttpServer plugin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        plugin.createContext("/", x -> {
            byte[] b = seiten.getOrDefault(x.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            // Unknown paths get 404 with length -1, which sends no body. That is how the /leer
            // base ends up without a layer list.
            x.sendResponseHeaders(b.length == 0 ? 404 : 200, b.length == 0 ? -1 : b.length);
            if (b.length > 0) x.getResponseBody().write(b);
            x.close();
        });
        plugin.start();
        try (Probespiel s = new Probespiel(ordner)) {
            s.zeilen("join srv", "tick", "server {\"art\":\"willkommen\",\"basis\":\"http://127.0.0.1:" + plugin.getAddress().getPort() + "/tiles\"}");
            s.warte(() -> !Ebenen.objekte("burgen:mauern").isEmpty());
            s.zeilen("key karte");
            assertTrue(s.schirm().contains(" Nordtor") && !s.schirm().contains("keller"), s.schirm());
            s.zeilen("click Map settings", "click Minimap", "click Layers");
            Ebenenreihe.Schicht mauern = Ebenenreihe.Schicht.vomServer("burgen:mauern");
            // The layer's position in the effective order decides which of the ◉ eye buttons
            // belongs to it, and skip picks that button.
            int zeile = Ebenenreihe.INSTANZ.wirksam(Ebenen.server(), Wegpunkte.INSTANZ.ebenen().stream().map(Wegpunkte.EigeneEbene::id).toList())
                    .indexOf(mauern);
            var auge = Minecraft.getInstance().gui.screen().children().stream().filter(w -> w.getMessage().getString().equals("◉"))
                    .skip(zeile).findFirst().orElseThrow();
            s.zeilen("mouse " + (auge.getX() + 2) + " " + (auge.getY() + 2));
            assertFalse(Ebenenreihe.INSTANZ.gezeigt(mauern));
            s.zeilen("esc", "esc", "esc");
            assertFalse(s.schirm().contains("Nordtor"), "ausgeblendet");
            // The hidden state is kept as the VERSTECKT file in the world folder.
            assertTrue(Files.isRegularFile(Downloads.weltOrdner().resolve(Ebenenreihe.VERSTECKT)));
            // Eine Basis ohne Liste und das Verlassen vergessen die Ebenen; auf einem Server ohne sie sind sie nicht zu sehen.
            s.zeilen("server {\"art\":\"willkommen\",\"basis\":\"http://127.0.0.1:" + plugin.getAddress().getPort() + "/leer\"}");
            s.warte(() -> Ebenen.server().isEmpty());
            s.zeilen("server {\"art\":\"willkommen\",\"basis\":\"http://127.0.0.1:" + plugin.getAddress().getPort() + "/tiles\"}");
            s.warte(() -> !Ebenen.server().isEmpty());
            // The other server gets no welcome message in this script, and its map must not show
            // Nordtor.
            s.zeilen("leave", "join andere", "tick", "key karte");
            assertFalse(s.schirm().contains("Nordtor"), s.schirm());
        } finally {
            // Stopped in finally, so the HTTP server also ends when an assertion fails.
            plugin.stop(0);
        }
    }
}
