/* Stand-in for Minecraft's BlockState: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block's one state in the stand-in: blocks have no properties here. */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block.luft();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return new VoxelShape(!block.fest());
    }

    public FluidState getFluidState() {
        return new FluidState(!block.fluessig());
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return new MapColor(block.farbe());
    }

    @Override
    public String toString() {
        return "Block{" + block.id() + "}";
    }
}
