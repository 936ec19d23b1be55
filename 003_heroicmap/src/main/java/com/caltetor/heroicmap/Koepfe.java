package com.caltetor.heroicmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Die Kopf-Bilder unter koepfe/<sha256>.png: pro Spieler ein 8 x 8 Pixel großer Kopf
 * aus seinem Skin. Geholt wird nur vom Host der Basisadresse.
 *
 * Aufräumen: Bilder, die kein angemeldeter Spieler trägt, werden nach 30 Tagen ohne
 * Nutzung gelöscht, und über 4096 Bilder hinaus die ältesten. */
final class Koepfe {
    static final String ORDNER = "koepfe";
    static final Duration ALTER = Duration.ofDays(30);
    static final int HOECHSTENS = 4096;

    static final int SKIN_BYTES = 64 * 1024;

    private static final Duration FRIST = Duration.ofSeconds(10);
    /** Nur eigene Dateien; andere Dateien im Ordner bleiben unberührt. */
    private static final Pattern DATEI = Pattern.compile("[0-9a-f]{64}\\.png");
    private static final Pattern TEXTUR = Pattern.compile("/texture/[0-9a-f]{1,64}");

    private final Path ordner;
    private final URI basis;
    private final Logger log;
    private final EbenenSchreiber schreiber;
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(FRIST)
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();

    /** Skin-Adresse -> Dateiname; gleiche Skins teilen sich eine Datei. */
    private final Map<String, String> jeSkin = new ConcurrentHashMap<>();
    /** Spieler -> Dateiname des Kopfes. */
    private final Map<UUID, String> jeSpieler = new ConcurrentHashMap<>();

    Koepfe(Path wurzel, URI basis, Logger log) {
        this.ordner = wurzel.resolve(ORDNER);
        this.basis = basis;
        this.log = log;
        this.schreiber = new EbenenSchreiber(wurzel, "");
    }

    /** Der Dateiname des Spielerkopfs ohne Endung, oder null. */
    String von(UUID spieler) {
        return jeSpieler.get(spieler);
    }

    /** Holt den Kopf eines Spielers; bei einem Fehler bleibt der Spieler ohne Kopf. */
    void betreten(UUID spieler, URL skin) {
        URI ziel = ziel(skin, basis);
        if (ziel == null) {
            jeSpieler.remove(spieler);
            return;
        }
        try {
            String name = jeSkin.get(ziel.toString());
            if (name == null) {
                byte[] kopf = kopf(hole(ziel));
                if (kopf == null) {
                    log.warning("Kopf von " + spieler
                        + ": der Skin ist kein Bild 64 × 64 oder 64 × 32");
                    jeSpieler.remove(spieler);
                    return;
                }
                name = Ebenen.sha256(kopf);
                // Erst schreiben, dann merken: ein gemerkter Name steht für eine
                // vorhandene Datei.
                schreiber.schreibe(ordner.resolve(name + ".png"), kopf);
                jeSkin.put(ziel.toString(), name);
            }

            // Die Datei kann unterdessen beim Aufräumen gelöscht worden sein.
            Path datei = ordner.resolve(name + ".png");
            if (!Files.isRegularFile(datei, LinkOption.NOFOLLOW_LINKS)) {
                jeSkin.remove(ziel.toString());
                jeSpieler.remove(spieler);
                return;
            }
            // Die Änderungszeit gilt beim Aufräumen als letzte Nutzung.
            Files.setLastModifiedTime(datei, FileTime.from(Instant.now()));
            jeSpieler.put(spieler, name);
        } catch (IOException e) {
            log.warning("Kopf von " + spieler + " nicht geholt: " + e.getMessage());
            jeSpieler.remove(spieler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void verlassen(UUID spieler) {
        jeSpieler.remove(spieler);
    }

    /** Löscht Bilder, die kein angemeldeter Spieler trägt und die älter als 30 Tage sind
     * oder über die Grenze von 4096 hinausgehen. Liefert die Zahl gelöschter Bilder. */
    int raeumeAuf(Instant jetzt) throws IOException {
        if (!Files.isDirectory(ordner, LinkOption.NOFOLLOW_LINKS)) return 0;
        record Kopf(Path datei, FileTime zeit) {}
        var online = new HashSet<>(jeSpieler.values());
        var alle = new ArrayList<Kopf>();
        try (var l = Files.list(ordner)) {
            for (Path p : (Iterable<Path>) l::iterator) {
                if (!DATEI.matcher(p.getFileName().toString()).matches()) continue;
                if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) continue;
                alle.add(new Kopf(p, Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS)));
            }
        }
        alle.sort(Comparator.comparing(Kopf::zeit).reversed());

        // Die jüngsten bleiben, bis zur Grenze. Ein Bild, das ein angemeldeter Spieler
        // trägt, bleibt unabhängig von Alter und Grenze.
        int bleiben = 0;
        int weg = 0;
        var grenze = FileTime.from(jetzt.minus(ALTER));
        for (var k : alle) {
            String name = k.datei().getFileName().toString();
            boolean traegt = online.contains(name.substring(0, 64));
            if (traegt || (k.zeit().compareTo(grenze) >= 0 && bleiben < HOECHSTENS)) {
                bleiben++;
                continue;
            }
            Files.deleteIfExists(k.datei());
            schreiber.vergiss(k.datei());
            jeSkin.values().remove(name.substring(0, 64));
            weg++;
        }

        return weg;
    }

    /** Die Adresse, von der dieser Skin zu holen ist, oder null: nur Texturpfade auf dem
     * Host der Basisadresse, ohne Query und Benutzerangaben. */
    static URI ziel(URL skin, URI basis) {
        if (skin == null || !basis.getHost().equalsIgnoreCase(skin.getHost())) return null;
        if (skin.getQuery() != null || skin.getUserInfo() != null
            || !TEXTUR.matcher(skin.getPath()).matches()) return null;
        try {
            return new URI(basis.getScheme(), null, basis.getHost(), basis.getPort(),
                skin.getPath(), null, null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** Die Rohdatei des Skins; eine Antwort über 64 KiB gilt als Fehler. */
    private byte[] hole(URI ziel) throws IOException, InterruptedException {
        var antwort = http.send(HttpRequest.newBuilder(ziel).timeout(FRIST).build(),
            HttpResponse.BodyHandlers.ofInputStream());
        try (var rumpf = antwort.body()) {
            if (antwort.statusCode() != 200) throw new IOException("HTTP " + antwort.statusCode());
            byte[] b = rumpf.readNBytes(SKIN_BYTES + 1);
            if (b.length > SKIN_BYTES) throw new IOException("Skin grösser als 64 KiB");
            return b;
        }
    }

    /** Der Kopf als PNG 8 x 8 Pixel. Prüft zuerst die Maße, die das Bildformat angibt
     * (64 x 64 oder 64 x 32), bevor das Bild dekodiert wird. null heißt: kein Bild mit
     * diesen Maßen. */
    static byte[] kopf(byte[] skin) throws IOException {
        BufferedImage bild;
        try (var ein = ImageIO.createImageInputStream(new ByteArrayInputStream(skin))) {
            var leser = ein == null ? null : ImageIO.getImageReaders(ein);
            if (leser == null || !leser.hasNext()) return null;
            ImageReader r = leser.next();
            try {
                r.setInput(ein, true, true);
                int b = r.getWidth(0);
                int h = r.getHeight(0);
                if (b != 64 || (h != 64 && h != 32)) return null;
                bild = r.read(0);
            } finally {
                r.dispose();
            }
        }

        // Die Hutschicht wird über den Kopf gelegt; beim alten Format 64 x 32 nur, wenn
        // ihr Bereich nicht ganz deckend ist.
        boolean hut = bild.getHeight() == 64 || !deckend(bild, 32, 0, 64, 32);
        var kopf = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++) {
                int g = bild.getRGB(8 + x, 8 + y) | 0xff000000; // Grundschicht, voll deckend
                kopf.setRGB(x, y, hut ? ueber(bild.getRGB(40 + x, 8 + y), g) : g);
            }

        var aus = new ByteArrayOutputStream();
        ImageIO.write(kopf, "png", aus);
        return aus.toByteArray();
    }

    /** Haben alle Pixel im Bereich eine Deckkraft von wenigstens 128? */
    private static boolean deckend(BufferedImage bild, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((bild.getRGB(x, y) >>> 24) < 128) return false;
        return true;
    }

    private static int ueber(int oben, int unten) {
        int a = oben >>> 24;
        int r = mische(oben >> 16 & 0xff, unten >> 16 & 0xff, a);
        int g = mische(oben >> 8 & 0xff, unten >> 8 & 0xff, a);
        int b = mische(oben & 0xff, unten & 0xff, a);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static int mische(int oben, int unten, int a) {
        return (oben * a + unten * (255 - a) + 127) / 255;
    }
}
