/* Stand-in for Minecraft's MouseButtonEvent: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
}
