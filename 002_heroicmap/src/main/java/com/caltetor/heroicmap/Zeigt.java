/*
 * Stores per world which tree each server and dimension uses, one line "server dimension baum"
 * each. All readers go through zeilen, which skips lines that do not split into exactly three
 * space-separated parts. setze rewrites the file from those same parts and replaces the pair's
 * line.
 */
package com.caltetor.heroicmap;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/** zeigt.txt hält je Server und Dimension den Baum, eine Zeile "server dimension baum". */
final class Zeigt {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Zeigt() {
    }

    static final String DATEI = "zeigt.txt";
    static final String OHNE = "-";

    /**
     * The first matching line wins; null if none.
     */
    static String baum(Path welt, String server, String dimension) {
        for (String[] z : zeilen(welt)) {
            if (z[0].equals(server) && z[1].equals(dimension)) {
                return z[2];
            }
        }
        return null;
    }

    /** Die Server, die in der Datei auf diesen Baum zeigen. */
    static List<String> server(Path welt, String baum) {
        List<String> wer = new ArrayList<>();
        for (String[] z : zeilen(welt)) {
            if (z[2].equals(baum)) {
                wer.add(z[0]);
            }
        }
        return wer;
    }

    /** Ersetzt die Zeile für server und dimension; eine unlesbare Datei bleibt, wie sie ist. */
    static void setze(Path welt, String server, String dimension, String baum) throws IOException {
        // This read throws on an unreadable file before anything is written; zeilen would only log
        // and return an empty list, and writing that would erase the file's other lines.
        if (Files.exists(welt.resolve(DATEI))) {
            Files.readAllLines(welt.resolve(DATEI), StandardCharsets.UTF_8);
        }
        List<String> neu = new ArrayList<>();
        for (String[] z : zeilen(welt)) {
            if (z[0].equals(server) && z[1].equals(dimension)) {
                continue;
            }
            neu.add(String.join(" ", z));
        }
        // The new or replaced line always goes last.
        neu.add(server + " " + dimension + " " + baum);
        Files.createDirectories(welt);
        Files.write(welt.resolve(DATEI), neu, StandardCharsets.UTF_8);
    }

    private static List<String[]> zeilen(Path welt) {
        Path datei = welt.resolve(DATEI);
        List<String[]> zeilen = new ArrayList<>();
        try {
            if (!Files.exists(datei)) {
                return zeilen;
            }
            for (String zeile : Files.readAllLines(datei, StandardCharsets.UTF_8)) {
                // Single spaces separate fields, so a value containing a space, or two spaces in a
                // row, makes the line unreadable.
                String[] teile = zeile.strip().split(" ");
                if (teile.length == 3) {
                    zeilen.add(teile);
                }
            }
        } catch (IOException e) {
            // A failed read leaves the list empty, so lookups treat the file as having no lines.
            LOGGER.warn("Heroic Map: {} nicht gelesen", datei, e);
        }
        return zeilen;
    }
}
