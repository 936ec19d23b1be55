/* Stand-in for Bukkit's PlayerJoinEvent: not Bukkit, only what Heroic Map calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerJoinEvent(Player getPlayer) {
}
