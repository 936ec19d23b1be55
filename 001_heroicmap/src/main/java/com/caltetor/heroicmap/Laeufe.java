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
import java.util.function.Consumer;
import java.util.function.Supplier;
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

    /** So lange wartet ein Lauf, dessen Renderer nicht startete, bis zum nächsten Versuch. */
    static final int NEUSTART_S = 60;

    private final Path binaer;
    private final Konfiguration konf;
    private final Logger log;
    /** Was ein Lauf zusätzlich bekommt: Gebiete, Assets, Zustimmung; gefragt kurz vor dem Lauf. */
    private final Supplier<List<String>> vorLauf;
    private final Map<String, String> letzte = new ConcurrentHashMap<>();
    private Process laeuft;
    /** Ob ein Lauf (nicht eine Schätzung) gerade arbeitet. */
    private boolean zeichnet;
    private volatile boolean abbruch;

    Laeufe(Path binaer, Konfiguration konf, Logger log, Supplier<List<String>> vorLauf) {
        this.binaer = binaer;
        this.konf = konf;
        this.log = log;
        this.vorLauf = vorLauf;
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
        if (zeichnet) {
            return "der Renderer zeichnet gerade";
        }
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

    /**
     * Ein voller Lauf aller Bäume, oder nur des Baums im Ordner. {@code melde} bekommt Fortschritt
     * und Ausgang.
     *
     * @return null, wenn der Lauf begann, sonst warum nicht
     */
    String zeichne(String ordner, Consumer<String> melde) {
        List<Konfiguration.Baum> baeume = konf.baeume().stream()
                .filter(b -> ordner == null || b.ordner().equals(ordner)).toList();
        if (baeume.isEmpty()) {
            return ordner == null ? "trees in config.yml hat keinen Baum"
                    : "kein Baum zeichnet in " + ordner + "; die Bäume: "
                            + String.join(", ", konf.baeume().stream().map(Konfiguration.Baum::ordner).toList());
        }
        return lauf("render", baeume, melde);
    }

    /** Zeichnet nach, was sich seit dem letzten Lauf änderte. */
    String aktualisiere(Consumer<String> melde) {
        return konf.baeume().isEmpty() ? "trees in config.yml hat keinen Baum" : lauf("update", konf.baeume(), melde);
    }

    /** Immer nur ein Lauf; jeder Baum mit einem eigenen Prozess, einer nach dem anderen. */
    private synchronized String lauf(String art, List<Konfiguration.Baum> baeume, Consumer<String> melde) {
        if (zeichnet || laeuft != null && laeuft.isAlive()) {
            return "der Renderer arbeitet gerade, erst danach";
        }
        zeichnet = true;
        abbruch = false;
        Thread.ofVirtual().start(() -> {
            try {
                List<String> zusatz = vorLauf.get();
                for (Konfiguration.Baum b : baeume) {
                    if (abbruch) break;
                    String ausgang = baum(art, b, zusatz, melde);
                    letzte.put(b.ordner(), ausgang);
                    melde.accept(b.ordner() + ": " + ausgang);
                }
            } finally {
                synchronized (this) {
                    zeichnet = false;
                }
            }
        });
        return null;
    }

    /** Ein Baum; der Ausgang seines Laufs. */
    private String baum(String art, Konfiguration.Baum b, List<String> zusatz, Consumer<String> melde) {
        ArrayList<String> befehl = new ArrayList<>(List.of(binaer.toString(), art, "--world", konf.welt().toString(),
                "--tiles", konf.kacheln().toString(), "--tree", b.ordner(), "--camera", b.kamera()));
        if (b.scale() != null) befehl.addAll(List.of("--scale", b.scale().toString()));
        if (b.cinematic()) befehl.add("--cinematic");
        if (b.flat()) befehl.add("--flat");
        befehl.addAll(zusatz);
        Process p;
        while (true) {
            String nicht;
            synchronized (this) {
                nicht = abbruch ? "abgebrochen" : starte(befehl);
                p = laeuft;
            }
            if (nicht == null) break;
            if (abbruch) return "Fehler: abgebrochen";
            String text = "Fehler: " + nicht + ", Neustart in " + NEUSTART_S + " s";
            letzte.put(b.ordner(), text);
            melde.accept(b.ordner() + ": " + text);
            try {
                Thread.sleep(NEUSTART_S * 1000L);
            } catch (InterruptedException e) {
                return "Fehler: abgebrochen";
            }
        }
        String zuletzt = "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String z; (z = r.readLine()) != null; ) {
                if (z.isBlank()) continue;
                zuletzt = z;
                if (!z.startsWith("fortschritt")) log.info("Renderer " + b.ordner() + ": " + z);
            }
        } catch (IOException e) {
            zuletzt = e.getMessage();
        }
        int code = warte(p);
        return code == 0 || zuletzt.startsWith("Fehler") ? zuletzt : "Fehler: Code " + code + ": " + zuletzt;
    }

    /** Beendet, was der Renderer gerade tut. */
    synchronized void brichAb() {
        abbruch = true;
        if (laeuft != null) {
            // Auch was der Renderer selbst gestartet hat, sonst bleibt seine Ausgabe offen.
            laeuft.descendants().forEach(ProcessHandle::destroy);
            laeuft.destroy();
            try {
                // Kurz warten, damit er nach dem Abbruch nichts mehr schreibt.
                laeuft.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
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
