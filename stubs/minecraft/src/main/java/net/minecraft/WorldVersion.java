/* Stand-in for Minecraft's WorldVersion: not the real thing, only what Heroic Map calls. */
package net.minecraft;

public record WorldVersion(String name) {
}
