package com.caltetor.heroicmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Die Rahmen der Minimap: je Familie Varianten, jede mit ihren Lichtfarben (die letzte ist die
 * Farbe ihres Feldes im Wähler), den Bändern des Rahmens und den Marken für Ornamente. Lettern
 * stehen innen oder außen ({@code lage=}).
 */
final class Skin {

    /** Eine Variante: ihr Name, der Ordner ihres Aussehens und ihre Schalter wie {@code lage=innen}. */
    record Variante(String name, String ordner, List<String> schalter) {
    }

    /** Ein Band des Rahmens: Abstand vom Rand nach innen, Breite, Farbe. */
    record Band(int ab, int breite, int farbe) {
    }

    static final List<String> FAMILIEN = List.of("klar", "stein", "holz", "lettern", "biom");

    private static final Map<String, List<Variante>> VARIANTEN = varianten();

    /** Die Familien mit Varianten, die Ordner der Biome eingeschlossen. */
    static final List<String> MIT_VARIANTEN = List.copyOf(VARIANTEN.keySet().stream().sorted().toList());

    private static final Map<String, int[]> LICHT = Map.ofEntries(
            Map.entry("stein/grau", new int[] {0xFF808080, 0xFFA0A0A0}), Map.entry("stein/dunkel", new int[] {0xFF303030, 0xFF505050}),
            Map.entry("holz/eiche", new int[] {0xFF6B4F2A, 0xFFA07840}), Map.entry("holz/fichte", new int[] {0xFF3E2A14, 0xFF6A4A28}),
            Map.entry("lettern/gold", new int[] {0xFFB08000, 0xFFFFD040}), Map.entry("lettern/silber", new int[] {0xFF909090, 0xFFE0E0E0}),
            Map.entry("biom/wiese/hell", new int[] {0xFF3C7A20, 0xFF7FB238}), Map.entry("biom/wald/hell", new int[] {0xFF1F4A14, 0xFF007C00}),
            Map.entry("biom/wueste/hell", new int[] {0xFFB09050, 0xFFF7E9A3}), Map.entry("biom/schnee/hell", new int[] {0xFFB0C0D0, 0xFFFFFFFF}),
            Map.entry("biom/meer/hell", new int[] {0xFF20306A, 0xFF4040FF}));

    final int[] licht;
    /** Wo Ornamente sitzen: in den Ecken, oder dazu an den Seiten. */
    final List<String> marken;
    private final List<Band> baender;

    private Skin(int[] licht, List<String> marken) {
        this.licht = licht;
        this.marken = marken;
        this.baender = List.of(new Band(0, 2, licht[0]), new Band(2, 1, licht[licht.length - 1]));
    }

    private static Map<String, List<Variante>> varianten() {
        java.util.TreeMap<String, List<Variante>> m = new java.util.TreeMap<>();
        m.put("stein", List.of(new Variante("grau", "grau", List.of()), new Variante("dunkel", "dunkel", List.of())));
        m.put("holz", List.of(new Variante("eiche", "eiche", List.of()), new Variante("fichte", "fichte", List.of())));
        m.put("lettern", List.of(new Variante("gold-innen", "gold", List.of("lage=innen")),
                new Variante("gold-aussen", "gold", List.of("lage=aussen")),
                new Variante("silber-innen", "silber", List.of("lage=innen")),
                new Variante("silber-aussen", "silber", List.of("lage=aussen"))));
        for (String k : Biom.KATEGORIEN) m.put(Biom.ORDNER.get(k), List.of(new Variante("hell", "hell", List.of())));
        return m;
    }

    static List<Variante> varianten(String familie) {
        return VARIANTEN.getOrDefault(familie, List.of());
    }

    /** Die Variante mit diesem Namen, sonst die erste der Familie; null ohne Varianten. */
    static Variante variante(String familie, String name) {
        List<Variante> alle = varianten(familie);
        return alle.stream().filter(v -> v.name().equals(name)).findFirst().orElse(alle.isEmpty() ? null : alle.getFirst());
    }

    /** Der Skin der Familie in der Variante; null für eine Familie ohne Varianten wie „klar“. */
    static Skin von(String familie, String name) {
        Variante v = variante(familie, name);
        if (v == null) return null;
        int[] licht = LICHT.getOrDefault(familie + "/" + v.ordner(), new int[] {0xFF606060, 0xFFC0C0C0});
        List<String> marken = new ArrayList<>(familie.equals("lettern") ? List.of("ecken", "seiten") : List.of("ecken"));
        marken.addAll(v.schalter());
        return new Skin(licht, List.copyOf(marken));
    }

    List<Band> baender() {
        return baender;
    }

    /**
     * Malt die Bänder des Rahmens um das Quadrat, beim runden als Ringe um den Kreis darin, in den
     * Bildpunkten des Schirms ({@code massstab} je Punkt); {@code deckung} 0 malt sie nicht.
     */
    void baender(GuiGraphicsExtractor g, int x, int y, int seite, int massstab, boolean rund, int deckung) {
        g.pose().pushMatrix();
        g.pose().scale(1f / massstab, 1f / massstab);
        int m = massstab;
        for (Band b : baender) {
            int farbe = (int) Math.min(255L, (b.farbe() >>> 24) * (long) Math.max(0, deckung)) << 24 | (b.farbe() & 0xFFFFFF);
            int aussen = (b.ab() + b.breite()) * m;
            if (!rund) {
                for (int i = b.ab() * m; i < aussen; i++) g.outline(x * m - i - 1, y * m - i - 1, seite * m + 2 * i + 2, seite * m + 2 * i + 2, farbe);
                continue;
            }
            // Der Ring zwischen den Kreisen der Halbmesser innen und aussen, Zeile für Zeile.
            double mitteX = (x + seite / 2.0) * m;
            double mitteY = (y + seite / 2.0) * m;
            double ri = seite / 2.0 * m + b.ab() * m;
            double ra = seite / 2.0 * m + aussen;
            for (int j = (int) Math.floor(mitteY - ra); j < mitteY + ra; j++) {
                double dy = j + 0.5 - mitteY;
                int wa = (int) Math.round(Math.sqrt(Math.max(0, ra * ra - dy * dy)));
                int wi = Math.abs(dy) < ri ? (int) Math.round(Math.sqrt(ri * ri - dy * dy)) : 0;
                g.fill((int) Math.round(mitteX) - wa, j, (int) Math.round(mitteX) - wi, j + 1, farbe);
                g.fill((int) Math.round(mitteX) + wi, j, (int) Math.round(mitteX) + wa, j + 1, farbe);
            }
        }
        g.pose().popMatrix();
    }

    /**
     * Malt ein Ornament an seiner Stelle, um {@code winkel} Grad gedreht und {@code massstab}-fach:
     * eine Ecke als Winkel, der vom Eck aus an beiden Kanten entlang läuft, eine Seite als Spange.
     * Die oberen Ecken stehen im hellen Licht, die unteren im dunklen; fein ist es halb so dick.
     */
    void ornament(GuiGraphicsExtractor g, String teil, int ecke, int x, int y, int massstab, float winkel, boolean hd) {
        int farbe = ecke >= 2 ? licht[0] : licht[licht.length - 1];
        int dicke = hd ? 1 : 2;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate((float) Math.toRadians(winkel));
        g.pose().scale(massstab, massstab);
        if (teil.equals("ecke")) {
            g.fill(-dicke, -dicke, 6, dicke, farbe);
            g.fill(-dicke, dicke, dicke, 6, farbe);
        } else {
            g.fill(-5, -dicke, 5, dicke, farbe);
            g.fill(-dicke, -3, dicke, 3, farbe);
        }
        g.pose().popMatrix();
    }
}
