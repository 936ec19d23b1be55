/* Stand-in for Fabric API's HudElementRegistry: not the real thing, only what Heroic Map calls. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement e) {
        Minecraft.getInstance().gui.hud(e::extractRenderState);
    }
}
