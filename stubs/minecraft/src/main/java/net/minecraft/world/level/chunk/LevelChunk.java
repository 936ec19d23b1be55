/* Stand-in for Minecraft's LevelChunk: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A loaded chunk: 16 x 16 columns of blocks between the level's minY and maxY. */
public final class LevelChunk {
    private final ChunkPos pos;
    private final int minY;
    private final BlockState[][] spalten = new BlockState[256][];

    public LevelChunk(ChunkPos pos, int minY, int hoehe) {
        this.pos = pos;
        this.minY = minY;
        for (int i = 0; i < 256; i++) {
            spalten[i] = new BlockState[hoehe];
            java.util.Arrays.fill(spalten[i], Blocks.AIR.defaultBlockState());
        }
    }

    public ChunkPos getPos() {
        return pos;
    }

    public void setBlockState(int x, int y, int z, BlockState s) {
        spalten[(z & 15) * 16 + (x & 15)][y - minY] = s;
    }

    public BlockState getBlockState(BlockPos p) {
        BlockState[] s = spalten[(p.getZ() & 15) * 16 + (p.getX() & 15)];
        int i = p.getY() - minY;
        return i < 0 || i >= s.length ? Blocks.AIR.defaultBlockState() : s[i];
    }

    /** The height just above the highest block of the kind the heightmap counts, minus one: its top block. */
    public int getHeight(Heightmap.Types art, int x, int z) {
        BlockState[] s = spalten[(z & 15) * 16 + (x & 15)];
        for (int i = s.length - 1; i >= 0; i--) {
            Block b = s[i].getBlock();
            boolean zaehlt = switch (art) {
                case WORLD_SURFACE -> !b.luft();
                case MOTION_BLOCKING -> b.fest() || b.fluessig();
                case MOTION_BLOCKING_NO_LEAVES -> (b.fest() || b.fluessig()) && b != Blocks.OAK_LEAVES;
                case OCEAN_FLOOR -> b.fest();
            };
            if (zaehlt) return minY + i;
        }
        return minY - 1;
    }
}
