/* Stand-in for Bukkit's PlayerTextures: not Bukkit, only what Heroic Map calls. */
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();
}
