/* Stand-in for Blaze3D's Window: not the real thing, only what Heroic Map calls. */
package com.mojang.blaze3d.platform;

public final class Window {
    private final int breite;
    private final int hoehe;
    private final int massstab;

    public Window(int breite, int hoehe, int massstab) {
        this.breite = breite;
        this.hoehe = hoehe;
        this.massstab = massstab;
    }

    public int getGuiScale() {
        return massstab;
    }

    public int getGuiScaledWidth() {
        return breite / massstab;
    }

    public int getGuiScaledHeight() {
        return hoehe / massstab;
    }
}
