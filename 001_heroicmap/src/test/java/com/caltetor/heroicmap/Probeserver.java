/*
 * Builds a test server in a given folder: a world of three region files, an optional config.yml, a
 * handler on the HeroicMap logger, and a running PaperStandIn whose console output goes into a
 * byte buffer. Tests feed console lines through zeile, wait on that output with warteAuf, read log
 * records with logText, and take the dialogs a player received. Use it in try-with-resources:
 * close stops the server and then takes the handler off the logger. That logger is shared by name,
 * so without this a later server's records would also land in this instance's list.
 */
package com.caltetor.heroicmap;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.PaperStandIn;
import standin.Spieler;

/** Der Stand-in-Server mit dem Plugin, in einem eigenen Ordner, mit einer Welt aus drei Regionen. */
final class Probeserver implements AutoCloseable {

    /**
     * Absolute and normalized so that its string form matches exactly when tests swap it out of a
     * config with replace.
     */
    static final Path RENDERER = Path.of("../stubs/renderer/heroicmap-renderer").toAbsolutePath().normalize();
    static final int SPIELPORT = 25565;

    final Path ordner;
    final PaperStandIn server;
    /**
     * A copy-on-write list lets logText stream over the records while the server keeps adding to
     * them.
     */
    final List<LogRecord> log = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream aus = new ByteArrayOutputStream();
    private final Handler fang = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    /** @param config der Text der config.yml, null für keine */
    Probeserver(Path ordner, String config) throws Exception {
        this.ordner = ordner;
        Path welt = ordner.resolve("world");
        Files.createDirectories(welt.resolve("region"));
        Files.writeString(welt.resolve("level.dat"), "level");
        // Files r.0.0.mca to r.2.0.mca, 8192 bytes each, with byte 3 of each of the first 20
        // four-byte groups set to 1; the world check reports them as three regions.
        for (int r = 0; r < 3; r++) {
            byte[] tafel = new byte[8192];
            for (int i = 0; i < 20; i++) tafel[i * 4 + 3] = 1;
            Files.write(welt.resolve("region/r." + r + ".0.mca"), tafel);
        }
        // With null nothing is written, so the plugin starts without config.yml and writes its own
        // default.
        if (config != null) {
            Files.createDirectories(plugin());
            Files.writeString(plugin().resolve("config.yml"), config);
        }
        // Hooked in before the start so that messages from startup are caught too.
        Logger.getLogger("HeroicMap").addHandler(fang);
        server = PaperStandIn.starte(ordner, getClass().getClassLoader(), SPIELPORT,
                new PrintStream(aus, true, StandardCharsets.UTF_8));
    }

    /** Die Vorgabe aus dem Jar mit dem Renderer des Stand-ins. */
    static String vorgabe() throws Exception {
        try (var in = Probeserver.class.getClassLoader().getResourceAsStream("config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("binary: \"\"", "binary: \"" + RENDERER + "\"");
        }
    }

    Path plugin() {
        return ordner.resolve("plugins/HeroicMap");
    }

    Spieler admin(String name) throws Exception {
        server.zeile("join " + name);
        return server.spieler(name);
    }

    void zeile(String z) throws Exception {
        server.zeile(z);
    }

    /** Wartet, bis die Ausgabe des Servers den Text enthält, und gibt sie zurück. */
    String warteAuf(String text) throws InterruptedException {
        // Polls 200 × 50 ms, about 10 s, rereading the whole output each time; on timeout the
        // error carries everything printed so far.
        for (int i = 0; i < 200; i++) {
            String s = aus.toString(StandardCharsets.UTF_8);
            if (s.contains(text)) return s;
            Thread.sleep(50);
        }
        throw new AssertionError("nicht erschienen: " + text + "\n" + aus.toString(StandardCharsets.UTF_8));
    }

    String logText() {
        // One line per record, made of the level and the raw message, for example INFO config.yml
        // gelesen: ...; parameters are not filled in.
        return String.join("\n", log.stream().map(r -> r.getLevel() + " " + r.getMessage()).toList());
    }

    static Dialog dialog(Spieler s) throws InterruptedException {
        return s.naechsterDialog(Duration.ofSeconds(15));
    }

    static String titel(Dialog d) {
        return Spieler.klar(d.base().title());
    }

    static String text(Dialog d) {
        // Each body element is cast to PlainMessageDialogBody, so a dialog with any other body
        // kind throws ClassCastException.
        return String.join("\n", d.base().body().stream().map(b -> Spieler.klar(((PlainMessageDialogBody) b).contents())).toList());
    }

    static List<String> knoepfe(Dialog d) {
        return d.type().actions().stream().map(k -> Spieler.klar(k.label())).toList();
    }

    @Override
    public void close() throws Exception {
        server.stop();
        Logger.getLogger("HeroicMap").removeHandler(fang);
    }
}
