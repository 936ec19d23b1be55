/* Stand-in for Paper's dialog API: not Paper, only what Heroic Map calls. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {

    final class Builder {
        public DialogBase base;
        public DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
