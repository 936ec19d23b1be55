/* Stand-in for Minecraft's ResolvableModel: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public interface ResolvableModel {
    @FunctionalInterface
    interface Resolver {
        void markDependency(Identifier modell);
    }
}
