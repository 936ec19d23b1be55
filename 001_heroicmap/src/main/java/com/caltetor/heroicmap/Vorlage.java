/*
 * Finds where the keys of a block-style YAML text stand, so that Setzer can change a value in its
 * own line. Keys inside list entries are not listed; Setzer reads those entries itself.
 */
package com.caltetor.heroicmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Die Stellen der Schlüssel in den Zeilen einer YAML-Datei.
 */
final class Vorlage {

    private Vorlage() {}

    /** Zeile (ab 0) und Einzug eines Schlüssels; Einzug 0 heisst oberste Ebene. */
    record Stelle(int zeile, int einzug) { }

    private static final Pattern SCHLUESSEL = Pattern.compile("(\\s*)([A-Za-z0-9_.-]+|\"[^\"]*\"|'[^']*'):(?:\\s.*)?");

    /** Jeder Schlüssel mit seinem Pfad, Teile mit Punkt verbunden, etwa webserver.enabled. */
    static Map<String, Stelle> stellen(List<String> zeilen) {
        HashMap<String, Stelle> raus = new HashMap<>();
        ArrayList<Stelle> stapel = new ArrayList<>();
        ArrayList<String> namen = new ArrayList<>();
        // Der Einzug des Strichs einer Liste, solange deren Einträge laufen; -1 ausserhalb.
        int liste = -1;
        for (int i = 0; i < zeilen.size(); i++) {
            String z = zeilen.get(i);
            String t = z.strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            int einzug = z.length() - z.stripLeading().length();
            if (t.startsWith("-")) {
                liste = einzug;
                continue;
            }
            if (liste >= 0 && einzug > liste) continue;
            liste = -1;
            Matcher m = SCHLUESSEL.matcher(z);
            if (!m.matches()) continue;
            while (!stapel.isEmpty() && stapel.getLast().einzug() >= einzug) {
                stapel.removeLast();
                namen.removeLast();
            }
            String name = m.group(2).replaceAll("^[\"']|[\"']$", "");
            Stelle s = new Stelle(i, einzug);
            stapel.add(s);
            namen.add(name);
            raus.putIfAbsent(String.join(".", namen), s);
        }
        return raus;
    }
}
