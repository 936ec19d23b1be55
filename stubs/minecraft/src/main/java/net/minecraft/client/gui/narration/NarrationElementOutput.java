/* Stand-in for Minecraft's NarrationElementOutput: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
