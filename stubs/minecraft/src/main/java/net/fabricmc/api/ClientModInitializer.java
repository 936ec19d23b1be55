/* Stand-in for Fabric Loader's ClientModInitializer: not the real thing, only what Heroic Map calls. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
