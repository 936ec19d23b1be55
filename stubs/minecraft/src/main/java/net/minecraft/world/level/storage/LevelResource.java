/* Stand-in for Minecraft's LevelResource: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
