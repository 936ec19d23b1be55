package com.caltetor.heroicmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Holt {@code tiles/layers.json} von der Karte und jede darin genannte Ebene samt Bildern, geprüft.
 * Antworten werden nur bis zu einer Größe gelesen, Weiterleitungen nicht befolgt.
 */
final class KarteVon {

    /** Zeitlimit für die Verbindung und jede Anfrage. */
    private static final Duration FRIST = Duration.ofSeconds(10);

    /** Was zu den frühen Fehlern zählt und als Info kommt, siehe {@link #meldung}. */
    static final Duration ANLAUF = Duration.ofSeconds(60);

    private final String tiles;
    private final String dimension;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(FRIST)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private String etag;
    private Map<String, String> versionDort = Map.of();
    private volatile List<Ebenen.Ebene> stand = List.of();

    /** Ab hier zählt der Anlauf. */
    private final Instant start;

    /** Was zuletzt gemeldet wurde; dasselbe wird nicht zweimal gemeldet. */
    private List<String> gemeldet = List.of();
    private boolean alsInfo;
    private int gemeldetZahl = -1;

    KarteVon(String url, String dimension) {
        this(url, dimension, Instant.now());
    }

    KarteVon(String url, String dimension, Instant start) {
        this.tiles = url + "/tiles";
        this.dimension = dimension;
        this.start = start;
    }

    /**
     * Mit welcher Stufe zu melden ist; {@code null} heißt: nichts Neues. Fehler im Anlauf kommen als
     * Info, danach als Warnung.
     */
    Level meldung(List<String> fehler, int zahl, Instant jetzt) {
        if (fehler.isEmpty()) {
            if (gemeldet.isEmpty() && zahl == gemeldetZahl) {
                return null;
            }
            gemeldet = List.of();
            alsInfo = false;
            gemeldetZahl = zahl;
            return Level.INFO;
        }
        // Im Anlauf sind Fehler zu erwarten; bleiben sie danach, werden sie als Warnung wiederholt.
        boolean anlauf = Duration.between(start, jetzt).compareTo(ANLAUF) < 0;
        if (fehler.equals(gemeldet) && (!alsInfo || anlauf)) {
            return null;
        }
        gemeldet = List.copyOf(fehler);
        alsInfo = anlauf;
        return anlauf ? Level.INFO : Level.WARNING;
    }

    List<Ebenen.Ebene> stand() {
        return stand;
    }

    /**
     * Holt die Liste und die geänderten Ebenen; {@code true}, wenn sich Ebenen oder ihre Versionen
     * geändert haben. Bei 304 bleibt alles beim Alten.
     */
    boolean hole(List<String> fehler) throws IOException, InterruptedException {
        var anfrage = HttpRequest.newBuilder(URI.create(tiles + "/layers.json")).timeout(FRIST);
        if (etag != null) {
            anfrage.header("If-None-Match", etag);
        }
        HttpResponse<InputStream> antwort = http.send(anfrage.build(), HttpResponse.BodyHandlers.ofInputStream());
        JsonElement liste;
        try (var rumpf = antwort.body()) {
            if (antwort.statusCode() == 304) {
                return false;
            }
            if (antwort.statusCode() != 200) {
                throw new IOException("layers.json: HTTP " + antwort.statusCode());
            }
            liste = Ebenen.lies(new String(lies(rumpf, 4194304), StandardCharsets.UTF_8)).get("layers");
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("layers.json: kein gültiges JSON: " + e.getMessage());
        }
        if (liste == null || !liste.isJsonArray()) {
            throw new IOException("layers.json: ohne Liste layers");
        }

        Map<String, Ebenen.Ebene> alt = new HashMap<>(); // bisherige Ebenen nach id
        stand.forEach(e -> alt.put(e.id(), e));
        List<Ebenen.Ebene> neu = new ArrayList<>();
        TreeMap<String, String> versionen = new TreeMap<>();
        int vorher = fehler.size();

        for (JsonElement x : liste.getAsJsonArray()) {
            if (neu.size() == 64) {
                break; // höchstens 64 Ebenen
            }
            JsonObject eintrag = x.isJsonObject() ? x.getAsJsonObject() : new JsonObject();
            if (eintrag.has("player")) {
                continue; // Spielerebenen werden übergangen
            }
            String id = text(eintrag, "id");
            String version = text(eintrag, "version");
            int doppelpunkt = id == null ? -1 : id.indexOf(':');
            if (doppelpunkt < 0 || !EbenenPruefung.teil(id.substring(0, doppelpunkt))
                    || !EbenenPruefung.teil(id.substring(doppelpunkt + 1)) || version == null) {
                fehler.add("layers.json: ein Eintrag ohne gültige id oder version: " + eintrag);
                continue;
            }

            Ebenen.Ebene e = version.equals(versionDort.get(id))
                    ? alt.get(id) // unverändert: die bisherige Ebene
                    : ebene(id, fehler);
            if (e != null) {
                neu.add(e);
                versionen.put(id, version);
            }
        }
        etag = fehler.size() == vorher ? antwort.headers().firstValue("ETag").orElse(null) : null;
        versionDort = versionen;
        boolean anders = !neu.stream().map(Ebenen.Ebene::version).toList().equals(stand.stream().map(Ebenen.Ebene::version).toList())
                || !neu.stream().map(Ebenen.Ebene::id).toList().equals(stand.stream().map(Ebenen.Ebene::id).toList());
        stand = List.copyOf(neu);
        return anders;
    }

    /** Holt und prüft die Ebene samt Bildern; was durchfällt, kommt mit Grund in die Fehler und ergibt null. */
    private Ebenen.Ebene ebene(String id, List<String> fehler) throws InterruptedException {
        String modname = id.substring(0, id.indexOf(':'));
        String stelle = modname + "/" + id.substring(modname.length() + 1) + ".json";
        try {
            byte[] roh = hole(tiles + "/layers/" + stelle, 4194304);
            if (roh == null) {
                fehler.add(stelle + ": fehlt");
                return null;
            }
            JsonObject json = Ebenen.lies(new String(roh, StandardCharsets.UTF_8));
            HashMap<String, EbenenPruefung.Bild> gelesen = new HashMap<>();
            var e = EbenenPruefung.pruefe(id, json, pfad -> gelesen.computeIfAbsent(pfad, p -> bild(modname, p)));
            if (!e.fehler().isEmpty()) {
                fehler.add(stelle + ": " + e.fehler().getFirst()
                        + (e.fehler().size() > 1 ? " und " + (e.fehler().size() - 1) + " weitere Fehler" : ""));
                return null;
            }
            TreeMap<String, byte[]> benutzt = new TreeMap<>();
            e.bilder().forEach(b -> benutzt.put(b, gelesen.get(b).daten()));
            return new Ebenen.Ebene(id, json, benutzt, Ebenen.version(json, benutzt, dimension));
        } catch (IOException e) {
            fehler.add(stelle + ": nicht geholt: " + e.getMessage());
        } catch (JsonParseException | IllegalStateException e) {
            fehler.add(stelle + ": kein gültiges JSON: " + e.getMessage());
        }
        return null;
    }

    private EbenenPruefung.Bild bild(String modname, String pfad) {
        try {
            byte[] b = hole(tiles + "/layers/" + modname + "/" + pfad, 262144);
            return b == null ? null : new EbenenPruefung.Bild(b, null);
        } catch (IOException e) {
            return new EbenenPruefung.Bild(null, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new EbenenPruefung.Bild(null, "abgebrochen");
        }
    }

    /** Holt, was den Deckel nicht übersteigt; {@code null} heißt: die Karte führt keines. */
    private byte[] hole(String url, int max) throws IOException, InterruptedException {
        HttpResponse<InputStream> antwort = http.send(
                HttpRequest.newBuilder(URI.create(url)).timeout(FRIST).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (var rumpf = antwort.body()) {
            if (antwort.statusCode() == 404) {
                return null;
            }
            if (antwort.statusCode() != 200) {
                throw new IOException("HTTP " + antwort.statusCode());
            }
            return lies(rumpf, max);
        }
    }

    /** Liest höchstens so viele Bytes; bleibt etwas übrig, war es zu groß. */
    private static byte[] lies(InputStream rumpf, int max) throws IOException {
        byte[] b = rumpf.readNBytes(max + 1);
        if (b.length > max) {
            throw new IOException("größer als " + (max >> 10) + " KiB");
        }
        return b;
    }

    /** Der Wert des Feldes, wenn er ein Text ist, sonst {@code null}. */
    private static String text(JsonObject o, String feld) {
        JsonElement x = o.get(feld);
        return x != null && x.isJsonPrimitive() && x.getAsJsonPrimitive().isString() ? x.getAsString() : null;
    }
}
