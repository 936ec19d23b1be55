/* Stand-in for Paper's dialog API: not Paper, only what Heroic Map calls. */
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {
    B empty();
}
