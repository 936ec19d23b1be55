/* Stand-in for Minecraft's Gui: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The open screen and the HUD elements drawn over the world. */
public final class Gui {
    private Screen screen;
    private final List<BiConsumer<GuiGraphicsExtractor, DeltaTracker>> hud = new ArrayList<>();

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen neu) {
        Screen alt = screen;
        screen = neu;
        if (alt != null) alt.removed();
        if (neu != null) {
            var f = Minecraft.getInstance().getWindow();
            neu.init(f.getGuiScaledWidth(), f.getGuiScaledHeight());
        }
    }

    public void hud(BiConsumer<GuiGraphicsExtractor, DeltaTracker> element) {
        hud.add(element);
    }

    /** Draws the HUD, then the open screen. */
    public void zeichne(GuiGraphicsExtractor g, int mx, int my) {
        hud.forEach(h -> h.accept(g, DeltaTracker.ZERO));
        if (screen != null) screen.extractRenderState(g, mx, my, 0);
    }
}
