/* Stand-in for Minecraft's AABB: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.phys;

public record AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public AABB deflate(double d) {
        return new AABB(minX + d, minY + d, minZ + d, maxX - d, maxY - d, maxZ - d);
    }
}
