/*
 * Turns player skin textures from one host into 8 × 8 head PNGs stored in the koepfe folder under
 * wurzel, each named by the value Ebenen.sha256 gives for the PNG bytes. betreten fetches at once
 * for a joining player and records that player's head name. ausTextur answers from the cache or
 * queues a texture hash, and holeEinen later fetches one queued hash at a time and reports it
 * through the beiNeuemKopf callback. A failed queued fetch parks its hash for an hour, while HTTP
 * 429 or 5xx pauses queued fetching for a minute. raeumeAuf deletes head files that are not named,
 * not online, and either too old or past the newest 4096 kept.
 */
package com.caltetor.heroicmap;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Koepfe {

    static final String ORDNER = "koepfe";

    static final Duration ALTER = Duration.ofDays(30);

    static final int HOECHSTENS = 4096;

    /**
     * 64 KiB, the largest body hole accepts.
     */
    static final int SKIN_BYTES = 64 * 1024;

    /**
     * Alpha at or above this counts as opaque in deckend.
     */
    private static final int DECKEND = 128;

    /**
     * Used as both the connect timeout and the request timeout.
     */
    private static final Duration FRIST = Duration.ofSeconds(10);

    /**
     * raeumeAuf sees only files with exactly this name shape, so substring(0, 64) there is always
     * in range.
     */
    private static final Pattern DATEI = Pattern.compile("[0-9a-f]{64}\\.png");

    /**
     * Path of an accepted skin URL: /texture/ followed by 1 to 64 lowercase hex digits.
     */
    private static final Pattern TEXTUR = Pattern.compile("/texture/[0-9a-f]{1,64}");

    static final Pattern HASH = Pattern.compile("[0-9a-f]{1,64}");

    /**
     * Cap on the queue that ausTextur fills.
     */
    static final int WARTEND = 16_384;

    static final Duration FEHLER_PAUSE = Duration.ofHours(1);

    static final Duration RUHE = Duration.ofSeconds(60);

    private final Path ordner;

    private final URI basis;

    private final Logger log;

    private final EbenenSchreiber schreiber;

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(FRIST)
            .followRedirects(HttpClient.Redirect.NEVER).build();

    /**
     * Maps a texture URI string to a head file name; entries are dropped when the file is gone or
     * has been deleted.
     */
    private final Map<String, String> jeSkin = new ConcurrentHashMap<>();

    /**
     * Maps a player to the head name of their current skin; raeumeAuf keeps these files.
     */
    private final Map<UUID, String> jeSpieler = new ConcurrentHashMap<>();

    /**
     * Queued texture hashes, without duplicates and taken oldest first; guarded by its own
     * monitor.
     */
    private final Set<String> wartend = new LinkedHashSet<>();

    /**
     * Maps a hash to the instant before which ausTextur will not queue it again; cleared on
     * success.
     */
    private final Map<String, Instant> fehlerBis = new ConcurrentHashMap<>();

    /**
     * Hashes already logged, so each failing hash is warned about once.
     */
    private final Set<String> gemeldet = ConcurrentHashMap.newKeySet();

    /**
     * Instant.MIN means there is no pause at start.
     */
    private volatile Instant ruheBis = Instant.MIN;

    /**
     * True while holeEinen fetches, so concurrent calls return at once.
     */
    private final AtomicBoolean holt = new AtomicBoolean();

    /**
     * Receives the hash of each head that holeEinen fetches; does nothing until set.
     */
    private volatile Consumer<String> neu = t -> {};

    Koepfe(final Path wurzel, final URI basis, final Logger log) {
        ordner = wurzel.resolve(ORDNER);
        this.basis = basis;
        this.log = log;
        schreiber = new EbenenSchreiber(wurzel, "");
    }

    String von(final UUID spieler) {
        return jeSpieler.get(spieler);
    }

    void beiNeuemKopf(final Consumer<String> was) {
        neu = was;
    }

    /**
     * Returns the head name only when a mapping exists and its file is still a regular file.
     * Otherwise returns null, after dropping any stale mapping and queueing the hash unless its
     * failure pause is running. A full queue drops the request, and a later call can repeat it.
     */
    String ausTextur(final String hash, final Instant jetzt) {
        if (!HASH.matcher(hash).matches()) return null;
        final var adresse = textur(hash).toString();
        final var name = jeSkin.get(adresse);
        if (name != null && Files.isRegularFile(ordner.resolve(name + ".png"), NOFOLLOW_LINKS))
            return name;
        if (name != null) jeSkin.remove(adresse);
        final var bis = fehlerBis.get(hash);
        if (bis == null || !jetzt.isBefore(bis)) synchronized (wartend) {
            if (wartend.size() < WARTEND) wartend.add(hash);
        }
        return null;
    }

    void holeEinen(final Instant jetzt) {
        // compareAndSet lets only one caller through; the early return inside the lock must reset
        // holt itself because it lies outside the try.
        if (jetzt.isBefore(ruheBis) || !holt.compareAndSet(false, true)) return;
        final String hash;
        synchronized (wartend) {
            final var i = wartend.iterator();
            if (!i.hasNext()) {
                holt.set(false);
                return;
            }
            hash = i.next();
            i.remove();
        }
        // Ruhe extends IOException, so Java requires its catch ahead of the IOException one; that
        // is what routes 429 and 5xx to the pause-and-requeue path.
        try {
            final var ziel = textur(hash);
            final var kopf = kopf(hole(ziel));
            if (kopf == null) {
                scheitert(hash, jetzt, "der Skin ist kein Bild 64 × 64 oder 64 × 32");
                return;
            }
            final var name = Ebenen.sha256(kopf);
            schreiber.schreibe(ordner.resolve(name + ".png"), kopf);
            jeSkin.put(ziel.toString(), name);
            fehlerBis.remove(hash);
            neu.accept(hash);
        } catch (final Ruhe r) {
            // Der Server drosselt oder ist gestört: eine Weile nichts holen, den Hash später nochmal
            ruheBis = jetzt.plus(RUHE);
            nochmal(hash);
        } catch (final IOException e) {
            scheitert(hash, jetzt, e.getMessage());
        } catch (final InterruptedException e) {
            // Requeued because the hash was taken off the queue before the fetch.
            nochmal(hash);
            Thread.currentThread().interrupt();
        } finally {
            holt.set(false);
        }
    }

    /**
     * The error pause runs for an hour from jetzt; gemeldet is never cleared, so a hash that keeps
     * failing is logged only the first time.
     */
    private void scheitert(final String hash, final Instant jetzt, final String grund) {
        fehlerBis.put(hash, jetzt.plus(FEHLER_PAUSE));
        if (gemeldet.add(hash))
            log.warning("Kopf der Textur " + hash + " für eine Ebene nicht geholt: " + grund);
    }

    private void nochmal(final String hash) {
        synchronized (wartend) {
            wartend.add(hash);
        }
    }

    /**
     * Collects every string head value of the objects in each layer's JSON; non-object entries and
     * non-string heads are skipped.
     */
    static Set<String> genannt(final List<Ebenen.Ebene> ebenen) {
        final var k = new HashSet<String>();
        for (final var e : ebenen)
            if (e.json().get("objects") instanceof final JsonArray objekte)
                for (final var o : objekte)
                    if (o instanceof final JsonObject j && j.get("head") instanceof final JsonPrimitive h
                            && h.isString()) k.add(h.getAsString());
        return k;
    }

    /**
     * Fetches synchronously on the calling thread when the texture is not cached. Every outcome
     * that yields no head removes the player's entry, except interruption, which leaves the entry
     * as it was.
     */
    void betreten(final UUID spieler, final URL skin) {
        final var ziel = ziel(skin, basis);
        if (ziel == null) {
            jeSpieler.remove(spieler);
            return;
        }
        try {
            var name = jeSkin.get(ziel.toString());
            if (name == null) {
                final var kopf = kopf(hole(ziel));
                if (kopf == null) {
                    log.warning(
                            "Kopf von " + spieler + ": der Skin ist kein Bild 64 × 64 oder 64 × 32");
                    jeSpieler.remove(spieler);
                    return;
                }
                name = Ebenen.sha256(kopf);
                schreiber.schreibe(ordner.resolve(name + ".png"), kopf);
                jeSkin.put(ziel.toString(), name);
            }
            final var datei = ordner.resolve(name + ".png");
            // The mapped file may have been deleted since, for example by raeumeAuf; the stale
            // mapping is dropped instead of fetching again.
            if (!Files.isRegularFile(datei, NOFOLLOW_LINKS)) {
                jeSkin.remove(ziel.toString());
                jeSpieler.remove(spieler);
                return;
            }
            // Touching the file makes it count as recent in the 30-day check of raeumeAuf.
            Files.setLastModifiedTime(datei, FileTime.from(Instant.now()));
            jeSpieler.put(spieler, name);
        } catch (final IOException e) {
            log.warning("Kopf von " + spieler + " nicht geholt: " + e.getMessage());
            jeSpieler.remove(spieler);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void verlassen(final UUID spieler) {
        jeSpieler.remove(spieler);
    }

    /**
     * Returns the number of files deleted, or 0 when the folder does not exist. Names in genannt
     * are always kept and not counted; online heads are kept and counted. Any other file stays
     * only if modified within ALTER and fewer than 4096 files have been kept so far. With 5000
     * recent, unnamed, offline files, the newest 4096 stay and 904 go.
     */
    int raeumeAuf(final Instant jetzt, final Set<String> genannt) throws IOException {
        if (!Files.isDirectory(ordner, NOFOLLOW_LINKS)) return 0;
        final var online = new HashSet<>(jeSpieler.values());
        record Kopf(Path datei, FileTime zeit) {}
        final var alle = new ArrayList<Kopf>();
        try (var l = Files.list(ordner)) {
            for (final var p : (Iterable<Path>) l::iterator)
                if (DATEI.matcher(p.getFileName().toString()).matches()
                        && Files.isRegularFile(p, NOFOLLOW_LINKS))
                    alle.add(new Kopf(p, Files.getLastModifiedTime(p, NOFOLLOW_LINKS)));
        }
        // Neueste zuerst, damit bei zu vielen Köpfen die ältesten gehen
        alle.sort(Comparator.comparing(Kopf::zeit).reversed());
        var bleiben = 0;
        var weg = 0;
        final var grenze = FileTime.from(jetzt.minus(ALTER));
        for (final var k : alle) {
            final var name = k.datei().getFileName().toString().substring(0, 64);
            if (genannt.contains(name)) continue;
            if (online.contains(name)
                    || (k.zeit().compareTo(grenze) >= 0 && bleiben < HOECHSTENS)) {
                bleiben++;
                continue;
            }
            Files.deleteIfExists(k.datei());
            schreiber.vergiss(k.datei());
            // Removes every texture mapping to the deleted name, so ausTextur and betreten no
            // longer return it.
            jeSkin.values().removeIf(name::equals);
            weg++;
        }
        return weg;
    }

    /**
     * Accepts only a URL on the host of basis, compared ignoring case, with no query, no user info
     * and a /texture/ hash path. The result takes its scheme, host and port from basis and drops
     * any fragment, so the skin's own scheme and port are never used.
     */
    static URI ziel(final URL skin, final URI basis) {
        if (skin == null || !basis.getHost().equalsIgnoreCase(skin.getHost())) return null;
        if (skin.getQuery() != null || skin.getUserInfo() != null
                || !TEXTUR.matcher(skin.getPath()).matches()) return null;
        try {
            return adresse(basis, skin.getPath());
        } catch (final URISyntaxException e) {
            return null;
        }
    }

    /**
     * Callers pass hashes already checked against HASH in ausTextur.
     */
    private URI textur(final String hash) {
        try {
            return adresse(basis, "/texture/" + hash);
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static URI adresse(final URI basis, final String pfad) throws URISyntaxException {
        return new URI(basis.getScheme(), null, basis.getHost(), basis.getPort(), pfad, null, null);
    }

    /**
     * Marks responses that should pause all queued fetching rather than fail one hash.
     */
    private static final class Ruhe extends IOException {

        private static final long serialVersionUID = 1L;

        Ruhe(final String grund) {
            super(grund);
        }
    }

    /**
     * The client never follows redirects. Reading at most SKIN_BYTES + 1 bytes tells an oversized
     * body apart from one of exactly 64 KiB without reading all of it; the body stream is closed
     * on every path.
     */
    private byte[] hole(final URI ziel) throws IOException, InterruptedException {
        final var antwort = http.send(
                HttpRequest.newBuilder(ziel).timeout(FRIST).build(), HttpResponse.BodyHandlers.ofInputStream());
        try (var rumpf = antwort.body()) {
            if (antwort.statusCode() == 429 || antwort.statusCode() >= 500) throw new Ruhe("HTTP " + antwort.statusCode());
            if (antwort.statusCode() != 200) throw new IOException("HTTP " + antwort.statusCode());
            final var b = rumpf.readNBytes(SKIN_BYTES + 1);
            if (b.length > SKIN_BYTES)
                throw new IOException("Skin grösser als " + (SKIN_BYTES / 1024) + " KiB");
            return b;
        }
    }

    /**
     * Returns null for data no ImageIO reader knows, or for any size other than 64 × 64 or 64 ×
     * 32; the size comes from the header before decoding. The face is the 8 × 8 area at (8, 8),
     * forced opaque, with the hat area at (40, 8) blended over it when hut holds.
     */
    static byte[] kopf(final byte[] skin) throws IOException {
        final BufferedImage bild;
        try (var ein = ImageIO.createImageInputStream(new ByteArrayInputStream(skin))) {
            final var leser = ein == null ? null : ImageIO.getImageReaders(ein);
            if (leser == null || !leser.hasNext()) return null;
            final var r = leser.next();
            try {
                r.setInput(ein, true, true);
                final var b = r.getWidth(0);
                final var h = r.getHeight(0);
                if (b != 64 || (h != 64 && h != 32)) return null;
                bild = r.read(0);
            } finally {
                r.dispose();
            }
        }
        // Alte Skins 64 × 32 mit deckender Hutfläche haben keinen echten Hut
        final var hut = bild.getHeight() == 64 || !deckend(bild, 32, 0, 64, 32);
        final var kopf = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (var y = 0; y < 8; y++)
            for (var x = 0; x < 8; x++) {
                var g = bild.getRGB(8 + x, 8 + y) | 0xFF00_0000;
                if (hut) g = ueber(bild.getRGB(40 + x, 8 + y), g);
                kopf.setRGB(x, y, g);
            }
        final var aus = new ByteArrayOutputStream();
        ImageIO.write(kopf, "png", aus);
        return aus.toByteArray();
    }

    /**
     * True only if every pixel in the half-open box has alpha of at least 128; an empty box gives
     * true.
     */
    private static boolean deckend(final BufferedImage bild, final int x0, final int y0, final int x1,
            final int y1) {
        for (var x = x0; x < x1; x++)
            for (var y = y0; y < y1; y++)
                if (bild.getRGB(x, y) >>> 24 < DECKEND) return false;
        return true;
    }

    /**
     * Source-over blend using the top pixel's alpha; the result is always opaque.
     */
    private static int ueber(final int oben, final int unten) {
        final var a = oben >>> 24;
        final var r = mische((oben >> 16) & 0xFF, (unten >> 16) & 0xFF, a);
        final var g = mische((oben >> 8) & 0xFF, (unten >> 8) & 0xFF, a);
        final var b = mische(oben & 0xFF, unten & 0xFF, a);
        return 0xFF00_0000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Rounded integer mix: with oben 255, unten 0 and a 128, (32640 + 127) / 255 gives 128. With a
     * at 0 it returns unten, and with a at 255 it returns oben, both exactly.
     */
    private static int mische(final int oben, final int unten, final int a) {
        return (oben * a + unten * (255 - a) + 127) / 255;
    }
}
