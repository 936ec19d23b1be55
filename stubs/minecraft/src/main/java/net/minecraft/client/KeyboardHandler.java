/* Stand-in for Minecraft's KeyboardHandler: not the real thing, only what Heroic Map calls. */
package net.minecraft.client;

/** The clipboard. */
public final class KeyboardHandler {
    private volatile String ablage = "";

    public String getClipboard() {
        return ablage;
    }

    public void setClipboard(String text) {
        ablage = text;
    }
}
