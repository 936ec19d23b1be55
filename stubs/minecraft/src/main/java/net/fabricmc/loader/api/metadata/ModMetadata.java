/* Stand-in for Fabric Loader's ModMetadata: not the real thing, only what Heroic Map calls. */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(String getId, Version getVersion) {
}
