/* Stand-in for Minecraft's Block: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A block: its id, map colour, and whether it is solid, liquid or air. */
public final class Block {
    private final Identifier id;
    private final int farbe;
    private final boolean fest;
    private final boolean fluessig;
    private final StateDefinition<Block, BlockState> zustaende;

    public Block(Identifier id, int farbe, boolean fest, boolean fluessig) {
        this.id = id;
        this.farbe = farbe;
        this.fest = fest;
        this.fluessig = fluessig;
        this.zustaende = new StateDefinition<>(this, List.of(new BlockState(this)));
    }

    public Identifier id() {
        return id;
    }

    public int farbe() {
        return farbe;
    }

    public boolean fest() {
        return fest;
    }

    public boolean fluessig() {
        return fluessig;
    }

    public boolean luft() {
        return !fest && !fluessig && farbe == 0;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return zustaende;
    }

    public BlockState defaultBlockState() {
        return zustaende.getPossibleStates().getFirst();
    }
}
