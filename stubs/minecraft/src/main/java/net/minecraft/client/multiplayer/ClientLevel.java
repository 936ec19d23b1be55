/* Stand-in for Minecraft's ClientLevel: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

/**
 * The level the client sees. The stand-in fills its chunks from a plain landscape computed from
 * the seed: hills of grass and sand over stone, water up to sea level, some flowers and leaves.
 */
public final class ClientLevel extends Level implements BlockGetter {
    private final ResourceKey<Level> dimension;
    private final long seed;
    private final DimensionType typ;
    private final ClientChunkCache chunks = new ClientChunkCache();
    private volatile long zeit;

    public ClientLevel(ResourceKey<Level> dimension, long seed, long zeit) {
        this.dimension = dimension;
        this.seed = seed;
        this.zeit = zeit;
        this.typ = dimension == NETHER ? new DimensionType(true, 0, 256, 128) : new DimensionType(false, -64, 384, 384);
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public long getGameTime() {
        return zeit;
    }

    public void setGameTime(long zeit) {
        this.zeit = zeit;
    }

    public DimensionType dimensionType() {
        return typ;
    }

    /**
     * Fixed at 63 in every dimension here, the Nether included; the game takes sea level from the
     * level's settings, 32 in the Nether.
     */
    public int getSeaLevel() {
        return 63;
    }

    public int getMinY() {
        return typ.minY();
    }

    public int getHeight() {
        return typ.height();
    }

    public int getMaxY() {
        return typ.minY() + typ.height() - 1;
    }

    public ClientChunkCache getChunkSource() {
        return chunks;
    }

    public BiomeManager getBiomeManager() {
        // Builds a new BiomeManager on every call from a hash of the seed; the game's level holds
        // one.
        return new BiomeManager(seed * 0x9E3779B97F4A7C15L + 7);
    }

    @Override
    public BlockState getBlockState(BlockPos p) {
        LevelChunk c = chunks.getChunk(p.getX() >> 4, p.getZ() >> 4, ChunkStatus.FULL, false);
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(p);
    }

    /**
     * Comes from the landscape height here, not from biomes stored in the chunk as in the game.
     * For example, ground at 60 gives ocean, 85 gives snowy slopes and 70 gives plains.
     */
    public Holder<Biome> getBiome(BlockPos p) {
        int h = boden(p.getX(), p.getZ());
        return new Holder<>(h < getSeaLevel() ? "minecraft:ocean" : h > 80 ? "minecraft:snowy_slopes" : "minecraft:plains");
    }

    /** Whether the box is free of solid blocks. */
    public boolean noBlockCollision(Entity e, AABB box) {
        // Each block counts as a full cube if fest() says so; the game tests each block's own
        // collision shape against the box.
        for (int x = (int) Math.floor(box.minX()); x <= (int) Math.floor(box.maxX()); x++) {
            for (int y = (int) Math.floor(box.minY()); y <= (int) Math.floor(box.maxY()); y++) {
                for (int z = (int) Math.floor(box.minZ()); z <= (int) Math.floor(box.maxZ()); z++) {
                    if (getBlockState(new BlockPos(x, y, z)).getBlock().fest()) return false;
                }
            }
        }
        return true;
    }

    /** The ground height of the landscape at a column. */
    public int boden(int x, int z) {
        double s = (seed % 1000) / 100.0;
        return 64 + (int) Math.round(9 * Math.sin(x / 23.0 + s) + 7 * Math.cos(z / 17.0 - s) + 3 * Math.sin((x + z) / 7.0));
    }

    /** Loads the chunks within the distance around the chunk x, z and drops the others. */
    public void ladeUm(int cx, int cz, int weite) {
        chunks.behalte(k -> Math.abs(ChunkPos.getX(k) - cx) <= weite && Math.abs(ChunkPos.getZ(k) - cz) <= weite);
        for (int x = cx - weite; x <= cx + weite; x++) {
            for (int z = cz - weite; z <= cz + weite; z++) {
                if (!chunks.hat(x, z)) chunks.lege(erzeuge(x, z));
            }
        }
    }

    private LevelChunk erzeuge(int cx, int cz) {
        LevelChunk c = new LevelChunk(new ChunkPos(cx, cz), getMinY(), getHeight());
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = cx * 16 + lx;
                int z = cz * 16 + lz;
                int h = Math.min(boden(x, z), getMaxY() - 2);
                for (int y = getMinY(); y < h - 3; y++) c.setBlockState(x, y, z, Blocks.STONE.defaultBlockState());
                Block oben = h <= getSeaLevel() + 1 ? Blocks.SAND : h > 80 ? Blocks.SNOW_BLOCK : Blocks.GRASS_BLOCK;
                for (int y = h - 3; y < h; y++) c.setBlockState(x, y, z, Blocks.DIRT.defaultBlockState());
                c.setBlockState(x, h, z, oben.defaultBlockState());
                for (int y = h + 1; y <= getSeaLevel(); y++) c.setBlockState(x, y, z, Blocks.WATER.defaultBlockState());
                long r = (x * 341873128712L + z * 132897987541L + seed) & 63;
                if (oben == Blocks.GRASS_BLOCK && h > getSeaLevel()) {
                    if (r == 0) c.setBlockState(x, h + 1, z, Blocks.POPPY.defaultBlockState());
                    else if (r < 6) c.setBlockState(x, h + 1, z, Blocks.SHORT_GRASS.defaultBlockState());
                    else if (r == 7) c.setBlockState(x, h + 1, z, Blocks.OAK_LEAVES.defaultBlockState());
                }
            }
        }
        return c;
    }
}
