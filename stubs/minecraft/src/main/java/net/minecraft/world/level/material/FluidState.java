/* Stand-in for Minecraft's FluidState: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.material;

public record FluidState(boolean isEmpty) {
}
