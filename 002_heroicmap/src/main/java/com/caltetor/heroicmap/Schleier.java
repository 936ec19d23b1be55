package com.caltetor.heroicmap;

/**
 * Der Schleier der Minimap: Was höher oder tiefer liegt als der Spieler, wird mit dem Abstand
 * immer mehr verschleiert; die eingestellte Höhe sagt, ab wie vielen Blöcken er ganz deckt.
 */
final class Schleier {

    private Schleier() {}

    /** Die Farbe des Schleiers, wie die Vorschau der Anzeige ihn zeigt. */
    private static final int FARBE = Wegpunkte.FARBEN[1] & 0xFFFFFF;

    /**
     * Der Schleier über einer Spalte, deren Höhe um {@code abstand} Blöcke von der des Spielers
     * abweicht: in Achteln bis zur vollen Deckung ab der eingestellten Höhe; 0 für keinen.
     */
    static int farbe(int abstand, int hoehe) {
        int achtel = Math.min(8, Math.abs(abstand) * 8 / Math.clamp(hoehe, 4, 16));
        return Math.round(achtel / 8f * deckung(hoehe) * 255) << 24 | (achtel == 0 ? 0 : FARBE);
    }

    /** Wie stark der Schleier bei der eingestellten Höhe (4 bis 16) deckt, von 0 bis 1. */
    static float deckung(int hoehe) {
        return Math.clamp(0.25f + (16 - Math.clamp(hoehe, 4, 16)) * 0.05f, 0f, 1f);
    }
}
