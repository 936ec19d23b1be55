/* Stand-in for Minecraft's SharedConstants: not the real thing, only what Heroic Map calls. */
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = new WorldVersion("1.21.11");

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return VERSION;
    }
}
