/* Stand-in for Paper's dialog API: not Paper, only what Heroic Map calls. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

public interface DialogType {

    List<ActionButton> actions();

    record MultiAction(List<ActionButton> actions, int columns) implements DialogType { }

    static MultiActionBuilder multiAction(List<ActionButton> actions) {
        return new MultiActionBuilder(actions);
    }

    final class MultiActionBuilder {
        private final List<ActionButton> actions;
        private int columns = 2;

        private MultiActionBuilder(List<ActionButton> actions) {
            this.actions = actions;
        }

        public MultiActionBuilder columns(int columns) {
            this.columns = columns;
            return this;
        }

        public MultiAction build() {
            return new MultiAction(actions, columns);
        }
    }
}
