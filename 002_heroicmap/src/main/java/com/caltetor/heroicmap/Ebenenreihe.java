package com.caltetor.heroicmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die vom Spieler gemerkte Reihenfolge der Ebenen: Ebenen des Servers und
 * eigene Maps, gespeichert als JSON-Datei im Ordner der Welt.
 *
 * Gemerkt wird nur die Reihenfolge. Was nicht mehr da ist oder neu hinzukam,
 * wird beim Zusammenbauen aufgeloest, nicht beim Einlesen; neue Ebenen werden
 * nach ihrem order eingereiht.
 */
final class Ebenenreihe {
    /**
     * Eine Ebene der Reihe: eine Ebene des Servers nach ihrer id oder eine
     * eigene Map nach ihrer Nummer.
     */
    record Schicht(String server, int eigen) {
        static Schicht vomServer(String id) {
            return new Schicht(id, 0);
        }

        static Schicht eigene(int id) {
            return new Schicht(null, id);
        }
    }

    static final Ebenenreihe INSTANZ = new Ebenenreihe();

    private static final Logger LOGGER = LoggerFactory.getLogger("heroicmap");
    static final String DATEI = "ebenen-reihe.json";
    /** Die ausgeblendeten Ebenen, in der Form der Reihe. */
    static final String VERSTECKT = "ebenen-versteckt.json";

    /** Die gemerkte Reihe — {@code null}, solange nie umgestellt wurde. */
    private List<Schicht> gemerkt;
    /** Die Datei der gemerkten Reihe; {@code null} ohne Ordner. */
    private Path datei;

    /** Zaehlt bei jeder Aenderung der Reihe hoch. */
    private int stand;

    /** Die Ebenen, die der Spieler im Menue ausgeblendet hat. */
    private final Set<Schicht> versteckt = new java.util.HashSet<>();

    /** Ob die Ebene gezeigt wird, also nicht ausgeblendet ist. */
    boolean gezeigt(Schicht s) {
        return !versteckt.contains(s);
    }

    /** Blendet die Ebene aus oder wieder ein und merkt es fuer die Welt. */
    void schalte(Schicht s) {
        if (!versteckt.remove(s)) {
            versteckt.add(s);
        }
        stand++;
        if (datei != null) {
            schreibe(datei.resolveSibling(VERSTECKT), List.copyOf(versteckt));
        }
    }

    int stand() {
        return stand;
    }

    /**
     * Ob der Spieler die Reihe umgestellt hat. Solange nicht, gilt die des
     * Servers.
     */
    boolean umgestellt() {
        return gemerkt != null;
    }

    /** Wechselt den Ordner der gemerkten Reihe und liest sie neu — {@code null} vergisst sie. */
    void wechsel(Path ordner) {
        this.datei = ordner == null ? null : ordner.resolve(DATEI);
        this.gemerkt = datei == null ? null : lies(datei);
        versteckt.clear();
        List<Schicht> aus = datei == null ? null : lies(datei.resolveSibling(VERSTECKT));
        if (aus != null) {
            versteckt.addAll(aus);
        }
        stand++;
    }

    /** Liest die gemerkte Reihe; {@code null}, wenn es keine gibt oder sie nicht lesbar ist. */
    static List<Schicht> lies(Path datei) {
        if (!Files.exists(datei)) {
            return null;
        }
        try {
            var aus = new ArrayList<Schicht>();
            for (var e : JsonParser.parseString(Files.readString(datei, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("reihe")) {
                var o = e.getAsJsonObject();
                var s = o.has("server")
                        ? Schicht.vomServer(o.get("server").getAsString())
                        : Schicht.eigene(o.get("eigen").getAsInt());
                if (!aus.contains(s)) {
                    aus.add(s);
                }
            }
            return aus;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Heroic Map: {} nicht lesbar, die Ebenen liegen nach order", datei);
            return null;
        }
    }

    /** Die Reihe, in der die Ebenen zu zeigen sind. */
    List<Schicht> wirksam(List<Ebenen.Eintrag> server, List<Integer> eigene) {
        return wirksam(gemerkt, server, eigene);
    }

    /**
     * Die anzuzeigende Reihe: die gemerkte, um die Ebenen bereinigt, die nicht
     * mehr da sind; neue werden nach ihrem order eingereiht. Fehlt die
     * gemerkte, gilt die des Servers.
     */
    static List<Schicht> wirksam(List<Schicht> gemerkt, List<Ebenen.Eintrag> server, List<Integer> eigene) {
        Map<Schicht, Integer> order = new LinkedHashMap<>();
        for (int id : eigene) {
            order.put(Schicht.eigene(id), 0);
        }
        for (var e : server.reversed()) {
            order.put(Schicht.vomServer(e.id()), e.order());
        }
        if (gemerkt == null) {
            return List.copyOf(order.keySet());
        }
        var aus = new ArrayList<>(gemerkt.stream().filter(order::containsKey).toList());
        for (var neu : order.entrySet()) {
            if (aus.contains(neu.getKey())) {
                continue;
            }
            int i = 0;
            while (i < aus.size() && order.get(aus.get(i)) > neu.getValue()) {
                i++;
            }
            aus.add(i, neu.getKey());
        }
        return List.copyOf(aus);
    }

    /** Die Ebenen des Servers in der wirksamen Reihe. */
    List<Ebenen.Eintrag> vomServer(List<Ebenen.Eintrag> alle, List<Integer> eigene) {
        var je = new LinkedHashMap<String, Ebenen.Eintrag>();
        alle.forEach(e -> je.put(e.id(), e));
        return wirksam(alle.reversed(), eigene).stream()
                .filter(s -> s.server() != null)
                .map(s -> je.get(s.server()))
                .toList();
    }

    void verschiebe(List<Schicht> alle, Set<Schicht> gezeigt, Schicht s, int schritt) {
        var neu = verschoben(alle, gezeigt, s, schritt);
        if (neu != null) {
            this.gemerkt = neu;
            stand++;
            schreibe();
        }
    }

    /**
     * Die Reihe mit der Ebene um einen Schritt verschoben. Nicht gezeigte
     * Ebenen werden uebersprungen; {@code null}, wenn es in die Richtung nicht
     * weitergeht.
     */
    static List<Schicht> verschoben(List<Schicht> alle, Set<Schicht> gezeigt, Schicht s, int schritt) {
        int i = alle.indexOf(s);
        int j = i + schritt;
        while (i >= 0 && j >= 0 && j < alle.size() && !gezeigt.contains(alle.get(j))) {
            j += schritt;
        }
        if (i < 0 || j < 0 || j >= alle.size()) {
            return null;
        }
        var neu = new ArrayList<>(alle);
        neu.remove(i);
        neu.add(j, s);
        return List.copyOf(neu);
    }

    /** Vergisst die gemerkte Reihe und loescht ihre Datei; wieder gilt die des Servers. */
    void zuruecksetzen() {
        this.gemerkt = null;
        stand++;
        if (datei == null) {
            return;
        }
        try {
            Files.deleteIfExists(datei);
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: {} nicht gelöscht", datei, e);
        }
    }

    private void schreibe() {
        if (datei == null) {
            return;
        }
        schreibe(datei, gemerkt);
    }

    private static void schreibe(Path datei, List<Schicht> liste) {
        var reihe = new JsonArray();
        for (var s : liste) {
            var o = new JsonObject();
            if (s.server() != null) {
                o.addProperty("server", s.server());
            } else {
                o.addProperty("eigen", s.eigen());
            }
            reihe.add(o);
        }
        var json = new JsonObject();
        json.add("reihe", reihe);
        try {
            Files.createDirectories(datei.getParent());
            var tmp = datei.resolveSibling(datei.getFileName() + ".tmp");
            Files.writeString(tmp, json.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, datei, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.warn("Heroic Map: {} nicht geschrieben", datei, e);
        }
    }

}
