package com.caltetor.heroicmap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.MinecraftStandIn;

/** Das Spiel des Stand-ins mit dem Mod, einmal je JVM, in einem eigenen Spielordner. */
final class Probespiel implements AutoCloseable {

    final Path ordner;
    final MinecraftStandIn spiel;
    private final ByteArrayOutputStream aus = new ByteArrayOutputStream();

    Probespiel(Path ordner) throws Exception {
        this.ordner = ordner;
        spiel = MinecraftStandIn.starte(ordner, getClass().getClassLoader(), new PrintStream(aus, true, StandardCharsets.UTF_8));
    }

    Path wurzel() {
        return ordner.resolve("heroicmap");
    }

    /** Führt die Zeilen aus und gibt zurück, was sie ausgaben. */
    String zeilen(String... zeilen) throws Exception {
        int vorher = aus.size();
        for (String z : zeilen) spiel.zeile(z);
        byte[] alles = aus.toByteArray();
        return new String(alles, vorher, alles.length - vorher, StandardCharsets.UTF_8);
    }

    /** Verlässt die Welt und wartet, bis das Zeichnen alles geschrieben hat. */
    @Override
    public void close() throws Exception {
        spiel.zeile("leave");
        java.util.concurrent.CountDownLatch fertig = new java.util.concurrent.CountDownLatch(1);
        Selbst.INSTANZ.nachArbeit(fertig::countDown);
        fertig.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Was der Schirm zeigt. */
    String schirm() {
        return spiel.bild();
    }

    /** Tickt, bis die Ausgabe den Text enthält. */
    String warteAuf(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            String s = aus.toString(StandardCharsets.UTF_8);
            if (s.contains(text)) return s;
            spiel.zeile("tick");
            Thread.sleep(25);
        }
        throw new AssertionError("nicht erschienen: " + text + "\n" + aus.toString(StandardCharsets.UTF_8));
    }

    /** Tickt, bis die Bedingung gilt. */
    void warte(java.util.function.BooleanSupplier bis) throws Exception {
        for (int i = 0; i < 200 && !bis.getAsBoolean(); i++) {
            spiel.zeile("tick");
            Thread.sleep(25);
        }
        if (!bis.getAsBoolean()) throw new AssertionError("nicht eingetreten\n" + aus.toString(StandardCharsets.UTF_8));
    }
}
