/* Stand-in for Minecraft's StateDefinition: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.level.block.state;

import java.util.List;

public record StateDefinition<O, S>(O owner, List<S> getPossibleStates) {
}
