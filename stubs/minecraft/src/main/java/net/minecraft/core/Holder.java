/* Stand-in for Minecraft's Holder: not the real thing, only what Heroic Map calls. */
package net.minecraft.core;

public record Holder<T>(String getRegisteredName) {
}
