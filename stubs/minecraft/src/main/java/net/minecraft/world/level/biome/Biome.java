/* Stand-in for Minecraft's Biome: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.biome;

public final class Biome {
    private Biome() {}
}
