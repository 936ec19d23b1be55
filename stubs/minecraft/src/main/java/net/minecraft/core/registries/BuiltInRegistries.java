/* Stand-in for Minecraft's BuiltInRegistries: not the real thing, only what Heroic Map calls. */
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();

    private BuiltInRegistries() {}

    public static final class Registry<T> {
        private final Map<Identifier, T> je = new LinkedHashMap<>();
        private final Map<T, Identifier> schluessel = new HashMap<>();

        /**
         * A second registration of an id or a value silently replaces the first; the game's
         * registry throws.
         */
        public void registriere(Identifier id, T wert) {
            je.put(id, wert);
            schluessel.put(wert, id);
        }

        public Identifier getKey(T wert) {
            return schluessel.get(wert);
        }
    }
}
