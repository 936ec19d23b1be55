package com.caltetor.heroicmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Ein Kartensatz auf der Platte: {@code satz.json} im Baum nennt Name, Dimension, Maßstab und
 * Server; {@code map.json} und die Kacheln {@code z/x/y} liegen im Ordner des Maßstabs darunter.
 *
 * @param ordner    der Ordner des Maßstabs im Baum
 * @param massstab  Pixel je Block
 * @param server    der Server, dem der Satz gehört, {@code -} für keinen
 */
record Satz(Path ordner, String name, String dimension, int massstab, String server) {

    static final String DATEI = "satz.json";

    /** Liest den Satz eines Baums; null, wenn es keinen lesbaren gibt. */
    static Satz lies(Path baum) {
        try {
            JsonObject o = JsonParser.parseString(Files.readString(baum.resolve(DATEI), StandardCharsets.UTF_8)).getAsJsonObject();
            int massstab = o.get("massstab").getAsInt();
            if (massstab < 1) return null;
            return new Satz(baum.resolve(Integer.toString(massstab)), o.get("name").getAsString(),
                    o.get("dimension").getAsString(), massstab, o.has("server") ? o.get("server").getAsString() : "-");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Schreibt {@code satz.json} des Baums; {@code -} als Server lässt das Feld weg. */
    static void schreibe(Path baum, String name, String dimension, int massstab, String server) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("dimension", dimension);
        o.addProperty("massstab", massstab);
        if (server != null && !"-".equals(server)) o.addProperty("server", server);
        Files.createDirectories(baum);
        Path tmp = baum.resolve(DATEI + ".tmp");
        Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
        Files.move(tmp, baum.resolve(DATEI), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Der Satz, den die Karte für Server und Dimension zeigt: den zeigt.txt nennt, sonst den eigenen.
     */
    static Satz fuer(Path welt, String dimension, String wer) {
        String baum = Zeigt.baum(welt, wer, dimension);
        Satz s = baum == null ? null : lies(welt.resolve(baum));
        return s != null ? s : lies(welt.resolve(Selbst.baum(dimension, wer)));
    }
}
