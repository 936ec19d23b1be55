/*
 * Checks heroicmap set from the console. Each value changes one line of config.yml, is reported as
 * old → new and keeps the template's comments. A change that conflicts with the rest of the config
 * is refused with its reason.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetzenTest {

    @TempDir
    Path ordner;

    @Test
    void jederWertAendertEineZeileDerConfig() throws Exception {
        try (var s = new Probeserver(ordner, Probeserver.vorgabe())) {
            Path config = s.plugin().resolve("config.yml");
            s.zeile("heroicmap set web an");
            s.warteAuf("Geändert: webserver.enabled: false → true");
            s.zeile("heroicmap set port 8100");
            s.warteAuf("Geändert: webserver.listen: \"0.0.0.0:8080\" → \"0.0.0.0:8100\"");
            s.zeile("heroicmap set texturen");
            s.warteAuf("Geändert: renderer.download-client-jar: false → true");
            // Aussehen changes the first tree in place; the file then shows its scale 2 and
            // cinematic right under the camera.
            s.zeile("heroicmap set aussehen top-north cinematic an scale 2");
            s.warteAuf("Geändert: trees: camera: 2:1 → top-north am ersten Baum");
            // Mod adds a second top-north tree for the mod only, with web false.
            s.zeile("heroicmap set mod an");
            s.warteAuf("Geändert: trees: neuer Baum top-north mit scale 4, download: true und web: false");
            String text = Files.readString(config);
            assertTrue(text.contains("  - camera: \"top-north\"\n    scale: 2\n    cinematic: true\n  - camera: \"top-north\"\n    scale: 4\n    download: true\n    web: false"), text);
            assertTrue(text.contains("# Der Ordner der Kacheln, im Ordner des Plugins."));

            // Der Webserver bleibt an, solange der Mod an ist.
            s.zeile("heroicmap set web aus");
            // Web cannot be switched off while the mod tree exists; removing that tree first lets
            // the same command through.
            s.warteAuf("Nicht geändert: Die Karte für den Mod braucht den Webserver: erst /heroicmap set mod aus");
            s.zeile("heroicmap set mod aus");
            s.warteAuf("Geändert: trees: Baum top-north nur für den Mod entfernt");
            s.zeile("heroicmap set web aus");
            s.warteAuf("Geändert: webserver.enabled: true → false");
            // The log names who made the change, here CONSOLE.
            assertTrue(s.logText().contains("CONSOLE ändert config.yml: webserver.enabled: true → false"));
        }
    }

    @Test
    void abgelehntNenntGrundUndZeilenVonHand() throws Exception {
        // Without a listen line there is nothing to change, so set port refuses and prints the
        // lines to add by hand; they end with the new listen line that warteAuf waits for.
        try (var s = new Probeserver(ordner, Probeserver.vorgabe().replace("  listen: \"0.0.0.0:8080\"\n", ""))) {
            s.zeile("heroicmap set port 8100");
            String aus = s.warteAuf("  listen: \"0.0.0.0:8100\"");
            assertTrue(aus.contains("Nicht geändert: webserver.listen ist keine Adresse mit Port"));
            assertTrue(aus.contains("Von Hand in config.yml:\n[console] webserver:"));
        }
    }
}
