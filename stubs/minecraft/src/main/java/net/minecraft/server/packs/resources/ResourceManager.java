/* Stand-in for Minecraft's ResourceManager: not the real thing, only what Heroic Map calls. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** The resources of the game and its mods, from the class path; the stack holds every pack's copy, lowest first. */
public final class ResourceManager {
    public List<Resource> getResourceStack(Identifier id) {
        String pfad = "assets/" + id.getNamespace() + "/" + id.getPath();
        List<Resource> aus = new ArrayList<>();
        try {
            var alle = java.util.Collections.list(net.minecraft.client.Minecraft.getInstance().lader().getResources(pfad));
            for (URL u : alle) {
                aus.add(new Resource(u.toString(), () -> {
                    try {
                        return u.openStream();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return aus;
    }
}
