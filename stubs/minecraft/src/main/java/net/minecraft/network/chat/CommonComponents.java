/* Stand-in for Minecraft's CommonComponents: not the real thing, only what Heroic Map calls. */
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");

    private CommonComponents() {}
}
