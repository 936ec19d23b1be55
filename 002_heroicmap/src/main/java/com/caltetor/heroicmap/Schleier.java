package com.caltetor.heroicmap;

/**
 * Der Schleier der Minimap: Was höher oder tiefer liegt als der Spieler, wird mit dem Abstand
 * immer mehr verschleiert; die eingestellte Höhe sagt, ab wie vielen Blöcken er ganz deckt.
 */
final class Schleier {

    private Schleier() {}

    /** Wie stark der Schleier bei der eingestellten Höhe (4 bis 16) deckt, von 0 bis 1. */
    static float deckung(int hoehe) {
        return Math.clamp(0.25f + (16 - Math.clamp(hoehe, 4, 16)) * 0.05f, 0f, 1f);
    }
}
