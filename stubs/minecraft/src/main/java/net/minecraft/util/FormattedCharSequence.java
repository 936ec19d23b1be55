/* Stand-in for Minecraft's FormattedCharSequence: not the real thing, only what Heroic Map calls. */
package net.minecraft.util;

/** A line of text ready to draw. */
public record FormattedCharSequence(String text) {
}
