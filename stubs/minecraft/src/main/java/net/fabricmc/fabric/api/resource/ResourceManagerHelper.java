/* Stand-in for Fabric API's ResourceManagerHelper: not the real thing, only what Heroic Map calls. */
package net.fabricmc.fabric.api.resource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceManagerHelper {
    private static final ResourceManagerHelper CLIENT = new ResourceManagerHelper();
    private final List<SimpleSynchronousResourceReloadListener> hoerer = new CopyOnWriteArrayList<>();

    public static ResourceManagerHelper get(PackType typ) {
        return CLIENT;
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener h) {
        hoerer.add(h);
    }

    /** For the runner: the resources were (re)loaded. */
    public void geladen(ResourceManager m) {
        hoerer.forEach(h -> h.onResourceManagerReload(m));
    }
}
