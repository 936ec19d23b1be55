/* Stand-in for Minecraft's IntegratedServer: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;

/** The server of a single-player world: its save folder. */
public record IntegratedServer(Path ordner) {
    public Path getWorldPath(LevelResource r) {
        return ordner.resolve(r.id());
    }
}
