/*
 * A press of a MapButton by a player in the mod or on the web map, handed to the plugin that made
 * the button. on is whether the button stood pressed for that player when it was pressed.
 */
package com.caltetor.heroicmap.api;

import java.util.UUID;

public record MapButtonPress(MapButton button, UUID player, String layer, String object, boolean on) {
}
