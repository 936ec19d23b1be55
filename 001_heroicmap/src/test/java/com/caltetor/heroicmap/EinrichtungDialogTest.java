/*
 * Drives the setup dialog the way a player would. Console lines typed through Probeserver open it
 * ("as <name> heroicmap setup") and press buttons ("click <name> <label>" followed by form answers
 * as key=value), and dialog() takes the next dialog the player was sent. The tests read titles,
 * body text and button labels. They check the overview's status lines, the four-step walk with its
 * port checks, estimate and saving into config.yml, and cancelling an estimate whose renderer does
 * not finish.
 */
package com.caltetor.heroicmap;

import static com.caltetor.heroicmap.Probeserver.dialog;
import static com.caltetor.heroicmap.Probeserver.knoepfe;
import static com.caltetor.heroicmap.Probeserver.text;
import static com.caltetor.heroicmap.Probeserver.titel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.dialog.Dialog;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Spieler;

class EinrichtungDialogTest {

    /**
     * JUnit gives each test method a fresh folder, so the world and plugin folder that Probeserver
     * builds never carry over between tests.
     */
    @TempDir
    Path ordner;

    @Test
    void uebersichtZeigtJedeAmpelUndIhrenPunkt() throws Exception {
        try (var s = new Probeserver(ordner, Probeserver.vorgabe())) {
            Spieler alex = s.admin("Alex");
            s.zeile("as Alex heroicmap setup");
            Dialog d = dialog(alex);
            assertEquals("Heroic Map · Übersicht", titel(d));
            String t = text(d);
            // Each line follows from the default config and Probeserver's world: textures are
            // missing because download-client-jar stays false, the world counts its three region
            // files, the single tree 2:1 draws into folder 2-1 and has never run, and the web
            // server is off.
            for (String z : List.of("✔ Renderer: bereit", "✖ Texturen: fehlen", "✔ Welt: gefunden, 3 Regionen", "Platz:",
                    "! Karte 2-1: noch nie gezeichnet: /heroicmap render 2-1", "○ Webkarte: aus", "○ Mod: aus",
                    "○ Mitspieler: aus", "○ Updates: aus")) {
                assertTrue(t.contains(z), z + " fehlt in\n" + t);
            }
            assertTrue(knoepfe(d).containsAll(List.of("Der Reihe nach", "Neu prüfen", "Schliessen")));

            s.zeile("click Alex Updates");
            Dialog punkt = dialog(alex);
            assertEquals("Updates", titel(punkt));
            // This button sends the point's command to the player's chat; poll waits up to ten
            // seconds and returns null if nothing arrives, which fails the comparison.
            s.zeile("click Alex Befehl in den Chat");
            assertEquals("/heroicmap update", alex.chat.poll(10, TimeUnit.SECONDS));

            // Neu prüfen liest die Welt neu: ohne Regionen wird sie rot.
            s.zeile("as Alex heroicmap setup");
            // dialog() returns the next dialog sent, so the reopened overview must be taken here;
            // otherwise the read after Neu prüfen would return this one instead of the rechecked
            // one.
            dialog(alex);
            try (var l = Files.list(ordner.resolve("world/region"))) {
                for (Path p : l.toList()) Files.delete(p);
            }
            s.zeile("click Alex Neu prüfen");
            assertTrue(text(dialog(alex)).contains("✖ Welt: noch ohne Regionen"));
        }
    }

    @Test
    void derReiheNachMitPortfehlernSchaetzungUndSpeichern() throws Exception {
        // belegt binds port 0, so the system picks a free port, and it holds that port until the
        // block ends; the web step must then report that port as taken.
        try (var s = new Probeserver(ordner, Probeserver.vorgabe());
             var belegt = new ServerSocket(0)) {
            Spieler alex = s.admin("Alex");
            s.zeile("as Alex heroicmap setup");
            dialog(alex);
            s.zeile("click Alex Der Reihe nach");
            assertEquals("Schritt 1 von 4 · Texturen", titel(dialog(alex)));
            s.zeile("click Alex Weiter texturen=ja");
            assertEquals("Schritt 2 von 4 · Aussehen", titel(dialog(alex)));
            s.zeile("click Alex Weiter kamera=top-north");
            assertEquals("Schritt 3 von 4 · Webkarte", titel(dialog(alex)));
            // Four refused ports, one per check: 80 is below 1024, abc is no number, 25565 is
            // SPIELPORT, the game port, and the last one is held by belegt.
            for (String[] falsch : new String[][] {{"80", "Port 80 ist keine Zahl von 1024 bis 65535."},
                    {"abc", "„abc“ ist keine Zahl von 1024 bis 65535."},
                    {"25565", "Port 25565 ist der Port des Spielservers."},
                    {String.valueOf(belegt.getLocalPort()), "Port " + belegt.getLocalPort() + " ist belegt"}}) {
                s.zeile("click Alex Weiter web=an port=" + falsch[0]);
                Dialog d = dialog(alex);
                assertEquals("Schritt 3 von 4 · Webkarte", titel(d));
                assertTrue(text(d).contains("✖ " + falsch[1]), text(d));
                // Die anderen Antworten bleiben: web steht auf an.
                assertTrue(text(d).contains("Adresse für Spieler"));
            }
            // 8123 passes every check, so the walk moves on to the mod step.
            s.zeile("click Alex Weiter web=an port=8123");
            Dialog mod = dialog(alex);
            assertEquals("Schritt 4 von 4 · Mod", titel(mod));

            // Schätzen first shows a Schätzung dialog while the estimate runs and then a second
            // one with the result, hence two reads in a row.
            s.zeile("click Alex Schätzen mod=an");
            assertEquals("Schätzung", titel(dialog(alex)));
            Dialog geschaetzt = dialog(alex);
            assertTrue(text(geschaetzt).contains("Schätzung für die Karte des Mods: rund 1 min"), text(geschaetzt));

            s.zeile("click Alex Weiter mod=an");
            Dialog summe = dialog(alex);
            assertEquals("Zusammenfassung", titel(summe));
            assertTrue(text(summe).contains("webserver.listen: \"0.0.0.0:8080\" → \"0.0.0.0:8123\""), text(summe));
            s.zeile("click Alex Speichern");
            Dialog danach = dialog(alex);
            assertTrue(text(danach).contains("! Neustart: geändert, gilt nach dem Neustart des Servers"), text(danach));
            // Saving rewrites config.yml but keeps the template's comment lines, as the next
            // assertion checks.
            String config = Files.readString(s.plugin().resolve("config.yml"));
            assertTrue(config.contains("# Die Welt; leer heisst die Hauptwelt des Servers."));
            assertTrue(config.contains("  listen: \"0.0.0.0:8123\"") && config.contains("  enabled: true")
                    && config.contains("  download-client-jar: true") && config.contains("  - camera: \"top-north\""), config);
        }
    }

    @Test
    void abbrechenBeendetDieSchaetzung() throws Exception {
        Path langsam = ordner.resolve("langsam.sh");
        Files.writeString(langsam, "#!/bin/sh\nexec sleep 60\n");
        langsam.toFile().setExecutable(true);
        // The renderer path in the default config is swapped for a script that sleeps 60 seconds,
        // so the estimate can only end through Abbrechen.
        try (var s = new Probeserver(ordner, Probeserver.vorgabe().replace(Probeserver.RENDERER.toString(), langsam.toString()))) {
            Spieler alex = s.admin("Alex");
            s.zeile("as Alex heroicmap setup");
            dialog(alex);
            s.zeile("click Alex Mod");
            Dialog mod = dialog(alex);
            assertEquals("Mod", titel(mod));
            long vorher = System.nanoTime();
            s.zeile("click Alex Schätzen");
            assertEquals("Schätzung", titel(dialog(alex)));
            s.zeile("click Alex Abbrechen");
            Dialog d = dialog(alex);
            assertTrue(text(d).contains("Schätzung für die Karte des Mods: nicht möglich: abgebrochen"), text(d));
            // 30_000_000_000 ns is 30 s, half of the script's sleep; passing shows that the cancel
            // ended the run instead of waiting for the script to exit.
            assertTrue(System.nanoTime() - vorher < 30_000_000_000L);
        }
    }
}
