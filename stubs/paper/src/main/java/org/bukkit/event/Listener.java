/* Stand-in for Bukkit's Listener: not Bukkit, only what Heroic Map calls. */
package org.bukkit.event;

public interface Listener {
}
