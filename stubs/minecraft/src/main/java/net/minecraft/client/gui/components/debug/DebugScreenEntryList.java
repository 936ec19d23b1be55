/* Stand-in for Minecraft's DebugScreenEntryList: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui.components.debug;

public final class DebugScreenEntryList {
    private volatile boolean sichtbar;

    public boolean isOverlayVisible() {
        return sichtbar;
    }

    public void toggleOverlay() {
        sichtbar = !sichtbar;
    }
}
