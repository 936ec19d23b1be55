package com.caltetor.heroicmap;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Kopiert einen selbst gezeichneten Kartensatz in ein neues Verzeichnis, mit harten
 * Verknüpfungen statt Kopien, wo das Dateisystem es kann.
 */
final class Kopie {
    /** Nur echte Kachel-Namen aus drei Zahlen. Nichts, was ../ enthält. */
    private static final Pattern KACHEL = Pattern.compile("-?\\d+/-?\\d+/-?\\d+\\.(webp|png)");

    private Kopie() {}

    /**
     * Legt {@code ziel} als Kopie von {@code quelle} an: map.json, Kacheln und die Satzangaben.
     * Schlägt etwas fehl, wird {@code ziel} wieder gelöscht.
     *
     * @param hart {@code true}, wenn Kacheln als harte Verknüpfungen angelegt werden sollen;
     *             sonst werden sie kopiert.
     */
    static void kopiere(Path quelle, Path ziel, String server, boolean hart) throws IOException {
        var satz = Satz.lies(quelle);
        if (satz == null || Files.exists(ziel, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Kopie: " + quelle + " nach " + ziel + " geht nicht");
        var von = satz.ordner();
        var nach = ziel.resolve(von.getFileName().toString());
        try {
            Files.createDirectories(nach);
            // Beim Verkleinern nächster Nachbar statt Glätten.
            var karte = JsonParser.parseString(Files.readString(von.resolve("map.json"), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            karte.addProperty("downscale", "nearest");
            Files.writeString(nach.resolve("map.json"), karte.toString(), StandardCharsets.UTF_8);
            for (var datei : kacheln(von)) {
                var hin = nach.resolve(von.relativize(datei).toString());
                Files.createDirectories(hin.getParent());
                if (hart) Files.createLink(hin, datei);
                else Files.copy(datei, hin);
            }
            // Kennzeichnet den Satz als Kopie.
            Files.writeString(ziel.resolve("selbst.txt"),
                    "Heroic Map: selbst gezeichnet, " + satz.dimension() + ", Kopie\n", StandardCharsets.UTF_8);
            Satz.schreibe(ziel, satz.name(), satz.dimension(), satz.massstab(), server);
        } catch (IOException | RuntimeException e) {
            var fehler = e instanceof IOException io ? io : new IOException(e);
            try {
                Laden.loesche(ziel);
            } catch (IOException | RuntimeException x) {
                fehler.addSuppressed(x);
            }
            throw fehler;
        }
    }

    private static List<Path> kacheln(Path massstab) throws IOException {
        try (var alle = Files.walk(massstab)) {
            return alle.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .filter(p -> KACHEL.matcher(massstab.relativize(p).toString().replace('\\', '/')).matches())
                    .toList();
        }
    }

    /**
     * Findet heraus, ob harte Verknüpfungen innerhalb dieses Verzeichnisses gehen, indem es eine
     * anlegt. Die Probedateien werden danach wieder gelöscht.
     */
    static boolean hartMoeglich(Path ordner) {
        var probe = ordner.resolve(".heroicmap-link-probe");
        var link = ordner.resolve(".heroicmap-link-probe-2");
        try {
            Files.deleteIfExists(link);
            Files.deleteIfExists(probe);
            Files.createFile(probe);
            Files.createLink(link, probe);
            return Files.isSameFile(link, probe);
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            return false;
        } finally {
            try {
                Files.deleteIfExists(link);
                Files.deleteIfExists(probe);
            } catch (IOException nichtZuRetten) {
                // Liegengebliebene Probedateien stören nicht.
            }
        }
    }
}
