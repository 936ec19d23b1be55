/* Stand-in for Fabric API's KeyBindingHelper: not the real thing, only what Heroic Map calls. */
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private static final List<KeyMapping> ALLE = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static KeyMapping registerKeyBinding(KeyMapping k) {
        ALLE.add(k);
        return k;
    }

    /** For the runner. */
    public static List<KeyMapping> alle() {
        return ALLE;
    }
}
