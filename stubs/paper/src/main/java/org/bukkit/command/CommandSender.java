/* Stand-in for Bukkit's CommandSender: not Bukkit, only what Heroic Map calls. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String recht);

    default void sendMessage(String text) {
        sendMessage(Component.text(text));
    }
}
