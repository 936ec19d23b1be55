/* Stand-in for Minecraft's CharacterEvent: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
