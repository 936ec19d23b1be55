/* Stand-in for Minecraft's BiomeManager: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.biome;

/** Holds the hashed seed that the server sends to the client. */
public record BiomeManager(long biomeZoomSeed) {
}
