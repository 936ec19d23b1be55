/* Stand-in for Minecraft's PackType: not the real thing, only what Heroic Map calls. */
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
