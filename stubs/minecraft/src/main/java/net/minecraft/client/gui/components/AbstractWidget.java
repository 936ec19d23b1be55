/* Stand-in for Minecraft's AbstractWidget: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Only focus counts here; Minecraft's widget is also true while the mouse is over it.
     */
    public boolean isHoveredOrFocused() {
        return focused;
    }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** A press of the left button over the widget. */
    public boolean mouseClicked(MouseButtonEvent e, boolean doppelt) {
        // Any mouse button clicks here, while Minecraft's widget first checks that the button is
        // one it accepts, by default the left one.
        if (!active || !visible || !isMouseOver(e.x(), e.y())) return false;
        onClick(e, doppelt);
        return true;
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        return false;
    }

    public void onClick(MouseButtonEvent e, boolean doppelt) {
    }

    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    public boolean charTyped(CharacterEvent e) {
        return false;
    }

    public final void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        if (visible) extractWidgetRenderState(g, mx, my, delta);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta);

    protected abstract void updateWidgetNarration(NarrationElementOutput ausgabe);

    protected void defaultButtonNarrationText(NarrationElementOutput ausgabe) {
    }
}
