/* Stand-in for Paper's dialog API: not Paper, only what Heroic Map calls. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * maxLength and width are ignored here, unlike Paper, where they cap the text's length and set the
 * input's width.
 */
public final class TextDialogInput implements DialogInput {

    private final String key;
    private final Component label;
    private final String initial;

    private TextDialogInput(String key, Component label, String initial) {
        this.key = key;
        this.label = label;
        this.initial = initial;
    }

    @Override
    public String key() {
        return key;
    }

    public Component label() {
        return label;
    }

    public String initial() {
        return initial;
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            return this;
        }

        public Builder width(int width) {
            return this;
        }

        public TextDialogInput build() {
            return new TextDialogInput(key, label, initial);
        }
    }
}
