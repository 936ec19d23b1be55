/* Stand-in for Minecraft's Blocks: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    /**
     * Only these ten blocks exist here, each with one fixed map colour; the game defines several
     * hundred.
     */
    public static final Block AIR = neu("air", 0, false, false);
    public static final Block STONE = neu("stone", 0x707070, true, false);
    public static final Block GRASS_BLOCK = neu("grass_block", 0x7FB238, true, false);
    public static final Block DIRT = neu("dirt", 0x976D4D, true, false);
    public static final Block SAND = neu("sand", 0xF7E9A3, true, false);
    public static final Block WATER = neu("water", 0x4040FF, false, true);
    public static final Block SHORT_GRASS = neu("short_grass", 0x7FB238, false, false);
    public static final Block POPPY = neu("poppy", 0xFF0000, false, false);
    public static final Block OAK_LEAVES = neu("oak_leaves", 0x007C00, true, false);
    public static final Block SNOW_BLOCK = neu("snow_block", 0xFFFFFF, true, false);

    private Blocks() {}

    private static Block neu(String name, int farbe, boolean fest, boolean fluessig) {
        Block b = new Block(Identifier.withDefaultNamespace(name), farbe, fest, fluessig);
        BuiltInRegistries.BLOCK.registriere(b.id(), b);
        return b;
    }
}
