/*
 * A button that another plugin hangs on objects of its own layers. The web map and the mod show it
 * at those objects; a press reaches the plugin that made it. Every call checks the same limits as
 * the layers themselves and throws IllegalArgumentException when they are broken, and
 * IllegalStateException once the button is deleted.
 */
package com.caltetor.heroicmap.api;

import java.util.UUID;

public interface MapButton {

    /** Die Kennung, mit der der Knopf angelegt wurde. */
    String id();

    /** Hängt den Knopf an ein Objekt einer Ebene in der Form {@code modname:ebene}. */
    void attach(String ebene, String objekt);

    void detach(String ebene, String objekt);

    /** Setzt, ob der Knopf für diesen Spieler an diesem Objekt gedrückt steht. */
    void state(UUID spieler, String ebene, String objekt, boolean ein);

    boolean state(UUID spieler, String ebene, String objekt);

    /** Nimmt den Knopf überall ab; danach wirft jeder Aufruf. */
    void delete();
}
