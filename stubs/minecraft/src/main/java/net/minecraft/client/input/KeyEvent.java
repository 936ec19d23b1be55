/* Stand-in for Minecraft's KeyEvent: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.input;

/** A key press; key is the GLFW key code, 256 for Escape. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() {
        return key == 256;
    }
}
