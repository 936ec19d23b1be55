/* Stand-in for Minecraft's BlockStateModel: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.resources.Identifier;

public interface BlockStateModel {
    /** The models one block state is drawn with. */
    record UnbakedRoot(List<Identifier> modelle) {
        public void resolveDependencies(ResolvableModel.Resolver r) {
            modelle.forEach(r::markDependency);
        }
    }
}
