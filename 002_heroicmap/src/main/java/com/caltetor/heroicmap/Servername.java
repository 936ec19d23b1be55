package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Merkt sich zu jeder Serveradresse einen Namen in einer Textdatei und zieht
 * Kartenordner von einem alten an einen neuen Ort um.
 */
final class Servername {

    private static final Logger LOGGER = LogUtils.getLogger();

    // DNS-Namen: Labels aus [a-z0-9-], durch Punkte getrennt,
    // kein Strich am Rand eines Labels.
    private static final Pattern NAME = Pattern.compile(
        "[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*"
    );

    /** Name der Datei mit den gemerkten Namen unter der Wurzel. */
    static final String DATEI = "namen.txt";

    private Servername() {}

    /** Der Name, wenn er ein gueltiger DNS-Name ist, sonst null. */
    static String gueltig(String name) {
        return name != null && name.length() <= 253 && NAME.matcher(name).matches()
            ? name
            : null;
    }

    /** Schluessel einer Adresse: getrimmt, klein geschrieben, Leerzeichen als Unterstrich. */
    static String schluessel(String adresse) {
        return adresse.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /** Der gemerkte, gueltige Name fuer diese Adresse, oder null. */
    static String lies(Path wurzel, String adresse) {
        String schluessel = schluessel(adresse);

        for (String zeile : zeilen(wurzel)) {
            int leer = zeile.indexOf(' ');
            if (leer > 0 && zeile.substring(0, leer).equals(schluessel)) {
                return gueltig(zeile.substring(leer + 1));
            }
        }

        return null;
    }

    /** Merkt den angebotenen Namen, wenn er sich vom bisher gemerkten unterscheidet. */
    static void nachAngebot(Path wurzel, String adresse, String name) {
        if (name == null) {
            return;
        }

        if (name.equals(lies(wurzel, adresse))) {
            return;
        }

        merke(wurzel, adresse, name);
    }

    /**
     * Merkt den Namen unter dieser Adresse. null loescht. Die uebrigen
     * Zeilen der Datei bleiben, wie sie sind.
     */
    static void merke(Path wurzel, String adresse, String name) {
        String schluessel = schluessel(adresse);
        List<String> neu = new ArrayList<>();

        for (String zeile : zeilen(wurzel)) {
            if (!zeile.startsWith(schluessel + " ")) {
                neu.add(zeile);
            }
        }

        if (name != null) {
            neu.add(schluessel + " " + name);
        }

        try {
            Files.createDirectories(wurzel);
            // Eine Datei, die sich nicht lesen liess, bleibt, statt die uebrigen
            // Zeilen zu verlieren.
            if (Files.exists(wurzel.resolve(DATEI))) {
                Files.readAllLines(wurzel.resolve(DATEI), StandardCharsets.UTF_8);
            }
            Files.write(wurzel.resolve(DATEI), neu, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: {} nicht geschrieben", wurzel.resolve(DATEI), e);
        }
    }

    /**
     * Verschiebt den Ordner alt nach neu, wenn alt existiert und neu noch
     * nicht. Ist der Elternordner von alt danach leer, wird er geloescht.
     *
     * @return ob der Ordner wanderte
     */
    static boolean zieheUm(Path alt, Path neu) throws IOException {
        if (alt.equals(neu) || !Files.isDirectory(alt) || Files.exists(neu)) {
            return false;
        }

        Files.createDirectories(neu.getParent());
        Files.move(alt, neu, StandardCopyOption.ATOMIC_MOVE);

        Path oben = alt.getParent();
        try (Stream<Path> rest = Files.list(oben)) {
            if (rest.findAny().isEmpty()) {
                Files.delete(oben);
            }
        }

        return true;
    }

    /**
     * Ob der neue Ort gilt. Gibt es keinen eigenen alten Ordner, gilt er.
     * Sonst wird der alte dorthin umgezogen, sofern der neue nicht belegt ist.
     *
     * @return ob der neue Ort gilt
     */
    static boolean gilt(Path alt, Path neu, boolean belegt) {
        if (alt.equals(neu) || !Files.isDirectory(alt)) {
            return true;
        }

        if (belegt) {
            return false;
        }

        try {
            boolean umgezogen = zieheUm(alt, neu);
            if (umgezogen) {
                LOGGER.info("Heroic Map: {} nach {} umgezogen", alt, neu);
            }

            return umgezogen;
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: {} nicht nach {} umgezogen", alt, neu, e);
            return false;
        }
    }

    /** Die Zeilen der Namensdatei; fehlt sie oder ist sie unlesbar, keine. */
    private static List<String> zeilen(Path wurzel) {
        Path datei = wurzel.resolve(DATEI);

        try {
            return Files.exists(datei)
                ? Files.readAllLines(datei, StandardCharsets.UTF_8)
                : List.of();
        } catch (IOException e) {
            return List.of();
        }
    }
}
