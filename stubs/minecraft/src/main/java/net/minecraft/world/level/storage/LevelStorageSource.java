/* Stand-in for Minecraft's LevelStorageSource: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public record LevelStorageSource(Path getBaseDir) {
}
