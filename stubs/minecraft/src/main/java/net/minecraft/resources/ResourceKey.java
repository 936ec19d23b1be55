/* Stand-in for Minecraft's ResourceKey: not the real thing, only what Heroic Map calls. */
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
    public static <T> ResourceKey<T> create(Identifier id) {
        return new ResourceKey<>(id);
    }
}
