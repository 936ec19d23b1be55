/* Stand-in for Fabric API's ResourceReloadListenerKeys: not the real thing, only what Heroic Map calls. */
package net.fabricmc.fabric.api.resource;

public final class ResourceReloadListenerKeys {
    private ResourceReloadListenerKeys() {}
}
