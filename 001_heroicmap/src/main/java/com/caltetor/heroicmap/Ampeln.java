/*
 * Turns a snapshot of findings about the map setup into a fixed list of status lights, each with a
 * name, a colour and one sentence. pruefe reads one Lage and calls one check per area in a set
 * order: renderer, textures, world, disk space, one line per configured tree, web map, mod
 * download, co-players, updates and an optional restart notice. The checks share no state, but
 * several read the file system, and portFrei binds a socket to probe a port. Later lights repeat
 * conclusions of earlier ones, so one missing renderer also turns the web map red.
 */
package com.caltetor.heroicmap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Der Lagebericht, reine Übersetzung von Befunden in Ampeln.
 */
final class Ampeln {

    /** Keine fünf Gigabyte frei, dann ist es Zeit für einen Hinweis. */
    static final long WENIG_PLATZ = 5_000_000_000L;

    private Ampeln() {
    }

    /**
     * GRAU marks a feature that is switched off rather than broken; every colour carries the
     * symbol printed in front of its line.
     */
    enum Farbe {
        GRUEN("✔"), ROT("✖"), GELB("!"), GRAU("○");

        private final String zeichen;

        Farbe(String zeichen) {
            this.zeichen = zeichen;
        }
    }

    record Ampel(String name, Farbe farbe, String satz) {

        String zeile() {
            // For example, a green renderer light gives "✔ Renderer: bereit".
            return farbe.zeichen + " " + name + ": " + satz;
        }

        /** Nur das Zeichen mit seinem Namen, ohne den Satz. */
        String kurz() {
            return farbe.zeichen + " " + name;
        }
    }

    /** Alle Befunde, aus denen die Ampeln entstehen. */
    record Lage(Konfiguration konf, String ohneRenderer, Map<String, String> letzte,
                String webserver, boolean bereit, boolean geheimnis, boolean simpleVoiceChat,
                boolean autosaveAus, int spielPort, List<String> wartet) { }

    /** Alle Ampeln der Lage, in fester Reihenfolge. */
    static List<Ampel> pruefe(Lage lage) {
        Konfiguration konf = lage.konf();
        ArrayList<Ampel> aus = new ArrayList<>();
        // letzte maps each tree's folder name to the outcome text of its last run, as the per-tree
        // lookup below shows.
        aus.add(renderer(lage.ohneRenderer(), lage.webserver(), lage.letzte().values()));
        aus.add(texturen(konf.assets(), konf.clientJar().zugestimmt()));
        aus.add(welt(konf.welt(), lage.autosaveAus()));
        aus.add(platz(konf.kacheln()));
        for (Konfiguration.Baum baum : konf.baeume()) {
            // get returns null for a tree without a recorded run, and karte then reports a plain
            // "gezeichnet".
            aus.add(karte(baum, konf.kacheln().resolve(baum.ordner()), lage.letzte().get(baum.ordner())));
        }
        Konfiguration.Webserver web = konf.webserver();
        // Der Port selbst wird nur geprüft, wenn der Webserver endete.
        boolean frei = !web.an() || lage.webserver() == null
                || !lage.webserver().startsWith("endete") || portFrei(web.adresse());
        // Only whether a renderer reason exists matters here, not its text.
        aus.add(webkarte(web, lage.ohneRenderer() != null, lage.webserver(), lage.bereit(), lage.spielPort(), frei));
        aus.add(mod(konf.baeume(), konf.kacheln(), web.an(), lage.bereit(), lage.geheimnis()));
        aus.add(mitspieler(lage.simpleVoiceChat()));
        aus.add(updates(konf.updateMinuten()));
        if (!lage.wartet().isEmpty()) {
            aus.add(neustart(lage.wartet()));
        }
        // List.copyOf hands callers an unmodifiable list.
        return List.copyOf(aus);
    }

    /**
     * An explicit reason for a missing renderer wins outright; otherwise the web server state and
     * then every run outcome are searched, and the first text holding the marker turns the light
     * red. For example, "Fehler: nicht gestartet: Java fehlt, Neustart in 30 s" yields "startet
     * nicht: Java fehlt", because everything from ", Neustart in" to the end is cut off.
     */
    static Ampel renderer(String ohneRenderer, String webserver, Iterable<String> ausgaenge) {
        if (ohneRenderer != null) {
            return new Ampel("Renderer", Farbe.ROT, ohneRenderer);
        }
        String marke = "nicht gestartet: ";
        ArrayList<String> texte = new ArrayList<>();
        if (webserver != null) {
            texte.add(webserver);
        }
        ausgaenge.forEach(texte::add);
        for (String t : texte) {
            int i = t.indexOf(marke);
            if (i >= 0) {
                return new Ampel("Renderer", Farbe.ROT, "startet nicht: "
                        + t.substring(i + marke.length()).replaceFirst(", Neustart in .*$", ""));
            }
        }
        return new Ampel("Renderer", Farbe.GRUEN, "bereit");
    }

    /**
     * One configured asset path that is not a directory makes the light red even when the others
     * exist; configured assets take precedence over the download consent, and with neither the
     * light is red.
     */
    static Ampel texturen(List<Path> assets, boolean zugestimmt) {
        for (Path pfad : assets) {
            if (!Files.isDirectory(pfad)) {
                return new Ampel("Texturen", Farbe.ROT, pfad + " aus renderer.assets gibt es nicht");
            }
        }
        if (!assets.isEmpty()) {
            return new Ampel("Texturen", Farbe.GRUEN, "eigene Assets aus renderer.assets");
        }
        return zugestimmt
                ? new Ampel("Texturen", Farbe.GRUEN, "lädt der Renderer von Mojang, die Zustimmung ist gesetzt")
                : new Ampel("Texturen", Farbe.ROT,
                        "fehlen: weder renderer.assets noch renderer.download-client-jar ist gesetzt");
    }

    /**
     * The world must have a level.dat at its root and at least one saved region file before
     * autosave is even considered.
     */
    static Ampel welt(Path welt, boolean autosaveAus) {
        Path wurzel = Laeufe.wurzel(welt);
        if (!Files.isRegularFile(wurzel.resolve("level.dat"))) {
            return new Ampel("Welt", Farbe.ROT, "nicht gefunden: In " + wurzel + " liegt keine level.dat");
        }
        long regionen = 0L;
        for (Path ordner : Laeufe.regionen(welt)) {
            // Nur wo ein Regionsordner wirklich liegt, fehlende werden übergangen.
            if (Files.isDirectory(ordner)) {
                try (Stream<Path> dateien = Files.list(ordner)) {
                    // Only names ending in .mca count; UncheckedIOException is caught because the
                    // listing stream can fail while it is being iterated.
                    regionen += dateien.filter(p -> p.getFileName().toString().endsWith(".mca")).count();
                } catch (IOException | UncheckedIOException e) {
                    return new Ampel("Welt", Farbe.ROT, ordner + " nicht gelesen: " + e.getMessage());
                }
            }
        }
        if (regionen == 0) {
            return new Ampel("Welt", Farbe.ROT, "noch ohne Regionen: Der Server hat die Welt noch nie gespeichert");
        }
        // With autosave off the light is yellow however many regions exist.
        return autosaveAus
                ? new Ampel("Welt", Farbe.GELB,
                        "Autosave ist aus: Änderungen kommen erst beim Entladen oder Stoppen auf die Karte")
                : new Ampel("Welt", Farbe.GRUEN,
                        "gefunden, " + (regionen == 1 ? "1 Region" : regionen + " Regionen"));
    }

    /** Ist der Ordner die Welt selbst oder ihre Wurzel? */
    static boolean istWelt(Path ordner, Path welt) {
        // Normalising the absolute paths makes "./welt" and "welt/." compare equal to the same
        // folder.
        Path o = ordner.toAbsolutePath().normalize();
        Path w = welt.toAbsolutePath().normalize();
        return o.equals(w) || o.equals(Laeufe.wurzel(w));
    }

    static Ampel platz(Path kacheln) {
        // The tile folder may not exist yet, so the loop climbs to the nearest existing ancestor
        // and judges it. For /srv/kacheln/a with only /srv present, /srv must be a writable
        // directory and its file store gives the free space.
        Path vorhanden = kacheln.toAbsolutePath();
        while (vorhanden != null && !Files.exists(vorhanden)) {
            vorhanden = vorhanden.getParent();
        }
        if (vorhanden == null || !Files.isDirectory(vorhanden) || !Files.isWritable(vorhanden)) {
            return new Ampel("Platz", Farbe.ROT, kacheln + " lässt sich nicht anlegen oder beschreiben");
        }
        try {
            return platz(Files.getFileStore(vorhanden).getUsableSpace());
        } catch (IOException e) {
            return new Ampel("Platz", Farbe.ROT, kacheln + ": freier Platz nicht gelesen: " + e.getMessage());
        }
    }

    static Ampel platz(long frei) {
        // Integer division truncates, so 4_999_999_999 bytes shows as "nur noch 4 GB" in yellow,
        // while exactly 5_000_000_000 shows green with 5 GB.
        long gb = frei / 1_000_000_000L;
        return frei < WENIG_PLATZ
                ? new Ampel("Platz", Farbe.GELB, "nur noch " + gb + " GB frei für die Kacheln")
                : new Ampel("Platz", Farbe.GRUEN, gb + " GB frei für die Kacheln");
    }

    /** Zum Grün der Karte kommt eine Warnung, wenn die Packstufe des Baums nicht passt. */
    static Ampel karte(Konfiguration.Baum baum, Path ordner, String ausgang) {
        // Only a green result is refined further; red or yellow lights from the basic check pass
        // through unchanged.
        Ampel ampel = karte(baum.ordner(), ordner, ausgang);
        if (ampel.farbe() != Farbe.GRUEN) {
            return ampel;
        }
        String stufe = Laeufe.stufe(ordner);
        // When Laeufe.umstellen returns a result, its sentence follows the level read from the
        // folder; otherwise a download tree packed at "minimal" still gets a yellow hint.
        var anders = Laeufe.umstellen(baum, stufe, Laeufe.umpackenOffen(ordner), false);
        if (anders != null) {
            return new Ampel(ampel.name(), Farbe.GELB, "packt " + stufe + ", " + anders.satz());
        }
        return baum.download() && "minimal".equals(stufe)
                ? new Ampel(ampel.name(), Farbe.GELB,
                        "packt minimal: Mit dem Relief „Flach“ im Mod können Farbflächen sichtbar werden")
                : ampel;
    }

    /**
     * Precedence: a failed last run, then a missing map.json, then leftovers of an unfinished run,
     * and only then green.
     */
    static Ampel karte(String ordner, Path baum, String ausgang) {
        String name = "Karte " + ordner;
        if (ausgang != null && ausgang.startsWith("Fehler")) {
            // Verlangt der Fehler einen vollen Lauf, nennt die Ampel den Grund und den Befehl.
            int erst = ausgang.indexOf(": erst /heroicmap render ");
            if (erst >= 0) {
                // For "Fehler: Format alt: erst /heroicmap render welt" the search finds the colon
                // after "Fehler", so grund becomes "Format alt"; without an earlier ": " the
                // reason starts at the beginning. The suggested command names this tree's folder,
                // not the one in the message.
                int vor = ausgang.lastIndexOf(": ", erst - 1);
                String grund = ausgang.substring(vor < 0 ? 0 : vor + 2, erst);
                return new Ampel(name, Farbe.ROT, "braucht einen vollen Lauf, " + grund + ": /heroicmap render " + ordner);
            }
            return new Ampel(name, Farbe.ROT, "letzter Lauf: " + ausgang);
        }
        if (!Files.isRegularFile(baum.resolve("map.json"))) {
            return new Ampel(name, Farbe.GELB, "noch nie gezeichnet: /heroicmap render " + ordner);
        }
        // Liegt noch eine Datei eines offenen Laufs, ist er nicht fertig.
        if (Laeufe.OFFEN.stream().anyMatch(n -> Files.exists(baum.resolve(n)))) {
            return new Ampel(name, Farbe.GELB, "ein Lauf ist nicht fertig, der nächste setzt ihn fort");
        }
        return new Ampel(name, Farbe.GRUEN, ausgang == null ? "gezeichnet" : "gezeichnet, zuletzt: " + ausgang);
    }

    static Ampel webkarte(Konfiguration.Webserver web, boolean ohneRenderer, String zustand,
                                  boolean bereit, int spielPort, boolean frei) {
        String name = "Webkarte";
        if (!web.an()) {
            return new Ampel(name, Farbe.GRAU, "aus: webserver.enabled ist false");
        }
        if (ohneRenderer) {
            return new Ampel(name, Farbe.ROT, "läuft nicht: ohne Renderer kein Webserver");
        }
        int port = web.port();
        // Once the server runs, any warning from Webserver.warnung gives the same fixed sentence;
        // the warning text itself is not shown.
        if (bereit) {
            Optional<String> warnung = Webserver.warnung(web);
            if (warnung.isPresent()) {
                return new Ampel(name, Farbe.GELB, "läuft auf Port " + port
                        + ", aber nur auf dem eigenen Rechner und ohne webserver.url: Spieler erreichen sie so nicht");
            }
            return new Ampel(name, Farbe.GRUEN, "läuft auf Port " + port
                    + (web.url().isEmpty() ? "" : ", für Spieler " + web.url()));
        }
        // The clash with the game port is reported before the free check, so this cause is named
        // first.
        if (port == spielPort) {
            return new Ampel(name, Farbe.ROT, "Port " + port
                    + " ist der Port des Spielservers: in webserver.listen einen anderen wählen");
        }
        if (!frei) {
            return new Ampel(name, Farbe.ROT, "Port " + port + " ist belegt: Ein anderes Programm lauscht dort");
        }
        // Only the exact state "startet" is yellow; any other state, or none, is red with the
        // state text appended.
        return "startet".equals(zustand)
                ? new Ampel(name, Farbe.GELB, "startet gerade")
                : new Ampel(name, Farbe.ROT, "läuft nicht" + (zustand == null ? "" : ": " + zustand));
    }

    /**
     * The checks run in order: no download tree is grey, then web server off, unreadable token
     * secret, web map not ready, and finally every download tree needs both map.json and manifest;
     * the first tree missing either is named.
     */
    static Ampel mod(List<Konfiguration.Baum> baeume, Path kacheln, boolean webserverAn, boolean bereit, boolean geheimnis) {
        String name = "Mod";
        List<Konfiguration.Baum> zumDownload = baeume.stream().filter(Konfiguration.Baum::download).toList();
        if (zumDownload.isEmpty()) {
            return new Ampel(name, Farbe.GRAU, "aus: Kein Baum hat download, Spieler mit dem Mod bekommen keine Karte");
        }
        if (!webserverAn) {
            return new Ampel(name, Farbe.ROT, "an, aber webserver.enabled ist false: Ohne den Webserver gibt es keinen Download");
        }
        if (!geheimnis) {
            return new Ampel(name, Farbe.ROT, "an, aber das Geheimnis der Token ist nicht lesbar: "
                    + "token.geheimnis im Ordner des Plugins");
        }
        if (!bereit) {
            return new Ampel(name, Farbe.ROT, "an, aber die Webkarte läuft nicht: Ohne sie gibt es keinen Download");
        }
        for (Konfiguration.Baum baum : zumDownload) {
            Path ordner = kacheln.resolve(baum.ordner());
            if (!(Files.isRegularFile(ordner.resolve("map.json"))
                    && Files.isRegularFile(ordner.resolve("manifest")))) {
                return new Ampel(name, Farbe.GELB,
                        "an, aber " + baum.ordner() + " ist noch nicht gezeichnet: /heroicmap render " + baum.ordner());
            }
        }
        return new Ampel(name, Farbe.GRUEN, "an: "
                + String.join(", ", zumDownload.stream().map(Konfiguration.Baum::ordner).toList())
                + " steht zum Download bereit");
    }

    static Ampel mitspieler(boolean simpleVoiceChat) {
        return simpleVoiceChat
                ? new Ampel("Mitspieler", Farbe.GRUEN, "Simple Voice Chat läuft: Im Mod sieht ein Spieler, wer ihn hört")
                : new Ampel("Mitspieler", Farbe.GRAU, "aus: Ohne Simple Voice Chat sieht im Mod niemand andere Spieler");
    }

    static Ampel updates(int minuten) {
        // Zero or a negative value both count as switched off.
        return minuten > 0
                ? new Ampel("Updates", Farbe.GRUEN, "alle " + minuten + " min")
                : new Ampel("Updates", Farbe.GRAU, "aus: Die Karte bleibt stehen, bis jemand /heroicmap update ruft");
    }

    static Ampel neustart(List<String> wartet) {
        return new Ampel("Neustart", Farbe.GELB,
                "geändert, gilt nach dem Neustart des Servers: " + String.join("; ", wartet));
    }

    /** Ein freier Port ab {@code ab}, am selben Anschlag wie der geplante, ohne den des Spielservers. */
    static int freierPort(String adresse, int ab, int spielPort) {
        String host = adresse.substring(0, adresse.lastIndexOf(':') + 1);
        // At most 20 ports are tried, never above 65535; the game port is skipped, and -1 comes
        // back when none binds.
        for (int p = ab; p < ab + 20 && p <= 65535; p++) {
            if (p != spielPort && portFrei(host + p)) {
                return p;
            }
        }
        return -1;
    }

    /** Frei ist ein Port, wenn er sich binden lässt; eine nicht lesbare Adresse gilt als frei. */
    static boolean portFrei(String adresse) {
        // Splitting at the last colon keeps bracketed IPv6 hosts such as "[::1]:8100" whole; the
        // brackets are stripped below.
        String host = adresse.substring(0, adresse.lastIndexOf(':'));
        int port = Integer.parseInt(adresse.substring(adresse.lastIndexOf(':') + 1));
        final InetAddress ip;
        try {
            // InetAddress.ofLiteral accepts only literal addresses, so a host name other than
            // localhost throws and counts as free.
            ip = host.equalsIgnoreCase("localhost") ? InetAddress.getLoopbackAddress()
                    : InetAddress.ofLiteral(host.startsWith("[") ? host.substring(1, host.length() - 1) : host);
        } catch (IllegalArgumentException e) {
            return true;
        }
        // The socket closes at the end of the try block, so a successful probe releases the port
        // at once; a failed bind means the port is taken.
        try (ServerSocket s = new ServerSocket()) {
            s.bind(new InetSocketAddress(ip, port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
