/* Stand-in for Minecraft's Tooltip: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public record Tooltip(Component text) {
    public static Tooltip create(Component text) {
        return new Tooltip(text);
    }
}
