/* Stand-in for Minecraft's ClientChunkCache: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks the client holds: those within the view distance of the player. */
public final class ClientChunkCache {
    private final Long2ObjectOpenHashMap<LevelChunk> geladen = new Long2ObjectOpenHashMap<>();

    public synchronized LevelChunk getChunk(int x, int z, ChunkStatus status, boolean laden) {
        return geladen.get(ChunkPos.pack(x, z));
    }

    public synchronized void lege(LevelChunk c) {
        geladen.put(ChunkPos.pack(c.getPos().x(), c.getPos().z()), c);
    }

    public synchronized void behalte(java.util.function.LongPredicate bleibt) {
        geladen.keySet().removeIf(k -> !bleibt.test(k));
    }

    public synchronized boolean hat(int x, int z) {
        return geladen.containsKey(ChunkPos.pack(x, z));
    }
}
