package com.caltetor.heroicmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Der Rahmen-Wähler: ein zentriertes Panel mit einer Karte je Rahmen-Familie. Jede Karte zeigt
 *  die Vorschau, den Namen, eine Reihe Varianten-Felder und darunter die Lage der Lettern bzw.
 *  den Biom-Schalter mit „Automatisch" als erster Stufe. Reine Vorschau bis {@link #uebernimm}. */
final class Waehler {
    static final int SEITE = 56, RAND = 10, KARTE = SEITE + 2 * RAND, ABSTAND = 4, KOPF = 18, HOEHE = KOPF + KARTE + ABSTAND + 10 + 2 * ABSTAND;
    /** Feldgröße der Varianten-Kacheln. */
    static final int FELD = 9;
    private static final int GRUND = 0xF0181818, LINIE = 0xFF5A5A5A, GEWAEHLT = 0xFFFFFFA0, TEXT = 0xFFFFFFFF, GRAU = 0xFFA0A0A0;

    /** Kartenhintergrund der Vorschau, eckig und rund. */
    private static final Identifier KARTE_ECKIG = Identifier.fromNamespaceAndPath("heroicmap", "textures/gui/waehler_karte.png");
    private static final Identifier KARTE_RUND = Identifier.fromNamespaceAndPath("heroicmap", "textures/gui/waehler_karte_rund.png");

    private final Map<String, String> vorschau = new HashMap<>();
    /** Stufe des Biom-Schalters: 0 = Automatisch, sonst Index + 1 in {@link Biom#KATEGORIEN}. */
    private int kategorie;
    private boolean offen;
    private int x0, y0;

    boolean offen() {
        return offen;
    }

    void oeffne() {
        Minimap m = Minimap.INSTANZ;
        vorschau.clear();
        for (String f : Skin.MIT_VARIANTEN) {
            Skin.Variante v = Skin.variante(f, m.variante(f));
            if (v != null)
                vorschau.put(f, v.name());
        }
        // der Biom-Schalter beginnt beim festen Biom, sonst bei „Automatisch"
        kategorie = m.biomFest() == null ? 0 : Biom.KATEGORIEN.indexOf(m.biomFest()) + 1;
        offen = true;
    }

    void schliesse() {
        offen = false;
    }

    /** Anzeigefamilie je Spalte: die Biom-Spalte zeigt den Ordner der gewählten bzw. automatisch
     *  erkannten Kategorie, alle anderen ihre eigene Familie. */
    private String familie(int j) {
        String f = Skin.FAMILIEN.get(j);
        return "biom".equals(f)
                ? Biom.ORDNER.get(kategorie == 0 ? Minimap.INSTANZ.kategorieAutomatisch() : Biom.KATEGORIEN.get(kategorie - 1))
                : f;
    }

    /** Biom-Kategorie der Vorschau, oder null bei „Automatisch". */
    String kategorieVorschau() {
        return kategorie == 0 ? null : Biom.KATEGORIEN.get(kategorie - 1);
    }

    /** Die Mitte der linken oder rechten Hälfte der Schalterzeile einer Karte, in Bildschirmpunkten. */
    double[] zeileMitte(int j, boolean rechts, int breite, int hoehe) {
        lege(breite, hoehe);
        return new double[]{karteX(j) + (rechts ? KARTE / 2.0 + KARTE / 4.0 : KARTE / 4.0), karteY() + KARTE + 24 + 10 / 2.0};
    }

    /** Die Varianten einer Spalte — nur die erste je Ordner. */
    private static List<Skin.Variante> felder(String familie) {
        List<Skin.Variante> aus = new ArrayList<>();
        for (Skin.Variante v : Skin.varianten(familie))
            if (aus.stream().noneMatch(w -> w.ordner().equals(v.ordner())))
                aus.add(v);
        return aus;
    }

    /** Der Lage-Schalter der Variante, oder "" ohne ihn. */
    private static String lage(Skin.Variante v) {
        return v.schalter().stream().filter(s -> s.startsWith("lage=")).map(s -> s.substring(5)).findFirst().orElse("");
    }

    /** Die Variante mit gleichem Ordner und gleicher Lage, im Zweifel die erste mit diesem Ordner. */
    private static String variante(String familie, String ordner, String lage) {
        List<Skin.Variante> alle = Skin.varianten(familie).stream().filter(v -> v.ordner().equals(ordner)).toList();
        return alle.stream().filter(v -> lage(v).equals(lage)).findFirst().orElse(alle.getFirst()).name();
    }

    private void lege(int breite, int hoehe) {
        // Panel mittig, oben nie näher als 2 Punkte am Rand
        int n = Skin.FAMILIEN.size();
        int b = n * KARTE + (n - 1) * ABSTAND + 3 * ABSTAND, h = KOPF + HOEHE + 6;
        x0 = (breite - b) / 2;
        y0 = Math.max(2, (hoehe - h) / 2);
    }

    private int karteX(int j) {
        return x0 + 6 + j * (KARTE + ABSTAND);
    }

    private int karteY() {
        return y0 + KOPF;
    }

    /** Die Mitte der Vorschaukarte, in Bildschirmpunkten. */
    double[] vorschauMitte(int j, int breite, int hoehe) {
        lege(breite, hoehe);
        return new double[]{karteX(j) + RAND + SEITE / 2.0, karteY() + RAND + SEITE / 2.0};
    }

    /** Die Mitte des Feldes (j, i) in Bildschirmpunkten. */
    double[] feldMitte(int j, int i, int breite, int hoehe) {
        lege(breite, hoehe);
        return new double[]{karteX(j) + ABSTAND + i * (FELD + 2) + FELD / 2.0, karteY() + KARTE + 12 + FELD / 2.0};
    }

    /** Klick auf eine Familie: ein Varianten-Feld wählt in der Vorschau, ein Klick auf die Vorschau
     *  oder den Namen übernimmt sie als Rahmen. Die Zeile darunter wechselt bei Lettern die Lage,
     *  bei der Biom-Spalte die Kategorie. Ein Klick außerhalb des Panels schließt es. */
    void klick(double mx, double my, int breite, int hoehe) {
        lege(breite, hoehe);
        int n = Skin.FAMILIEN.size();
        int b = n * KARTE + (n - 1) * ABSTAND + 3 * ABSTAND, h = KOPF + HOEHE + 6;
        if (mx < x0 || my < y0 || mx >= x0 + b || my >= y0 + h) {
            schliesse();
            return;
        }
        for (int j = 0; j < n; j++) {
            int x = karteX(j), y = karteY();
            if (mx < x || mx >= x + KARTE || my < y || my >= y + HOEHE)
                continue;
            String f = familie(j); // die Kachel der ANGEZEIGTEN Familie — nicht der Spalte
            List<Skin.Variante> felder = felder(f);
            for (int i = 0; i < felder.size(); i++) {
                int fx = x + ABSTAND + i * (FELD + 2);
                int fy = y + KARTE + 12;
                if (mx >= fx && mx < fx + FELD && my >= fy && my < fy + FELD) {
                    String jetzt = vorschau.get(f);
                    String lage = jetzt == null ? "" : lage(Skin.variante(f, jetzt));
                    vorschau.put(f, variante(f, felder.get(i).ordner(), lage));
                    return;
                }
            }
            int zeile = y + KARTE + 24;
            if (my >= zeile && my < zeile + 10) {
                if ("lettern".equals(f) && vorschau.containsKey(f)) {
                    // links innen, rechts außen
                    String ordner = Skin.variante(f, vorschau.get(f)).ordner();
                    vorschau.put(f, variante(f, ordner, mx < x + KARTE / 2.0 ? "innen" : "aussen"));
                } else if ("biom".equals(Skin.FAMILIEN.get(j))) {
                    int k = Biom.KATEGORIEN.size() + 1;
                    kategorie = (kategorie + (mx < x + KARTE / 2.0 ? k - 1 : 1)) % k;
                }
                return;
            }
            // nur die Vorschau samt Namenszeile übernimmt
            if (my < y + KARTE + 10)
                uebernimm(j, f);
            return;
        }
    }

    /** Übernimmt die Familie der Spalte als Rahmen samt ihrer Vorschau-Variante. Die Biom-Spalte
     *  setzt zugleich das feste Biom ({@link Minimap#setzeBiomFest}). */
    private void uebernimm(int j, String familie) {
        Minimap m = Minimap.INSTANZ;
        m.setzeSkin(Skin.FAMILIEN.get(j));
        if ("biom".equals(Skin.FAMILIEN.get(j)))
            m.setzeBiomFest(kategorie == 0 ? null : Biom.KATEGORIEN.get(kategorie - 1));
        if (vorschau.containsKey(familie))
            m.setzeVariante(familie, vorschau.get(familie));
        schliesse();
    }

    void zeichne(GuiGraphicsExtractor g, Font font, int mausX, int mausY, int breite, int hoehe) {
        lege(breite, hoehe);
        Minimap m = Minimap.INSTANZ;
        int n = Skin.FAMILIEN.size();
        int b = n * KARTE + (n - 1) * ABSTAND + 3 * ABSTAND, h = KOPF + HOEHE + 6;
        g.fill(0, 0, breite, hoehe, 0x90000000);
        g.fill(x0, y0, x0 + b, y0 + h, GRUND);
        g.outline(x0, y0, b, h, LINIE);
        g.text(font, Component.translatable("heroicmap.waehler.titel"), x0 + 6, y0 + 5, TEXT, true);
        Component tooltip = null;
        for (int j = 0; j < n; j++) {
            String familieJ = Skin.FAMILIEN.get(j); // die Familie der Spalte
            String f = familie(j); // die angezeigte Familie
            int x = karteX(j), y = karteY();
            boolean jetzt = familieJ.equals(m.skin());
            boolean ueber = mausX >= x && mausX < x + KARTE && mausY >= y && mausY < y + KARTE + 10;
            g.fill(x, y, x + KARTE, y + HOEHE, 0xFF262626);
            g.outline(x, y, KARTE, HOEHE, jetzt ? GEWAEHLT : ueber ? 0xFFB0B0B0 : LINIE);
            Skin skin = vorschau.containsKey(f) ? Skin.von(f, vorschau.get(f)) : null;
            vorschau(g, skin, x + RAND, y + RAND, m.rund());
            g.text(font, Component.translatable("heroicmap.rahmen." + familieJ), x + ABSTAND, y + KARTE + 1, TEXT, true);
            // Varianten-Reihe: jedes Feld in der letzten Lichtfarbe seines Skins, das gewählte mit weißer Kante
            List<Skin.Variante> felder = felder(f);
            for (int i = 0; i < felder.size(); i++) {
                Skin.Variante v = felder.get(i);
                Skin s = Skin.von(f, v.name());
                int fx = x + ABSTAND + i * (FELD + 2), fy = y + KARTE + 12;
                boolean an = skin != null && v.ordner().equals(Skin.variante(f, vorschau.get(f)).ordner());
                g.fill(fx - 1, fy - 1, fx + FELD + 1, fy + FELD + 1, an ? 0xFFFFFFFF : 0xFF101010);
                g.fill(fx, fy, fx + FELD, fy + FELD, s == null ? 0xFF808080 : s.licht[s.licht.length - 1]);
                if (mausX >= fx && mausX < fx + FELD && mausY >= fy && mausY < fy + FELD)
                    tooltip = Component.translatable("heroicmap.rahmen." + f.replace('/', '.') + "." + v.name());
            }
            int zeile = y + KARTE + 25;
            if ("lettern".equals(f) && skin != null) {
                boolean innen = "innen".equals(lage(Skin.variante(f, vorschau.get(f))));
                g.text(font, Component.translatable("heroicmap.waehler.innen"), x + ABSTAND, zeile, innen ? TEXT : GRAU, true);
                g.text(font, Component.translatable("heroicmap.waehler.aussen"), x + KARTE / 2 + 2, zeile, innen ? GRAU : TEXT, true);
            } else if ("biom".equals(familieJ)) {
                Component wahl = kategorie == 0 ? Component.translatable("heroicmap.waehler.automatisch")
                        : Component.translatable("heroicmap.rahmen.biom." + Biom.KATEGORIEN.get(kategorie - 1));
                g.centeredText(font, Component.literal("< ").append(wahl).append(" >"), x + KARTE / 2, zeile, TEXT);
                if (kategorie == 0 && mausX >= x && mausX < x + KARTE && mausY >= zeile - 1 && mausY < zeile + 10)
                    tooltip = Component.translatable("heroicmap.waehler.automatisch.beschreibung",
                            Component.translatable("heroicmap.rahmen.biom." + Minimap.INSTANZ.kategorieAutomatisch()));
            }
            if (ueber && tooltip == null)
                tooltip = Component.translatable("heroicmap.rahmen." + familieJ + ".beschreibung");
        }
        if (tooltip != null)
            g.setTooltipForNextFrame(font, tooltip, mausX, mausY);
    }

    /** Die Vorschaukarte: Kartenhintergrund, darauf Bänder und Ornamente des Skins. Ohne Skin
     *  bekommt die eckige Karte nur eine schwarze Kante. */
    private static void vorschau(GuiGraphicsExtractor g, Skin skin, int x, int y, boolean rund) {
        g.innerBlit(RenderPipelines.GUI_TEXTURED, rund ? KARTE_RUND : KARTE_ECKIG, x, x + SEITE, y, y + SEITE, 0, 1, 0, 1, -1);
        if (skin == null) {
            if (!rund)
                g.outline(x - 1, y - 1, SEITE + 2, SEITE + 2, 0xFF000000);
            return;
        }
        skin.baender(g, x, y, SEITE, Minecraft.getInstance().getWindow().getGuiScale(), rund, 1);
        Minimap m = Minimap.INSTANZ;
        for (Minimap.Ornament o : Minimap.ornamente(new Minimap.Rahmen(x, y, SEITE), skin.baender(), rund, skin.marken, null, 1, m.ausMarken(), -1, false,
                -1))
            skin.ornament(g, o.teil(), o.ecke(), o.x(), o.y(), 1, o.winkel(), Minimap.hd(o, m.hdMarken()));
    }
}
