/* Stand-in for Paper's dialog API: not Paper, only what Heroic Map calls. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public record DialogBase(Component title, List<? extends DialogBody> body, List<? extends DialogInput> inputs) {

    public enum DialogAfterAction { CLOSE }

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public static final class Builder {
        private final Component title;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        /**
         * Ignored here, while Paper keeps whether Escape closes the dialog.
         */
        public Builder canCloseWithEscape(boolean ja) {
            return this;
        }

        /**
         * The after-action is dropped; Paper stores it, and its enum has more values than CLOSE.
         */
        public Builder afterAction(DialogAfterAction was) {
            return this;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = body;
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = inputs;
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, body, inputs);
        }
    }
}
