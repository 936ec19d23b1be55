/* Stand-in for Bukkit's PlayerQuitEvent: not Bukkit, only what Heroic Map calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerQuitEvent(Player getPlayer) {
}
