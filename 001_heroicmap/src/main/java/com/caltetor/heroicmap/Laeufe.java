/*
 * Owns the runs of the renderer, an outside program named by renderer.binary. One process at a
 * time: an estimate for the setup dialog, or a run. Each process is read line by line on its own
 * thread; the outcome of a tree's last run is kept per folder for the lights. The static members
 * read what a run left in the world and tile folders.
 */
package com.caltetor.heroicmap;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * Die Läufe des Renderers.
 */
final class Laeufe {

    /** Was ein offener Lauf im Ordner des Baums liegen lässt; der nächste setzt dort fort. */
    static final List<String> OFFEN = List.of("lauf.offen");

    /** Was ein offenes Umpacken im Ordner des Baums liegen lässt. */
    static final String UMPACKEN = "umpacken.offen";

    /** Der Satz, wenn die Packstufe eines Baums noch umgestellt wird. */
    record Umstellung(String satz) { }

    private final Path binaer;
    private final Konfiguration konf;
    private final Logger log;
    private final Map<String, String> letzte = new ConcurrentHashMap<>();
    private Process laeuft;

    Laeufe(Path binaer, Konfiguration konf, Logger log) {
        this.binaer = binaer;
        this.konf = konf;
        this.log = log;
    }

    /** Der Ordner mit der level.dat: die Welt selbst oder, bei einer Dimension, ihre Wurzel. */
    static Path wurzel(Path welt) {
        Path eltern = welt.toAbsolutePath().normalize().getParent();
        return !Files.isRegularFile(welt.resolve("level.dat")) && eltern != null
                && Files.isRegularFile(eltern.resolve("level.dat")) ? eltern : welt;
    }

    /** Die Regionsordner der Welt; ob es sie gibt, prüft der Aufrufer. */
    static List<Path> regionen(Path welt) {
        Path w = wurzel(welt);
        if (!w.equals(welt)) {
            return List.of(welt.resolve("region"));
        }
        return List.of(w.resolve("region"), w.resolve("DIM-1").resolve("region"), w.resolve("DIM1").resolve("region"));
    }

    /** Die Packstufe, mit der der Baum zuletzt gezeichnet wurde, aus seiner map.json; null ohne. */
    static String stufe(Path ordner) {
        try {
            return Ebenen.lies(Files.readString(ordner.resolve("map.json"), StandardCharsets.UTF_8))
                    .get("quality") instanceof com.google.gson.JsonPrimitive p && p.isString() ? p.getAsString() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Ob ein Umpacken des Baums angefangen und nicht fertig ist. */
    static boolean umpackenOffen(Path ordner) {
        return Files.exists(ordner.resolve(UMPACKEN));
    }

    /**
     * Ob die Packstufe noch umgestellt wird; null, wenn sie steht.
     *
     * @param laeuft ob gerade ein Lauf den Baum umpackt
     */
    static Umstellung umstellen(Konfiguration.Baum baum, String stufe, boolean umpackenOffen, boolean laeuft) {
        if (stufe == null || !umpackenOffen) {
            return null;
        }
        return new Umstellung(laeuft ? "wird gerade umgepackt"
                : "das Umpacken ist nicht fertig, der nächste Lauf setzt es fort: /heroicmap render " + baum.ordner());
    }

    /** Ordner eines Baums auf den Ausgang seines letzten Laufs. */
    Map<String, String> letzte() {
        return letzte;
    }

    /**
     * Lässt den Renderer Dauer und Platz für den Baum schätzen. {@code fertig} bekommt die eine
     * JSON-Zeile und null, oder null und den Ausgang.
     *
     * @return null, wenn die Schätzung läuft, sonst warum nicht
     */
    synchronized String schaetze(Konfiguration.Baum baum, BiConsumer<String, String> fertig) {
        ArrayList<String> befehl = new ArrayList<>(List.of(binaer.toString(), "estimate",
                "--world", wurzel(konf.welt()).toString(), "--tiles", konf.kacheln().toString(),
                "--camera", baum.kamera()));
        if (baum.scale() != null) {
            befehl.addAll(List.of("--scale", baum.scale().toString()));
        }
        String nicht = starte(befehl);
        if (nicht != null) {
            return nicht;
        }
        Process p = laeuft;
        Thread.ofVirtual().start(() -> {
            String zeile = null;
            String zuletzt = "";
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String z; (z = r.readLine()) != null; ) {
                    if (z.startsWith("{") && zeile == null) zeile = z;
                    else if (!z.isBlank()) zuletzt = z;
                }
            } catch (IOException e) {
                zuletzt = e.getMessage();
            }
            int code = warte(p);
            fertig.accept(zeile, zeile != null ? null
                    : code == 0 ? "der Renderer gab keine Schätzung" : "abgebrochen oder Fehler " + code + (zuletzt.isEmpty() ? "" : ": " + zuletzt));
        });
        return null;
    }

    /** Beendet, was der Renderer gerade tut. */
    synchronized void brichAb() {
        if (laeuft != null) {
            // Auch was der Renderer selbst gestartet hat, sonst bleibt seine Ausgabe offen.
            laeuft.descendants().forEach(ProcessHandle::destroy);
            laeuft.destroy();
        }
    }

    /** Startet den Renderer; null, wenn er läuft, sonst warum nicht. */
    private String starte(List<String> befehl) {
        if (laeuft != null && laeuft.isAlive()) {
            return "der Renderer arbeitet gerade";
        }
        try {
            laeuft = new ProcessBuilder(befehl).redirectErrorStream(true).start();
            return null;
        } catch (IOException e) {
            log.warning("Renderer nicht gestartet: " + e.getMessage());
            return "nicht gestartet: " + e.getMessage();
        }
    }

    private static int warte(Process p) {
        try {
            return p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
