/* Stand-in for Fabric Loader's ModContainer: not the real thing, only what Heroic Map calls. */
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public record ModContainer(ModMetadata getMetadata) {
}
