package com.caltetor.heroicmap;

import java.util.List;
import java.util.Map;

/**
 * Die Biom-Kategorien des Rahmens „Biom“: Automatisch folgt er dem Biom unter dem Spieler.
 */
final class Biom {

    static final List<String> KATEGORIEN = List.of("wiese", "wald", "wueste", "schnee", "meer");

    /** Kategorie auf die Familie, die der Wähler für sie zeigt. */
    static final Map<String, String> ORDNER = Map.of("wiese", "biom/wiese", "wald", "biom/wald",
            "wueste", "biom/wueste", "schnee", "biom/schnee", "meer", "biom/meer");

    private Biom() {}

    /** Die Kategorie eines Bioms nach seinem Namen, etwa {@code minecraft:snowy_slopes}. */
    static String kategorie(String biom) {
        String b = biom == null ? "" : biom;
        if (b.contains("snow") || b.contains("frozen") || b.contains("ice")) return "schnee";
        if (b.contains("ocean") || b.contains("river") || b.contains("beach")) return "meer";
        if (b.contains("desert") || b.contains("badlands") || b.contains("savanna")) return "wueste";
        if (b.contains("forest") || b.contains("taiga") || b.contains("jungle")) return "wald";
        return "wiese";
    }
}
