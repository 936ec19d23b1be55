/* Stand-in for Minecraft's ChatFormatting: not the real thing, only what Heroic Map calls. */
package net.minecraft;

public enum ChatFormatting {
    BLACK, DARK_GRAY, GRAY, WHITE, GREEN, RED, YELLOW, GOLD, AQUA, BOLD, ITALIC
}
