/* Stand-in for Minecraft's InputWithModifiers: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.input;

public interface InputWithModifiers {
}
