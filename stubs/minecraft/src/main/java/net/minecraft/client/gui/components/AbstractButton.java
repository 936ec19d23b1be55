/* Stand-in for Minecraft's AbstractButton: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers e);

    @Override
    public void onClick(MouseButtonEvent e, boolean doppelt) {
        onPress(e);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        extractContents(g, mx, my, delta);
    }

    /** Draws the label; a button with a drawing of its own overrides this. */
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        extractDefaultSprite(g);
        g.centeredText(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, 0xFFFFFFFF);
    }

    protected void extractDefaultSprite(GuiGraphicsExtractor g) {
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF404040);
    }
}
