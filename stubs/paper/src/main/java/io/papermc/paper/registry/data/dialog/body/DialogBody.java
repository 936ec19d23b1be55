/* Stand-in for Paper's dialog API: not Paper, only what Heroic Map calls. */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component text, int width) {
        return new PlainMessageDialogBody(text, width);
    }
}
