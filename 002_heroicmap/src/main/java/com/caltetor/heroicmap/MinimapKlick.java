/*
 * Handles mouse input for the minimap shown in the settings. zeichne draws the map through
 * Minimap.INSTANZ and keeps its frame, the GUI size and the returned widget boxes, which are
 * indexed like Minimap.INSTANZ.widgets(). druecke and lasse hit-test against these stored values,
 * so nothing is handled until zeichne has run once. A press on a box records a drag in zug, zugX
 * and zugY, and the matching release turns it into a version change or a new placement. Every
 * change goes through setzeWidgets with a fresh copy of the list.
 */
package com.caltetor.heroicmap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Das Klickwerk der Minimap in den Einstellungen: Ein Klick auf die Karte öffnet den Rahmen-Wähler,
 * eine Anzeige lässt sich ziehen (sie rastet unter oder über der Karte ein oder bleibt frei), ein
 * Klick ohne Zug wechselt ihre Form, die rechte Taste ihre Größe, das Kreuz schließt sie.
 */
final class MinimapKlick {

    private final Waehler waehler;
    /** Die Kästen der Anzeigen beim letzten Zeichnen. */
    private List<int[]> kaesten = List.of();
    private Minimap.Rahmen rahmen;
    private int breite;
    private int hoehe;
    /** Der laufende Zug: welche Anzeige und wo er begann; -1 ohne. */
    private int zug = -1;
    private double zugX;
    private double zugY;

    MinimapKlick(Waehler waehler) {
        this.waehler = waehler;
    }

    void zeichne(GuiGraphicsExtractor g, Font font, int mausX, int mausY, boolean kreuze) {
        Minimap m = Minimap.INSTANZ;
        if (!m.sichtbar()) return;
        breite = g.guiWidth();
        hoehe = g.guiHeight();
        rahmen = m.rahmen(breite);
        kaesten = m.zeichne(g, font, rahmen, breite, hoehe);
        if (!kreuze) return;
        for (int[] k : kaesten) {
            int[] x = Widgets.kreuz(k);
            g.fill(x[0], x[1], x[0] + x[2], x[1] + x[3], 0xC0A02020);
        }
    }

    boolean druecke(MouseButtonEvent e) {
        if (rahmen == null) return false;
        // Walks the boxes from last to first, so where boxes overlap, the one drawn last takes the
        // click. Each box's cross is tested before its body, so a press on the cross removes the
        // widget rather than starting a drag.
        for (int i = kaesten.size() - 1; i >= 0; i--) {
            int[] x = Widgets.kreuz(kaesten.get(i));
            if (in(x, e.x(), e.y())) {
                List<Widgets.Widget> neu = new java.util.ArrayList<>(Minimap.INSTANZ.widgets());
                neu.remove(i);
                Minimap.INSTANZ.setzeWidgets(neu);
                return true;
            }
            if (in(kaesten.get(i), e.x(), e.y())) {
                // Button 1 steps the size by +1, but once the pixel size reaches GROESSTE the step
                // is KLEINSTE minus GROESSTE instead.
                if (e.button() == 1) {
                    List<Widgets.Widget> neu = new java.util.ArrayList<>(Minimap.INSTANZ.widgets());
                    Widgets.Widget w = neu.get(i);
                    int gs = Minecraft.getInstance().getWindow().getGuiScale();
                    neu.set(i, w.pixel(gs) >= Widgets.GROESSTE ? w.stufe(gs, Widgets.KLEINSTE - Widgets.GROESSTE) : w.stufe(gs, 1));
                    Minimap.INSTANZ.setzeWidgets(neu);
                    return true;
                }
                zug = i;
                zugX = e.x();
                zugY = e.y();
                // Marks widget i until lasse resets the mark with -1.
                Minimap.INSTANZ.hervor(i);
                return true;
            }
        }
        // Only when no widget box was hit does a press inside the square frame open the picker.
        if (e.x() >= rahmen.x() && e.x() < rahmen.x() + rahmen.seite() && e.y() >= rahmen.y() && e.y() < rahmen.y() + rahmen.seite()) {
            waehler.oeffne();
            return true;
        }
        return false;
    }

    boolean lasse(MouseButtonEvent e) {
        if (zug < 0) return false;
        int i = zug;
        // The drag is cleared before any check, so it ends even on the early return below.
        zug = -1;
        Minimap.INSTANZ.hervor(-1);
        List<Widgets.Widget> liste = Minimap.INSTANZ.widgets();
        // The list may have shrunk since the press; the release is then consumed without any
        // change.
        if (i >= liste.size() || i >= kaesten.size()) return true;
        // Less than 3 pixels of movement on both axes counts as a click: a press at (100,50) and a
        // release at (102,51) switches the version.
        if (Math.abs(e.x() - zugX) < 3 && Math.abs(e.y() - zugY) < 3) {
            List<Widgets.Widget> neu = new java.util.ArrayList<>(liste);
            neu.set(i, liste.get(i).naechsteVersion());
            Minimap.INSTANZ.setzeWidgets(neu);
            return true;
        }
        int[] k = kaesten.get(i);
        // The new corner is the box origin plus the mouse offset, rounded: a box at (10,200) moved
        // by (+5.6,−3.2) lands at (16,197).
        int x = (int) Math.round(k[0] + e.x() - zugX);
        int y = (int) Math.round(k[1] + e.y() - zugY);
        List<int[]> unten = new java.util.ArrayList<>();
        List<int[]> oben = new java.util.ArrayList<>();
        // Collects the boxes of the other widgets anchored below or above the map, leaving out the
        // dragged one, for Widgets.ziel to place it against.
        for (int j = 0; j < liste.size(); j++) {
            if (j == i) continue;
            if (liste.get(j).anker() == Widgets.Anker.UNTEN) unten.add(kaesten.get(j));
            if (liste.get(j).anker() == Widgets.Anker.OBEN) oben.add(kaesten.get(j));
        }
        Widgets.Ziel ziel = Widgets.ziel(x, y, k[2], k[3], new int[] {rahmen.x(), rahmen.y(), rahmen.seite()}, unten, oben,
                breite, hoehe, Minimap.RAND);
        Minimap.INSTANZ.setzeWidgets(Widgets.setze(liste, i, ziel).liste());
        return true;
    }

    private static boolean in(int[] k, double x, double y) {
        // A half-open test: the right and bottom edges fall outside the box.
        return x >= k[0] && x < k[0] + k[2] && y >= k[1] && y < k[1] + k[3];
    }
}
