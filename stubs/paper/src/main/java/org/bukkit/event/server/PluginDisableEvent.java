/* Stand-in for Bukkit's PluginDisableEvent: not Bukkit, only what Heroic Map calls. */
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public record PluginDisableEvent(Plugin getPlugin) {
}
