/* Stand-in for Bukkit's Messenger: not Bukkit, only what Heroic Map calls. */
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {

    private final Map<String, PluginMessageListener> herein = new ConcurrentHashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String kanal) {
    }

    public void registerIncomingPluginChannel(Plugin plugin, String kanal, PluginMessageListener hoerer) {
        herein.put(kanal, hoerer);
    }

    /** For the runner: a message from a player's client on a channel. */
    public void empfange(Player von, String kanal, byte[] nachricht) {
        PluginMessageListener h = herein.get(kanal);
        if (h != null) h.onPluginMessageReceived(kanal, von, nachricht);
    }
}
