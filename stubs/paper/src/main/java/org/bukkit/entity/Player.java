/* Stand-in for Bukkit's Player: not Bukkit, only what Heroic Map calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    void sendPluginMessage(org.bukkit.plugin.Plugin plugin, String channel, byte[] message);

    java.net.InetSocketAddress getVirtualHost();

    com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile();
}
