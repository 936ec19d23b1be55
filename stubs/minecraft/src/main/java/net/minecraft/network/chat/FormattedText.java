/* Stand-in for Minecraft's FormattedText: not the real thing, only what Heroic Map calls. */
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
