/* Stand-in for Paper's PlayerProfile: not Paper, only what Heroic Map calls. */
package com.destroystokyo.paper.profile;

import org.bukkit.profile.PlayerTextures;

public interface PlayerProfile {
    PlayerTextures getTextures();
}
