/* Stand-in for Fabric API's HudElement: not the real thing, only what Heroic Map calls. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudElement {
    void extractRenderState(GuiGraphicsExtractor g, DeltaTracker tick);
}
