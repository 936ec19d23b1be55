package com.caltetor.heroicmap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.configuration.file.YamlConfiguration;

/// Nexos fertiges Pack für die Karte.
///
/// Nexos Klassen werden nicht gebraucht. Seine eigene `settings.yml` sagt, ob ein Pack erzeugt
/// wird und wohin das fertige `pack.zip` geschrieben wird. Die ZIP gilt als fremde Eingabe.
///
/// Jeder Eintrag unter `assets/` wird in ein frisches Verzeichnis geschrieben; das Verzeichnis
/// heißt nach einem Präfix des SHA-256 über Namen und Inhalte der Einträge.
///
/// Geht etwas schief, bleibt die Karte ohne das Pack oder beim zuletzt ausgepackten. Ob eine neuere
/// Fassung da ist, wird an Größe und Änderungszeit der ZIP erkannt.
final class Nexo {

    static final FileTime ZEIT = FileTime.from(Instant.parse("1980-01-01T00:00:00Z"));
    /// Höchstzahl der Einträge unter `assets/`.
    static final int EINTRAEGE = 100_000;
    /// Höchstzahl der insgesamt ausgepackten Bytes.
    static final long BYTES = 2L * 1024 * 1024 * 1024;
    private static final int NAME = 16;

    private final Path server;
    private final Path ziel;
    private final Logger log;
    private final Set<String> gemeldet = new HashSet<>();

    private Kennung letzte;
    private Path ordner;
    /// Ein Pack, das sich nicht auspacken ließ, wird nicht erneut versucht, bis da etwas anderes
    /// liegt.
    private Kennung fehlgeschlagen;
    /// Wie oft ausgepackt wurde.
    int versuche;

    private record Kennung(Path zip, long groesse, FileTime zeit) {}

    /// @param server das Serververzeichnis, in dem `plugins/Nexo` liegt
    /// @param ziel   der Ort der ausgepackten Packs
    Nexo(Path server, Path ziel, Logger log) {
        this.server = server;
        this.ziel = ziel;
        this.log = log;
    }

    /// Das entpackte Pack zur aktuellen `pack.zip`, oder `null`, wenn der Renderer auskommen muss.
    ///
    /// Fehler werden nur gemeldet, nie weitergeworfen. Die Warnung kommt genau ein Mal je Text,
    /// bis wieder ein Pack erfolgreich ausgepackt wurde.
    synchronized Path bereite() {
        Path einstellungen = server.resolve("plugins/Nexo/settings.yml");
        if (!Files.isRegularFile(einstellungen)) {
            return ohne("renderer.nexo: kein Nexo auf diesem Server, " + einstellungen + " fehlt;"
                    + " die Karte bleibt ohne sein Pack");
        }
        YamlConfiguration c = YamlConfiguration.loadConfiguration(einstellungen.toFile());
        if (!c.getBoolean("Pack.generation.generate_pack", false)) {
            return ohne("renderer.nexo: Nexo erzeugt kein Pack (Pack.generation.generate_pack in " + einstellungen
                    + "); die Karte bleibt ohne sein Pack");
        }
        Path zip = server.resolve(c.getString("Pack.generation.output_path",
                "plugins/Nexo/pack/pack.zip"));

        Kennung k;
        try {
            k = new Kennung(zip, Files.size(zip), Files.getLastModifiedTime(zip));
        } catch (IOException e) {
            // fehlt die ZIP oder wird sie gerade geschrieben, bleibt das zuletzt ausgepackte Pack
            return letzterOder("renderer.nexo: " + zip + " fehlt oder wird gerade geschrieben"
                    + " (" + e.getMessage() + ")");
        }
        if (k.equals(letzte) && ordner != null && Files.isDirectory(ordner)) {
            return ordner;
        }
        if (k.equals(fehlgeschlagen)) {
            return letzterOder(null);
        }

        try {
            versuche++;
            ordner = packeAus(zip, ziel);
            letzte = k;
            fehlgeschlagen = null;
            gemeldet.clear();
            log.info("renderer.nexo: das Pack " + zip + " liegt ausgepackt in " + ordner);
            return ordner;
        } catch (IOException e) {
            fehlgeschlagen = k;
            return letzterOder("renderer.nexo: " + zip + " lässt sich nicht lesen (" + e.getMessage()
                    + "); ein Zip von PackSquash kann das sein");
        }
    }

    /// Das zuletzt ausgepackte Pack, solange sein Verzeichnis noch da ist, sonst `null`; ein
    /// gegebener Text wird mit dem passenden Hinweis gemeldet.
    private Path letzterOder(String text) {
        boolean heil = ordner != null && Files.isDirectory(ordner);
        if (text != null) {
            ohne(text + (heil ? ". Die Karte nimmt weiter das letzte Pack aus " + ordner
                                : ". Die Karte bleibt ohne sein Pack"));
        }
        return heil ? ordner : null;
    }

    private Path ohne(String text) {
        if (gemeldet.add(text)) {
            log.warning(text);
        }
        return null;
    }

    /// Packt die ZIP aus, mit den Grenzen [#EINTRAEGE] und [#BYTES].
    static Path packeAus(Path zip, Path ziel) throws IOException {
        return packeAus(zip, ziel, EINTRAEGE, BYTES);
    }

    static Path packeAus(Path zip, Path ziel, int eintraegeHoechstens, long bytesHoechstens)
            throws IOException {
        Files.createDirectories(ziel);
        Path neu = Files.createTempDirectory(ziel, ".neu-");
        try (ZipFile z = new ZipFile(zip.toFile())) {
            List<? extends ZipEntry> eintraege = z.stream()
                    .filter(e -> !e.isDirectory() && e.getName().startsWith("assets/"))
                    .sorted(Comparator.comparing(ZipEntry::getName))
                    .toList();
            if (eintraege.size() > eintraegeHoechstens) {
                throw new IOException("mehr als " + eintraegeHoechstens + " Einträge unter assets/");
            }
            MessageDigest hash = sha256();
            long summe = 0;
            byte[] puffer = new byte[65536];
            for (ZipEntry e : eintraege) {
                String name = e.getName().substring("assets/".length());
                Path datei = neu.resolve(name).normalize();
                if (name.isEmpty() || name.contains("\\") || name.startsWith("/")
                        || !datei.startsWith(neu) || datei.equals(neu)) {
                    // jeder Eintrag muss unter neu/ ein eigenes Kind bleiben, ../ und absolute
                    // Pfade werden abgelehnt
                    throw new IOException("der Eintrag " + e.getName() + " zeigt aus dem Pack hinaus");
                }
                hash.update(name.getBytes(StandardCharsets.UTF_8));
                hash.update((byte) 0);
                Files.createDirectories(datei.getParent());
                long laenge = 0;
                try (var ein = z.getInputStream(e);
                     var aus = Files.newOutputStream(datei)) {
                    int n;
                    while ((n = ein.read(puffer)) > 0) {
                        laenge += n;
                        summe += n;
                        if (summe > bytesHoechstens) {
                            // gezählt wird, was wirklich ausgepackt wird, nicht die angemeldete Größe
                            throw new IOException("mehr als " + bytesHoechstens + " Bytes ausgepackt");
                        }
                        hash.update(puffer, 0, n);
                        aus.write(puffer, 0, n);
                    }
                }
                hash.update(Long.toString(laenge).getBytes(StandardCharsets.US_ASCII));
                hash.update((byte) 0);
                Files.setLastModifiedTime(datei, ZEIT);
            }
            Path fertig = ziel.resolve(HexFormat.of().formatHex(hash.digest()).substring(0, NAME));
            if (Files.isDirectory(fertig)) {
                // derselbe Hash heißt derselbe Inhalt, das Bestehende bleibt
                loesche(neu);
            } else {
                Files.move(neu, fertig, StandardCopyOption.ATOMIC_MOVE);
            }
            // ältere ausgepackte Packs werden weggeräumt
            try (Stream<Path> alte = Files.list(ziel)) {
                for (Path p : alte.filter(p -> !p.equals(fertig)).toList()) {
                    loesche(p);
                }
            }
            return fertig;
        } catch (IOException | RuntimeException e) {
            // auch RuntimeExceptions werden zur IOException, und das frische Verzeichnis wird
            // weggeräumt
            IOException fehler = e instanceof IOException io ? io : new IOException(e.getMessage(), e);
            try {
                loesche(neu);
            } catch (IOException f) {
                fehler.addSuppressed(f);
            }
            throw fehler;
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void loesche(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> alle = Files.walk(p)) {
            for (Path q : alle.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(q);
            }
        }
    }
}
