/* Stand-in for Minecraft's DeltaTracker: not the real thing, only what Heroic Map calls. */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() { };
}
