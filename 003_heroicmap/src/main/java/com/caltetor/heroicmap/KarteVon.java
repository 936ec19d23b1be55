/*
 * Keeps the current list of map layers fetched over HTTP from the tile server, which other threads
 * read through stand(). hole requests layers.json, sending the last ETag if there is one. It
 * checks each entry's id and reuses a layer whose announced version is unchanged. For every other
 * layer, ebene fetches its JSON and its images through bild and the size-limited private hole.
 * Per-layer problems are added to the caller's error list instead of aborting. A failed index
 * request, a status other than 200 or 304, or an unreadable index throws IOException, and stand is
 * then left as it was.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Die Ebenen einer Karte, geholt vom Kachelserver unter {@code <url>/tiles}. */
final class KarteVon {
    private static final Duration FRIST = Duration.ofSeconds(10);

    private final String tiles;
    private final String dimension;
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(FRIST)
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    private String etag;
    /**
     * Versions the server announced in the previous run, keyed by id. It holds only ids that made
     * it into stand, so a matching version always finds the old layer.
     */
    private Map<String, String> versionDort = Map.of();

    /**
     * Volatile and replaced as a whole by an immutable copy, so a reader on another thread sees
     * either the old list or the complete new one.
     */
    private volatile List<Ebenen.Ebene> stand = List.of();

    KarteVon(String url, String dimension) {
        this.tiles = url + "/tiles";
        this.dimension = dimension;
    }

    List<Ebenen.Ebene> stand() { return stand; }

    /** Holt den Stand vom Server. Ebenen mit unveränderter Version werden aus dem
     * bisherigen Stand übernommen. Liefert, ob sich etwas geändert hat. */
    boolean hole(List<String> fehler) throws IOException, InterruptedException {
        var anfrage = HttpRequest.newBuilder(URI.create(tiles + "/layers.json")).timeout(FRIST);
        if (etag != null) anfrage.header("If-None-Match", etag);
        var antwort = http.send(anfrage.build(), HttpResponse.BodyHandlers.ofInputStream());
        JsonElement liste;
        // Try-with-resources also closes the body stream when a 304 returns early.
        try (var rumpf = antwort.body()) {
            if (antwort.statusCode() == 304) return false;
            if (antwort.statusCode() != 200)
                throw new IOException("layers.json: HTTP " + antwort.statusCode());
            byte[] zeugs = lies(rumpf, 4 * 1024 * 1024);
            var index = Ebenen.lies(new String(zeugs, StandardCharsets.UTF_8));
            liste = index.get("layers");
        } catch (JsonParseException | IllegalStateException e) {
            // Parse failures are rethrown as IOException, so the caller handles one failure type
            // for the whole index.
            throw new IOException("layers.json: kein gültiges JSON: " + e.getMessage());
        }
        if (liste == null || !liste.isJsonArray())
            throw new IOException("layers.json: ohne Liste layers");

        var alt = new HashMap<String, Ebenen.Ebene>();
        stand.forEach(e -> alt.put(e.id(), e));
        var neu = new ArrayList<Ebenen.Ebene>();
        var versionen = new TreeMap<String, String>();
        int vorher = fehler.size();
        for (JsonElement x : liste.getAsJsonArray()) {
            // At most 64 layers are taken; further entries are ignored without an error message.
            if (neu.size() == 64) break;
            // A non-object entry becomes an empty object, so it fails the id check below and is
            // reported instead of throwing.
            JsonObject eintrag = x.isJsonObject() ? x.getAsJsonObject() : new JsonObject();
            if (eintrag.has("player")) continue; // Einträge mit "player" werden übersprungen
            String id = text(eintrag, "id");
            String version = text(eintrag, "version");
            // The id is split at its first colon, e.g. "mod:wege/nord" into "mod" and "wege/nord",
            // and both parts must pass EbenenPruefung.teil.
            int doppelpunkt = id == null ? -1 : id.indexOf(':');
            if (doppelpunkt < 0
                || !EbenenPruefung.teil(id.substring(0, doppelpunkt))
                || !EbenenPruefung.teil(id.substring(doppelpunkt + 1))
                || version == null) {
                fehler.add("layers.json: ein Eintrag ohne gültige id oder version: " + eintrag);
                continue;
            }

            Ebenen.Ebene e = version.equals(versionDort.get(id)) ? alt.get(id) : ebene(id, fehler);
            // Null means fetching or checking failed. The layer is dropped and its version is not
            // recorded, so the next run fetches it again.
            if (e != null) {
                neu.add(e);
                versionen.put(id, version);
            }
        }
        // Der Etag wird nur nach einem fehlerfreien Lauf gemerkt: ein späteres 304
        // übernimmt den Stand unverändert.
        etag = fehler.size() == vorher
            ? antwort.headers().firstValue("ETag").orElse(null)
            : null;
        // Replaced even after errors, so the next run compares against what was actually kept.
        versionDort = versionen;
        var neuVersionen = neu.stream().map(Ebenen.Ebene::version).toList();
        // Compares ids and computed versions in order, so a reordering alone also counts as a
        // change.
        boolean anders = !neuVersionen.equals(stand.stream().map(Ebenen.Ebene::version).toList())
            || !neu.stream().map(Ebenen.Ebene::id).toList()
                .equals(stand.stream().map(Ebenen.Ebene::id).toList());
        stand = List.copyOf(neu);
        return anders;
    }

    /** Eine Ebene holen und prüfen; Bilder bis 256 KiB je Bild. Die Bilder liegen nur
     * im Arbeitsspeicher. */
    private Ebenen.Ebene ebene(String id, List<String> fehler)
        throws InterruptedException {
        String modname = id.substring(0, id.indexOf(':'));
        // The path comes from the id, e.g. "mod:wege" gives "mod/wege.json" under layers.
        String stelle = modname + "/" + id.substring(modname.length() + 1) + ".json";
        try {
            byte[] roh = hole(tiles + "/layers/" + stelle, 4 * 1024 * 1024);
            if (roh == null) {
                fehler.add(stelle + ": fehlt");
                return null;
            }
            var json = Ebenen.lies(new String(roh, StandardCharsets.UTF_8));
            var gelesen = new HashMap<String, EbenenPruefung.Bild>();
            var e = EbenenPruefung.pruefe(id, json,
                pfad -> gelesen.computeIfAbsent(pfad, p -> bild(modname, p)));
            if (!e.fehler().isEmpty()) {
                // Only the first error is reported, plus a count, e.g. three errors give the first
                // one followed by "und 2 weitere Fehler".
                fehler.add(stelle + ": " + e.fehler().getFirst()
                    + (e.fehler().size() > 1 ? " und " + (e.fehler().size() - 1)
                        + " weitere Fehler" : ""));
                return null;
            }
            var bilder = new TreeMap<String, byte[]>();
            e.bilder().forEach(b -> bilder.put(b, gelesen.get(b).daten()));
            // The version is derived from the JSON, the images and this map's dimension.
            return new Ebenen.Ebene(id, json, bilder, Ebenen.version(json, bilder, dimension));
        } catch (IOException e) {
            fehler.add(stelle + ": nicht geholt: " + e.getMessage());
        } catch (JsonParseException | IllegalStateException e) {
            fehler.add(stelle + ": kein gültiges JSON: " + e.getMessage());
        }
        return null;
    }

    private EbenenPruefung.Bild bild(String modname, String pfad) {
        try {
            var b = hole(tiles + "/layers/" + modname + "/" + pfad, 256 * 1024);
            return b == null ? null : new EbenenPruefung.Bild(b, null);
        } catch (IOException e) {
            return new EbenenPruefung.Bild(null, e.getMessage());
        } catch (InterruptedException e) {
            // The lookup function cannot throw InterruptedException, so the interrupt flag is
            // restored and the image is reported as failed.
            Thread.currentThread().interrupt();
            return new EbenenPruefung.Bild(null, "abgebrochen");
        }
    }

    /** Ein Stück Bytes holen; 404 ist null. */
    private byte[] hole(String url, int max) throws IOException, InterruptedException {
        var antwort = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(FRIST).build(),
            HttpResponse.BodyHandlers.ofInputStream());
        try (var rumpf = antwort.body()) {
            if (antwort.statusCode() == 404) return null;
            if (antwort.statusCode() != 200) throw new IOException("HTTP " + antwort.statusCode());
            return lies(rumpf, max);
        }
    }

    private static byte[] lies(InputStream rumpf, int max) throws IOException {
        // Reading one byte past the limit detects oversize, e.g. with max 262144, 262145 bytes
        // arrive and the message says "grösser als 256 KiB".
        byte[] b = rumpf.readNBytes(max + 1);
        if (b.length > max) throw new IOException("grösser als " + (max >> 10) + " KiB");
        return b;
    }

    /**
     * Only JSON strings count. Numbers, objects or a missing field give null.
     */
    private static String text(JsonObject o, String feld) {
        JsonElement x = o.get(feld);
        return x != null && x.isJsonPrimitive() && x.getAsJsonPrimitive().isString()
            ? x.getAsString() : null;
    }
}
