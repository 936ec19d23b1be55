/*
 * Starts three servers in turn in one folder. Without config.yml the default is written, and a
 * warning names the empty renderer binary. An invalid listen is logged as SEVERE, and setup points
 * fall back to the Einrichten dialog. A valid config is summed up in one INFO line.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path ordner;

    @Test
    void startetMitFehlenderUngueltigerUndGueltigerConfig() throws Exception {
        try (var s = new Probeserver(ordner, null)) {
            assertTrue(s.logText().contains("INFO config.yml fehlte, die Vorgabe liegt jetzt in"), s.logText());
            assertTrue(s.logText().contains("WARNING Kein Renderer: renderer.binary ist leer"));
            assertTrue(Files.readString(s.plugin().resolve("config.yml")).contains("trees:"));
        }
        // The folder outlives the closed server, so this overwrites the config that the first
        // start wrote.
        Files.writeString(ordner.resolve("plugins/HeroicMap/config.yml"), "webserver:\n  listen: \"nirgends\"\n");
        try (var s = new Probeserver(ordner, null)) {
            assertTrue(s.logText().contains("SEVERE config.yml ist ungültig: webserver.listen ist keine Adresse mit Port: „nirgends“"), s.logText());
            var alex = s.admin("Alex");
            s.zeile("as Alex heroicmap setup");
            Probeserver.dialog(alex);
            s.zeile("click Alex Webkarte");
            assertEquals("Einrichten", Probeserver.titel(Probeserver.dialog(alex)));
        }
        // An update-minutes of 15 shows up as Updates alle 15 min in the summary.
        Files.writeString(ordner.resolve("plugins/HeroicMap/config.yml"), Probeserver.vorgabe().replace("update-minutes: 0", "update-minutes: 15"));
        try (var s = new Probeserver(ordner, null)) {
            assertTrue(s.logText().contains("INFO config.yml gelesen: 1 Bäume (2-1), Webkarte aus, Updates alle 15 min"), s.logText());
        }
    }
}
