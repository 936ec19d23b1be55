/* Stand-in for Minecraft's MapColor: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.material;

public record MapColor(int col) {
}
