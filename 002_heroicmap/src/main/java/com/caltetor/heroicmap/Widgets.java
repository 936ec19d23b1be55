/*
 * Parses, stores and edits the list of map overlays for coordinates, time and biome. Each overlay
 * has a variant, a size, and an anchor below the minimap, above it, or free. lies and schreibe
 * convert the list to and from a string of ';'-separated entries with ':'-separated fields. ziel
 * turns a drop point into a target anchor and row index, and setze then moves the dragged entry to
 * that place in the list. Widget values are records, so every edit returns a new record or list;
 * uhr and tag format game ticks for the time overlay.
 */
package com.caltetor.heroicmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Karten-Anzeigen: Koordinaten, Zeit, Biom. Rasten an den Rand, frei wird als Anteil gespeichert (0.0 = links/oben, 1.0 = rechts/unten).
 */
final class Widgets {
    private Widgets() {
    }

    /**
     * Each kind holds its stored name and its variant names; a Widget keeps the variant as an
     * index into versionen, while the text form uses the name.
     */
    enum Art {
        // Namen so, wie sie gespeichert werden
        KOORDINATEN("koordinaten", "xz", "xyz"),
        ZEIT("zeit", "24h", "12h", "tag", "echt"),
        BIOM("biom", "name", "punkt");

        final String name;
        final List<String> versionen;

        Art(String name, String... versionen) {
            this.name = name;
            this.versionen = List.of(versionen);
        }

        /**
         * Returns null for an unknown name, which makes eintrag reject the entry.
         */
        static Art von(String name) {
            for (Art a : values()) {
                if (a.name.equals(name)) {
                    return a;
                }
            }
            return null;
        }
    }

    enum Anker {
        UNTEN, OBEN, FREI
    }

    /**
     * groesse 0 means the widget follows the size passed in as gs (see pixel); x and y only matter
     * for FREI and are fractions from 0 to 1.
     */
    record Widget(Art art, int version, int groesse, Anker anker, float x, float y) {
        Widget(Art art, int version, Anker anker) {
            this(art, version, 0, anker, 0.0f, 0.0f);
        }

        String versionName() {
            return this.art.versionen.get(this.version);
        }

        /**
         * Cycles through the variants, e.g. ZEIT at index 3 ("echt") wraps to 0 ("24h").
         */
        Widget naechsteVersion() {
            return new Widget(this.art, (this.version + 1) % this.art.versionen.size(), this.groesse, this.anker, this.x, this.y);
        }

        int pixel(int gs) {
            return this.groesse == 0 ? gs : this.groesse;
        }

        /**
         * The first step turns an inherited size into an explicit one: with gs 3 and richtung +1
         * the result has groesse 4; the clamp keeps it within KLEINSTE..GROESSTE.
         */
        Widget stufe(int gs, int richtung) {
            return new Widget(this.art, this.version, Math.clamp(this.pixel(gs) + richtung, KLEINSTE, GROESSTE),
                    this.anker, this.x, this.y);
        }

        /**
         * Snapped anchors discard the free position, so an UNTEN or OBEN widget made here carries
         * 0,0.
         */
        Widget nach(Anker neu, float nx, float ny) {
            return new Widget(this.art, this.version, this.groesse, neu,
                    neu == Anker.FREI ? nx : 0.0f, neu == Anker.FREI ? ny : 0.0f);
        }
    }

    /**
     * Upper bound on how many widgets lies accepts.
     */
    static final int MAX = 16;
    static final int KLEINSTE = 1;
    static final int GROESSTE = 8;
    /**
     * Tolerance in pixels by which a drop may miss the minimap or a row and still snap.
     */
    static final int EINRASTEN = 8;
    static final int KREUZ = 8;

    static List<Widget> lies(String text) {
        List<Widget> widgets = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return widgets;
        }
        // A blank segment such as the tail of "a;" yields a single field and is dropped by
        // eintrag; only valid entries count toward MAX, and valid ones past it are discarded.
        for (String eintrag : text.trim().split(";")) {
            Widget w = eintrag(eintrag.trim().split(":"));
            // kaputte Einträge fallen einzeln raus, der Rest bleibt erhalten
            if (w != null && widgets.size() < MAX) {
                widgets.add(w);
            }
        }
        return widgets;
    }

    private static Widget eintrag(String[] t) {
        // Needs at least kind, variant and one more field; an unknown kind or variant gives index
        // -1 and rejects the entry.
        Art art = t.length >= 3 ? Art.von(t[0]) : null;
        int version = art == null ? -1 : art.versionen.indexOf(t[1]);
        if (version < 0) {
            return null;
        }
        // Form ohne Größe: "art:version:unten"
        if (t.length == 3) {
            return t[2].equals("unten") ? new Widget(art, version, Anker.UNTEN) : null;
        }
        try {
            // Size 0 is allowed and means inherited; e.g. "zeit:12h:3:oben" gives variant 1, size
            // 3, anchor OBEN.
            int groesse = Integer.parseInt(t[2]);
            if (groesse < 0 || groesse > GROESSTE) {
                return null;
            }
            if (t.length == 4 && (t[3].equals("unten") || t[3].equals("oben"))) {
                return new Widget(art, version, groesse, t[3].equals("unten") ? Anker.UNTEN : Anker.OBEN, 0, 0);
            }
            if (t.length == 6 && t[3].equals("frei")) {
                // A NaN coordinate fails every comparison below and is rejected like an
                // out-of-range one; parse errors end in the catch and give null.
                float x = Float.parseFloat(t[4]);
                float y = Float.parseFloat(t[5]);
                return x >= 0 && x <= 1 && y >= 0 && y <= 1 ? new Widget(art, version, groesse, Anker.FREI, x, y) : null;
            }
        } catch (NumberFormatException ignoriert) {
        }
        return null;
    }

    static String schreibe(List<Widget> widgets) {
        List<String> teile = new ArrayList<>();
        for (Widget w : widgets) {
            // Size is always written, so output never uses the three-field form; e.g. a free biome
            // name widget becomes "biom:name:0:frei:0.5:0.25", which lies reads back.
            String anfang = w.art().name + ":" + w.versionName() + ":" + w.groesse()
                    + ":" + w.anker().name().toLowerCase(Locale.ROOT);
            teile.add(w.anker() == Anker.FREI ? anfang + ":" + w.x() + ":" + w.y() : anfang);
        }
        return String.join(";", teile);
    }

    // was die alte Einstellung zeigte, wird Anzeige unten
    static List<Widget> ausKoordinaten(String alt) {
        // String.valueOf turns null into "null", which falls to the default xz variant.
        return switch (String.valueOf(alt).trim()) {
            case "aus" -> new ArrayList<>();
            case "xyz" -> new ArrayList<>(List.of(new Widget(Art.KOORDINATEN, 1, Anker.UNTEN)));
            default -> new ArrayList<>(List.of(new Widget(Art.KOORDINATEN, 0, Anker.UNTEN)));
        };
    }

    record Ziel(Anker anker, int stelle, float x, float y) {
    }

    /** Was das Loslassen am Zielort bedeutet. Kantennah rastet ein, dazwischen wird's frei. */
    static Ziel ziel(int x, int y, int breite, int hoehe, int[] minimap, List<int[]> unten, List<int[]> oben,
                     int schirmBreite, int schirmHoehe, int rand) {
        // Decisions use the widget's centre; minimap is read as x, y and side length, every row as
        // x, y, width, height.
        double mx = x + breite / 2.0;
        double my = y + hoehe / 2.0;
        boolean waagrecht = mx >= minimap[0] - EINRASTEN && mx <= minimap[0] + minimap[2] + EINRASTEN;
        int unterkante = minimap[1] + minimap[2];
        int oberkante = minimap[1];
        // Without bottom rows the snap band ends at the minimap's lower edge, plus EINRASTEN.
        int untenEnde = unten.isEmpty() ? unterkante : unten.getLast()[1] + unten.getLast()[3];
        if (waagrecht && my >= unterkante && my <= untenEnde + EINRASTEN) {
            return new Ziel(Anker.UNTEN, stelle(unten, my, true), 0, 0);
        }
        // die oberen Zeilen liegen über der Minimap oder, ab ihrer Oberkante, daneben
        boolean neben = !oben.isEmpty() && oben.getFirst()[1] >= oberkante;
        // Rows stacked above span from the last row's top down to the minimap; rows beside it span
        // from the minimap top to the last row's bottom.
        int von = !neben && !oben.isEmpty() ? oben.getLast()[1] : oberkante;
        int bis = neben ? oben.getLast()[1] + oben.getLast()[3] : oberkante;
        // liegt der Mittelpunkt waagrecht über einer der danebenliegenden Zeilen
        boolean ueberZeilen = neben && oben.stream().anyMatch(z -> mx >= z[0] - EINRASTEN && mx <= z[0] + z[2] + EINRASTEN);
        if ((waagrecht || ueberZeilen) && my >= von - EINRASTEN && my <= bis + EINRASTEN) {
            return new Ziel(Anker.OBEN, stelle(oben, my, neben), 0, 0);
        }
        // Free position as a fraction of the space left after the widget and both margins, so 0 is
        // flush with the left or top margin.
        return new Ziel(Anker.FREI, -1, anteil(x - rand, schirmBreite - breite - 2 * rand),
                anteil(y - rand, schirmHoehe - hoehe - 2 * rand));
    }

    /** Zählt die Zeilen, deren Mitte über y liegt (abwärts) bzw. darunter. */
    private static int stelle(List<int[]> zeilen, double y, boolean abwaerts) {
        // Example: bottom rows centred at 110 and 130, drop at y 120 gives 1, i.e. insert between
        // them.
        int n = 0;
        for (int[] z : zeilen) {
            double mitte = z[1] + z[3] / 2.0;
            n += abwaerts ? mitte < y ? 1 : 0 : mitte > y ? 1 : 0;
        }
        return n;
    }

    private static float anteil(int wert, int platz) {
        // Non-positive space, e.g. a widget wider than the screen minus margins, gives 0 instead
        // of dividing; wert 50 with platz 200 gives 0.25.
        return platz <= 0 ? 0 : Math.clamp((float) wert / platz, 0, 1);
    }

    record Gesetzt(List<Widget> liste, int stelle) {
    }

    /** Setzt die Anzeige an ihren Platz in der Liste und gibt die neue Stelle mit zurück. */
    static Gesetzt setze(List<Widget> liste, int i, Ziel ziel) {
        // Works on a copy, so the caller's list stays unchanged.
        List<Widget> neu = new ArrayList<>(liste);
        Widget w = neu.remove(i).nach(ziel.anker(), ziel.x(), ziel.y());
        // Default is the end, used for FREI and when ziel.stelle exceeds the number of same-anchor
        // widgets.
        int stelle = neu.size();
        if (ziel.anker() != Anker.FREI) {
            int n = 0;
            for (int k = 0; k < neu.size(); k++) {
                // Indices count only widgets with the target anchor, after the moved one is
                // removed: moving O0 in [U0, O0, U1] to UNTEN place 1 finds U1 at k 1, giving [U0,
                // O0, U1] with O0 now UNTEN.
                if (neu.get(k).anker() == ziel.anker() && n++ == ziel.stelle()) {
                    stelle = k;
                    break;
                }
            }
        }
        neu.add(stelle, w);
        return new Gesetzt(neu, stelle);
    }

    static String uhr(long ticks, boolean zwoelf) {
        // Shifts by 6000 so tick 0 reads 6:00; floorMod keeps negative ticks within one day of
        // 24000.
        long t = Math.floorMod(ticks + 6000, 24000L);
        int stunde = (int) (t / 1000);
        // Each tick is 0.06 minutes: t 6500 gives hour 6, minute 30.
        int minute = (int) (t % 1000 * 60 / 1000);
        // The 12-hour form maps hour 0 to 12 AM and 13 to 1 PM via (stunde + 11) % 12 + 1.
        return zwoelf
                ? String.format(Locale.ROOT, "%d:%02d %s", (stunde + 11) % 12 + 1, minute, stunde < 12 ? "AM" : "PM")
                : String.format(Locale.ROOT, "%d:%02d", stunde, minute);
    }

    /** Spieltag, beginnend bei 1. */
    static long tag(long ticks) {
        // floorDiv keeps negative ticks on days below 1, e.g. -1 gives 0.
        return Math.floorDiv(ticks, 24000) + 1;
    }

    static int[] kreuz(int[] kasten) {
        // A KREUZ-sized square centred on the box's top-right corner, with the box given as x, y,
        // width, height.
        return new int[]{kasten[0] + kasten[2] - KREUZ / 2, kasten[1] - KREUZ / 2, KREUZ, KREUZ};
    }
}
