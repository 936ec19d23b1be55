/* Stand-in for Minecraft's ChunkStatus: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
