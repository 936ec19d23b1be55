package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Welcher Kartenname für welche Seed gilt: vom Server gemeldet oder aus der Datei gemerkt, je
 * Seed entschieden, ob der Name dazu passt.
 */
final class Kartenname {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,64}");
    static final String DATEI = "karten.txt";

    interface Gilt { boolean test(String karte, long seed); }

    private volatile String karte;
    private volatile boolean bestaetigt;
    private final Map<Long, Boolean> gilt = new ConcurrentHashMap<>();

    /** Der Name, wenn er nur aus erlaubten Zeichen besteht, sonst {@code null}. */
    static String gueltig(String name) {
        return name != null && NAME.matcher(name).matches() ? name : null;
    }

    /** Nimmt den gemerkten Namen, solange der Server noch nichts gemeldet hat, und entscheidet für eine neue Seed. */
    void betreten(long seed, String gemerkt, Gilt entscheide) {
        if (karte == null && !bestaetigt && gueltig(gemerkt) != null) karte = gemerkt;
        if (karte != null && !gilt.containsKey(seed)) gilt.put(seed, entscheide.test(karte, seed));
    }

    /** Was der Server gemeldet hat. Nur die erste Meldung je Sitzung zählt. */
    boolean vomServer(String name, Iterable<Long> betreten, Gilt entscheide) {
        if (bestaetigt) return false;
        bestaetigt = true;
        if (Objects.equals(name, karte)) return false;
        karte = name;
        gilt.clear();
        if (name != null) for (long seed : betreten) gilt.put(seed, entscheide.test(name, seed));
        return true;
    }

    boolean bestaetigt() { return bestaetigt; }
    String karte() { return karte; }

    /** Der Name für {@code seed}, wenn er in diese Karte gehört, sonst {@code null}. */
    String fuer(long seed) {
        return Boolean.TRUE.equals(gilt.get(seed)) ? karte : null;
    }

    void neueSitzung() {
        karte = null;
        bestaetigt = false;
        gilt.clear();
    }

    static String lies(Path wurzel, String adresse, long seed) {
        var vorn = schluessel(adresse, seed) + " ";
        for (var zeile : zeilen(wurzel)) if (zeile.startsWith(vorn)) return gueltig(zeile.substring(vorn.length()));
        return null;
    }

    /** Ersetzt die Einträge für jede Seed durch {@code karte}; ist der Name ungültig, werden sie nur entfernt. */
    static void merke(Path wurzel, String adresse, Iterable<Long> seeds, String karte) {
        var schluessel = new HashSet<String>();
        seeds.forEach(seed -> schluessel.add(schluessel(adresse, seed)));
        var neu = new ArrayList<String>();
        for (var zeile : zeilen(wurzel)) {
            var leer = zeile.lastIndexOf(' ');
            if (leer >= 0 && schluessel.contains(zeile.substring(0, leer))) continue;
            neu.add(zeile);
        }
        if (gueltig(karte) != null) schluessel.stream().sorted().forEach(s -> neu.add(s + " " + karte));
        try {
            Files.createDirectories(wurzel);
            // Eine Datei, die sich nicht lesen ließ, bleibt, statt die anderen Einträge zu verlieren.
            if (Files.exists(wurzel.resolve(DATEI))) Files.readAllLines(wurzel.resolve(DATEI), StandardCharsets.UTF_8);
            Files.write(wurzel.resolve(DATEI), neu, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: {} nicht geschrieben", wurzel.resolve(DATEI), e);
        }
    }

    private static String schluessel(String adresse, long seed) {
        return Servername.schluessel(adresse) + " " + HexFormat.of().toHexDigits(seed);
    }

    private static List<String> zeilen(Path wurzel) {
        var datei = wurzel.resolve(DATEI);
        try {
            return Files.exists(datei) ? Files.readAllLines(datei, StandardCharsets.UTF_8) : List.of();
        } catch (IOException e) {
            return List.of();
        }
    }
}
