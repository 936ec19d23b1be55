/* Stand-in for Blaze3D's NativeImage: not the real thing, only what Heroic Map calls. */
package com.mojang.blaze3d.platform;

/** An ARGB image in memory. */
public final class NativeImage implements AutoCloseable {
    private final int breite;
    private final int hoehe;
    private final int[] pixel;

    public NativeImage(int breite, int hoehe, boolean leer) {
        this.breite = breite;
        this.hoehe = hoehe;
        this.pixel = new int[breite * hoehe];
    }

    public int getWidth() {
        return breite;
    }

    public int getHeight() {
        return hoehe;
    }

    public int getPixel(int x, int y) {
        return pixel[y * breite + x];
    }

    public void setPixel(int x, int y, int argb) {
        pixel[y * breite + x] = argb;
    }

    @Override
    public void close() {
    }
}
