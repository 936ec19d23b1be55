/*
 * The web map. It is served by the renderer's own process; this class judges its address.
 */
package com.caltetor.heroicmap;

import java.util.Optional;

/**
 * Der Webserver der Karte.
 */
final class Webserver {

    private Webserver() {}

    /** Eine Warnung, wenn er nur auf dem eigenen Rechner lauscht und keine webserver.url gesetzt ist. */
    static Optional<String> warnung(Konfiguration.Webserver web) {
        String host = web.adresse().substring(0, Math.max(0, web.adresse().lastIndexOf(':'))).replaceAll("^\\[|\\]$", "");
        boolean nurHier = host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("::1");
        return nurHier && web.url().isEmpty()
                ? Optional.of("webserver.listen " + web.adresse() + " ist nur vom eigenen Rechner erreichbar")
                : Optional.empty();
    }
}
