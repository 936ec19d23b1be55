/* Stand-in for Minecraft's Identifier: not the real thing, only what Heroic Map calls. */
package net.minecraft.resources;

import java.util.function.UnaryOperator;

public record Identifier(String getNamespace, String getPath) {

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    /** "ns:path", or "minecraft:path" without a namespace. */
    public static Identifier parse(String text) {
        int i = text.indexOf(':');
        return i < 0 ? withDefaultNamespace(text) : new Identifier(text.substring(0, i), text.substring(i + 1));
    }

    public Identifier withPath(UnaryOperator<String> neu) {
        return new Identifier(getNamespace, neu.apply(getPath));
    }

    @Override
    public String toString() {
        return getNamespace + ":" + getPath;
    }
}
