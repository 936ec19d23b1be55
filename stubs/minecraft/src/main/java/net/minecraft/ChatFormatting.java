/* Stand-in for Minecraft's ChatFormatting: not the real thing, only what Heroic Map calls. */
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, WHITE, GREEN
}
