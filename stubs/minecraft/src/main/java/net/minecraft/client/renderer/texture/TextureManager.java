/* Stand-in for Minecraft's TextureManager: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class TextureManager {
    private final Map<Identifier, AbstractTexture> je = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture t) {
        je.put(id, t);
    }

    public void release(Identifier id) {
        AbstractTexture t = je.remove(id);
        if (t != null) t.close();
    }

    public AbstractTexture getTexture(Identifier id) {
        return je.get(id);
    }
}
