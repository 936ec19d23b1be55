/*
 * Runs the renderer through the heroicmap render and update commands with two trees configured. It
 * checks console output, tile files, the setup dialog and the log. The cases cover drawing one
 * tree or all of them, update needing an earlier full run and refusing a second run at the same
 * time, a renderer that fails or cannot start, and quality areas and a Nexo pack being handed to
 * the run.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltetor.heroicmap.api.Quality;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaeufeTest {

    @TempDir
    Path ordner;

    /**
     * Tree 2:1 draws into folder 2-1, and the top-north tree at scale 4 draws into top-north-s4.
     */
    private static final String ZWEI_BAEUME = "trees:\n  - camera: \"2:1\"\n  - camera: \"top-north\"\n    scale: 4\n";

    /**
     * Turns the client jar download on, swaps the single default tree for ZWEI_BAEUME, then
     * applies one more replacement; config("", "") leaves the text as it is, because replacing an
     * empty string with an empty one changes nothing.
     */
    private static String config(String ersetzt, String durch) throws Exception {
        return Probeserver.vorgabe().replace("download-client-jar: false", "download-client-jar: true")
                .replace("trees:\n  - camera: \"2:1\"\n", ZWEI_BAEUME).replace(ersetzt, durch);
    }

    @Test
    void renderZeichnetAlleOderEinenBaum() throws Exception {
        try (var s = new Probeserver(ordner, config("", ""))) {
            s.zeile("heroicmap render xyz");
            s.warteAuf("Nicht gestartet: kein Baum zeichnet in xyz; die Bäume: 2-1, top-north-s4");
            s.zeile("heroicmap render 2-1");
            s.warteAuf("2-1: fertig: 6 Kacheln aus 3 Regionen");
            Path kacheln = s.plugin().resolve("tiles");
            assertTrue(Files.isRegularFile(kacheln.resolve("2-1/0/2/0.png")) && Files.isRegularFile(kacheln.resolve("2-1/relief/0/2/0.webp")));
            assertEquals(12, Files.readAllLines(kacheln.resolve("2-1/manifest")).size());
            // Drawing 2-1 alone must not touch the other tree's folder; the render without a name
            // that follows draws both trees.
            assertTrue(Files.notExists(kacheln.resolve("top-north-s4")));
            s.zeile("heroicmap render");
            s.warteAuf("top-north-s4: fertig: 15 Kacheln aus 3 Regionen");
            assertTrue(Files.isRegularFile(kacheln.resolve("top-north-s4/map.json")));
        }
    }

    @Test
    void updateBrauchtEinenVollenLaufUndEinLaufZurZeit() throws Exception {
        Path langsam = ordner.resolve("langsam.sh");
        // The script waits one second and then runs the renderer with all its arguments, so a run
        // lasts long enough for the next command to meet it.
        Files.writeString(langsam, "#!/bin/sh\nsleep 1\nexec " + Probeserver.RENDERER + " \"$@\"\n");
        langsam.toFile().setExecutable(true);
        try (var s = new Probeserver(ordner, config(Probeserver.RENDERER.toString(), langsam.toString()))) {
            var alex = s.admin("Alex");
            s.zeile("heroicmap update");
            // Sent right after update, this render finds a run in progress and is refused.
            s.zeile("heroicmap render");
            s.warteAuf("Nicht gestartet: der Renderer arbeitet gerade, erst danach");
            // Update needs an earlier full run for each tree; top-north-s4 has none here, and it
            // still has none at the second update below.
            s.warteAuf("top-north-s4: Fehler: noch kein voller Lauf: erst /heroicmap render top-north-s4");
            s.zeile("as Alex heroicmap setup");
            String t = Probeserver.text(Probeserver.dialog(alex));
            assertTrue(t.contains("✖ Karte 2-1: braucht einen vollen Lauf, noch kein voller Lauf: /heroicmap render 2-1"), t);
            s.zeile("heroicmap render 2-1");
            s.warteAuf("2-1: fertig");
            s.zeile("heroicmap update");
            s.warteAuf("2-1: fertig: 6 Kacheln aus 3 Regionen\n[console] top-north-s4: Fehler");
        }
    }

    @Test
    void einScheiternderRendererWirdRot() throws Exception {
        Path weg = ordner.resolve("renderer.sh");
        // A wrapper around the renderer that is deleted later, so the second run fails when the
        // process starts.
        Files.writeString(weg, "#!/bin/sh\nexec " + Probeserver.RENDERER + " \"$@\"\n");
        weg.toFile().setExecutable(true);
        try (var s = new Probeserver(ordner, config(Probeserver.RENDERER.toString(), weg.toString())
                .replace("download-client-jar: true", "download-client-jar: false"))) {
            var alex = s.admin("Alex");
            s.zeile("heroicmap render 2-1");
            s.warteAuf("2-1: Fehler: keine Texturen: weder Assets noch Zustimmung zum Client-Jar");
            // ProcessBuilder.start then throws an IOException whose message begins with Cannot run
            // program.
            Files.delete(weg);
            s.zeile("heroicmap render top-north-s4");
            s.warteAuf("top-north-s4: Fehler: nicht gestartet: Cannot run program");
            s.zeile("as Alex heroicmap setup");
            String t = Probeserver.text(Probeserver.dialog(alex));
            assertTrue(t.contains("✖ Renderer: startet nicht: Cannot run program"), t);
            assertTrue(t.contains("✖ Karte 2-1: letzter Lauf: Fehler: keine Texturen"), t);
        }
    }

    @Test
    void gebieteUndNexoErreichenDenLauf() throws Exception {
        // Builds a plugins/Nexo folder with pack generation on and a pack.zip holding one texture,
        // for the nexo option to pick up.
        Path nexo = ordner.resolve("plugins/Nexo");
        Files.createDirectories(nexo.resolve("pack"));
        Files.writeString(nexo.resolve("settings.yml"), "Pack:\n  generation:\n    generate_pack: true\n");
        try (var zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(nexo.resolve("pack/pack.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("assets/nexo/textures/stuhl.png"));
            zip.write(new byte[] {1, 2, 3});
        }
        try (var s = new Probeserver(ordner, config("  quality-areas: false\n  nexo: false", "  quality-areas: true\n  nexo: true"))) {
            ((HeroicMapPlugin) s.server.plugin).setQualityAreas(s.server.plugin, "burgen", Map.of("tor", Quality.MAXIMAL),
                    Map.of("tor", "[{\"outer\":[[0,0],[0,10],[10,10]]}]"));
            // The areas set just above appear as gebiete.json after a delay; the loop waits up to
            // 100 × 50 ms = 5 s for the file, then 200 ms more before rendering.
            Path datei = s.plugin().resolve("gebiete.json");
            for (int i = 0; i < 100 && Files.notExists(datei); i++) Thread.sleep(50);
            Thread.sleep(200);
            s.zeile("heroicmap render 2-1");
            String aus = s.warteAuf("2-1: fertig");
            // The set was registered with the plugin's own instance as owner, so it appears as
            // heroicmap:burgen.
            assertTrue(aus.contains("Der Renderer zeichnet. Gebiete: 1 aus heroicmap:burgen (maximal)"), aus);
            String log = s.logText();
            assertTrue(log.contains("Renderer 2-1: gebiete: 1 aus " + datei), log);
            assertTrue(log.contains("(1 Dateien)") && log.contains("Renderer 2-1: assets: " + s.plugin().resolve("nexo")), log);
        }
        // A second server in the same folder with both options off: the renderer gets
        // keine-gebiete.json with 0 areas and no assets folder.
        try (var s = new Probeserver(ordner, config("", ""))) {
            s.zeile("heroicmap render 2-1");
            s.warteAuf("2-1: fertig");
            assertTrue(s.logText().contains("Renderer 2-1: gebiete: 0 aus " + s.plugin().resolve("keine-gebiete.json")), s.logText());
            assertTrue(!s.logText().contains("assets:"));
        }
    }
}
