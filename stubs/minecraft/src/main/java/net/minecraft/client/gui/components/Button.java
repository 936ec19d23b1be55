/* Stand-in for Minecraft's Button: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    private final OnPress druck;

    protected Button(int x, int y, int b, int h, Component text, OnPress druck) {
        super(x, y, b, h, text);
        this.druck = druck;
    }

    @Override
    public void onPress(InputWithModifiers e) {
        druck.onPress(this);
    }

    /**
     * Left empty here, while Minecraft's button adds its default narration of the message.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput ausgabe) {
    }

    public static Builder builder(Component text, OnPress druck) {
        return new Builder(text, druck);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button b);
    }

    public static final class Builder {
        private final Component text;
        private final OnPress druck;
        private int x;
        private int y;
        private int b = 150;
        private int h = 20;
        private Tooltip tooltip;

        private Builder(Component text, OnPress druck) {
            this.text = text;
            this.druck = druck;
        }

        public Builder bounds(int x, int y, int b, int h) {
            this.x = x;
            this.y = y;
            this.b = b;
            this.h = h;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button k = new Button(x, y, b, h, text, druck);
            k.setTooltip(tooltip);
            return k;
        }
    }
}
