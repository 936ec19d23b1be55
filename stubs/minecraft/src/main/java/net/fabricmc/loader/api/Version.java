/* Stand-in for Fabric Loader's Version: not the real thing, only what Heroic Map calls. */
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();
}
