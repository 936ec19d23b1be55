/* Stand-in for Minecraft's VoxelShape: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.phys.shapes;

public record VoxelShape(boolean isEmpty) {
}
