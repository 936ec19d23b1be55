/* Stand-in for Minecraft's Screen: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget fokus;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** What the game calls when the screen opens or the window changes size. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        fokus = null;
        init();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        fokus = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T w) {
        widgets.add(w);
        return w;
    }

    public List<AbstractWidget> children() {
        return List.copyOf(widgets);
    }

    public AbstractWidget getFocused() {
        return fokus;
    }

    public void setFocused(AbstractWidget w) {
        if (fokus != null && fokus != w) fokus.setFocused(false);
        fokus = w;
        if (w != null) w.setFocused(true);
    }

    /**
     * Draws nothing here, while the game's Screen draws a background behind its widgets.
     */
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        extractBackground(g, mx, my, delta);
        for (AbstractWidget w : List.copyOf(widgets)) w.extractRenderState(g, mx, my, delta);
    }

    /**
     * Only Escape is handled here; the game's Screen also moves focus with Tab and the arrow keys
     * before handing the key to the focused widget.
     */
    public boolean keyPressed(KeyEvent e) {
        if (e.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return fokus != null && fokus.keyPressed(e);
    }

    public boolean charTyped(CharacterEvent e) {
        return fokus != null && fokus.charTyped(e);
    }

    public boolean mouseClicked(MouseButtonEvent e, boolean doppelt) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.isMouseOver(e.x(), e.y())) {
                setFocused(w);
                if (w.mouseClicked(e, doppelt)) return true;
            }
        }
        setFocused(null);
        return false;
    }

    /**
     * Always false here; the game ends dragging and forwards the release to a child widget.
     */
    public boolean mouseReleased(MouseButtonEvent e) {
        return false;
    }

    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        return false;
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }
}
