package com.caltetor.heroicmap;

/** Wie eine Weltkoordinate auf die Karte kommt. */
public final class Projektion {
    private Projektion() {}

    /** Die Weltkoordinate in Pixeln bei diesem Maßstab. */
    public static double zuPixel(double welt, double scale) {
        return welt * scale;
    }
}
