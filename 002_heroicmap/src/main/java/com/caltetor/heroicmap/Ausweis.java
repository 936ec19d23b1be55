/*
 * Keeps, per world directory, an address line (netz, server, hash) and visit statistics for each
 * key: first and last visit, distinct calendar days, observed ages, a uid and a fallback counter.
 * Each change method returns a new Ausweis built through mitWelt, which copies the map and
 * replaces one entry, so callers must keep the returned value. Only besucht creates entries, so
 * alter, neueGeneration and uid return the record unchanged for a key never visited. lies reads
 * back what schreibe writes, which goes to a temporary file first and is then moved over the
 * target.
 */
package com.caltetor.heroicmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Persistenter Welt-Ausweis. Liegt als {@code ausweis.json} im
 * Weltverzeichnis und haelt:
 * <p>
 * <ul>
 *   <li>{@link #netz}/{@link #server}/{@link #hash} - Adresszeile</li>
 *   <li>je Welt: wann gesehen, wie alt sie beim ersten/letzten Besuch war,
 *       die {@code uid} &amp; der Rueckfall-Zaehler.</li>
 * </ul>
 * <p>
 * Geschrieben wird atomar (tmp + move).
 */
record Ausweis(String netz, String server, String hash, Map<String, Welt> welten) {

    /**
     * Also the base name of the temporary file that schreibe writes before the move.
     */
    static final String DATEI = "ausweis.json";
    /**
     * Written under "version" by schreibe; lies does not read it.
     */
    private static final int VERSION = 1;

    /**
     * Beobachtungen zu genau einer Welt.
     */
    record Welt(Instant erste, Instant zuletzt, int tage,
                long alterErstes, long alterMax, long alterZuletzt,
                String uid, int rueckfaelle) {

        /** Ohne Rueckfall-Zaehler (0). */
        Welt(Instant erste, Instant zuletzt, int tage,
             long alterErstes, long alterMax, long alterZuletzt, String uid) {
            this(erste, zuletzt, tage, alterErstes, alterMax, alterZuletzt, uid, 0);
        }
    }

    /**
     * Copying into a TreeMap sorts the keys and detaches the record from the caller's map. The
     * read-only wrapper means every change has to go through mitWelt.
     */
    Ausweis {
        // Festes Iterationsbild -> reproduzierbare Datei (TreeMap)
        welten = Collections.unmodifiableMap(new TreeMap<>(welten));
    }

    static Ausweis neu(String hash) {
        return new Ausweis("", "", hash, Map.of());
    }

    Ausweis mit(String netz, String server) {
        return new Ausweis(netz, server, hash, welten);
    }

    /**
     * Ein Besuch: {@code tage} zaehlt Kalendertage - ein Besuch am selben
     * Tag zaehlt nur einmal. Eine neue Welt beginnt mit unbekanntem Alter (-1).
     */
    Ausweis besucht(String schluessel, Instant jetzt, ZoneId zone) {
        // tage grows only when the local date in zone differs. For example, visits at 09:00 and
        // 18:00 on one day add 0, while 23:50 followed by 00:10 adds 1. The same instants can give
        // a different count in another zone.
        Welt alt = welten.get(schluessel);
        // The ages -1 mark an unknown age, which alter relies on to recognise the first age it is
        // given.
        Welt neu = alt == null
                ? new Welt(jetzt, jetzt, 1, -1, -1, -1, null)
                : new Welt(alt.erste(),
                        jetzt,
                        alt.tage() + (tag(alt.zuletzt(), zone)
                                .equals(tag(jetzt, zone)) ? 0 : 1),
                        alt.alterErstes(), alt.alterMax(), alt.alterZuletzt(),
                        alt.uid(), alt.rueckfaelle());
        return mitWelt(schluessel, neu);
    }

    /** Alter eintragen: erstes Alter bleibt, Maximum wird nachgefuehrt. */
    Ausweis alter(String schluessel, long alter) {
        Welt w = welten.get(schluessel);
        if (w == null) return this; // unbekannte Welt
        // Example: on a fresh entry, alter 40 gives erstes 40, max 40 and zuletzt 40. A later
        // alter 25 keeps erstes 40 and max 40 and sets zuletzt to 25.
        return mitWelt(schluessel, new Welt(
                w.erste(), w.zuletzt(), w.tage(),
                w.alterErstes() < 0 ? alter : w.alterErstes(),
                Math.max(w.alterMax(), alter), alter, w.uid(), w.rueckfaelle()));
    }

    /**
     * Neue Welt-Generation: alle Alter beginnen wieder bei {@code alter},
     * die uid wird ersetzt und der Rueckfall-Zaehler steigt um eins.
     * Unbekannte Welten bleiben unveraendert.
     */
    Ausweis neueGeneration(String schluessel, long alter, String uid) {
        Welt w = welten.get(schluessel);
        if (w == null) return this;
        // All three ages are reset to the new value even if it is below the old maximum. The visit
        // fields erste, zuletzt and tage carry over.
        return mitWelt(schluessel, new Welt(
                w.erste(), w.zuletzt(), w.tage(), alter, alter, alter,
                uid, w.rueckfaelle() + 1));
    }

    /** uid setzen; {@code null} loescht sie. */
    Ausweis uid(String schluessel, String uid) {
        Welt w = welten.get(schluessel);
        if (w == null) return this;
        return mitWelt(schluessel, new Welt(
                w.erste(), w.zuletzt(), w.tage(),
                w.alterErstes(), w.alterMax(), w.alterZuletzt(), uid, w.rueckfaelle()));
    }

    private Ausweis mitWelt(String schluessel, Welt w) {
        // The copy is needed because welten is unmodifiable; the new Ausweis wraps it again
        // through the compact constructor.
        Map<String, Welt> neu = new TreeMap<>(welten);
        neu.put(schluessel, w);
        return new Ausweis(netz, server, hash, neu);
    }

    private static LocalDate tag(Instant t, ZoneId zone) {
        return t.atZone(zone).toLocalDate();
    }

    // ------------------------------------------------------------------
    // JSON
    // ------------------------------------------------------------------

    /** {@code null}, wenn keine (lesbare) Datei da ist. */
    static Ausweis lies(Path welt) {
        Path datei = welt.resolve(DATEI);
        // A missing file gives the same null as a damaged one, so callers cannot tell the two
        // apart.
        if (!Files.isRegularFile(datei)) return null;
        try {
            JsonObject j = JsonParser.parseString(
                    Files.readString(datei, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Welt> welten = new TreeMap<>();
            // If welten, netz, server, hash or any required entry field is absent, get returns
            // null and the following call throws. The catch below turns that into null.
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("welten").entrySet()) {
                JsonObject w = e.getValue().getAsJsonObject();
                welten.put(e.getKey(), new Welt(
                        Instant.parse(w.get("erste").getAsString()),
                        Instant.parse(w.get("zuletzt").getAsString()),
                        w.get("tage").getAsInt(),
                        w.get("alter_erstes").getAsLong(),
                        w.get("alter_max").getAsLong(),
                        w.get("alter_zuletzt").getAsLong(),
                        w.has("uid") ? w.get("uid").getAsString() : null,
                        w.has("rueckfaelle") ? w.get("rueckfaelle").getAsInt() : 0));
            }
            return new Ausweis(j.get("netz").getAsString(), j.get("server").getAsString(),
                    j.get("hash").getAsString(), welten);
        } catch (IOException | RuntimeException ignoriert) {
            // beschaedigt -> null
            return null;
        }
    }

    void schreibe(Path welt) throws IOException {
        JsonObject j = new JsonObject();
        j.addProperty("version", VERSION);
        j.addProperty("netz", netz);
        j.addProperty("server", server);
        j.addProperty("hash", hash);
        JsonObject ws = new JsonObject();
        // Iteration follows the sorted TreeMap keys, so identical content produces an identical
        // file.
        welten.forEach((schluessel, w) -> {
            JsonObject o = new JsonObject();
            o.addProperty("erste", w.erste().toString());
            o.addProperty("zuletzt", w.zuletzt().toString());
            o.addProperty("tage", w.tage());
            o.addProperty("alter_erstes", w.alterErstes());
            o.addProperty("alter_max", w.alterMax());
            o.addProperty("alter_zuletzt", w.alterZuletzt());
            if (w.uid() != null) o.addProperty("uid", w.uid());
            if (w.rueckfaelle() > 0) o.addProperty("rueckfaelle", w.rueckfaelle());
            ws.add(schluessel, o);
        });
        j.add("welten", ws);

        Path datei = welt.resolve(DATEI);
        // The temporary file lies in the same directory, so the move stays within one file system.
        // There ATOMIC_MOVE lets the target be replaced in one step, and a reader sees either the
        // old file or the complete new one.
        Path tmp = welt.resolve(DATEI + ".tmp");
        Files.writeString(tmp, j.toString(), StandardCharsets.UTF_8);
        Files.move(tmp, datei, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
