/* Stand-in for Bukkit's Plugin: not Bukkit, only what Heroic Map calls. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
