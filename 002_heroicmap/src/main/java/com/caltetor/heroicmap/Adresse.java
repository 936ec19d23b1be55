package com.caltetor.heroicmap;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

/**
 * Prüft die Adresse der Karte gegen den Spielserver: Eine Karte auf dem eigenen Rechner oder im
 * eigenen Netz gilt nur, wenn auch der Spielserver dort steht.
 */
final class Adresse {

    private Adresse() {}

    /** Das Urteil über eine Adresse. */
    enum Urteil {
        GUT,
        /** Weder http noch https, oder ohne Rechner. */
        FORM,
        /** Der Rechner ließ sich nicht auflösen. */
        UNBEKANNT,
        /** Die Karte läge im eigenen Netz, der Spielserver nicht. */
        NETZ
    }

    static Urteil pruefe(URI adresse, InetAddress spielserver) {
        if (adresse == null || adresse.getHost() == null
                || !("http".equals(adresse.getScheme()) || "https".equals(adresse.getScheme()))) {
            return Urteil.FORM;
        }
        InetAddress karte;
        try {
            karte = InetAddress.getByName(adresse.getHost());
        } catch (UnknownHostException | SecurityException e) {
            return Urteil.UNBEKANNT;
        }
        boolean innen = innen(karte);
        return !innen || spielserver != null && innen(spielserver) ? Urteil.GUT : Urteil.NETZ;
    }

    private static boolean innen(InetAddress a) {
        return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress();
    }
}
