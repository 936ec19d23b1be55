/* Stand-in for Paper's dialog API: not Paper, only what Heroic Map calls. */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

/**
 * Paper's Dialog is an interface; here it is a plain record of base and type.
 */
public record Dialog(DialogBase base, DialogType type) implements DialogLike {

    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> was) {
        DialogRegistryEntry.Builder b = new DialogRegistryEntry.Builder();
        was.accept(() -> b);
        return new Dialog(b.base, b.type);
    }
}
