/* Stand-in for Paper's dialog API: not Paper, only what Heroic Map calls. */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public record PlainMessageDialogBody(Component contents, int width) implements DialogBody {
}
