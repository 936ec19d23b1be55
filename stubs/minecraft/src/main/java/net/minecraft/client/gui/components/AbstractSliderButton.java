/* Stand-in for Minecraft's AbstractSliderButton: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider; a click at a point sets the value to that share of its width. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int b, int h, Component text, double value) {
        super(x, y, b, h, text);
        this.value = value;
    }

    @Override
    public void onClick(MouseButtonEvent e, boolean doppelt) {
        setValue((e.x() - getX()) / (double) width);
    }

    protected void setValue(double wert) {
        double alt = value;
        value = Math.clamp(wert, 0.0, 1.0);
        if (alt != value) applyValue();
        updateMessage();
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.centeredText(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + 6, 0xFFFFFFFF);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput ausgabe) {
    }
}
