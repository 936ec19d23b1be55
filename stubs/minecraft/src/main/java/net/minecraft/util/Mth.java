/* Stand-in for Minecraft's Mth: not the real thing, only what Heroic Map calls. */
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double d) {
        return (int) Math.floor(d);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }
}
