/* Stand-in for Minecraft's Level: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Identifier.withDefaultNamespace("the_nether"));

    public abstract ResourceKey<Level> dimension();

    public abstract long getGameTime();
}
