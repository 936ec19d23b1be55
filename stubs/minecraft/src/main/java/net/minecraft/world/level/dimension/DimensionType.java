/* Stand-in for Minecraft's DimensionType: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling, int minY, int height, int logicalHeight) {
}
