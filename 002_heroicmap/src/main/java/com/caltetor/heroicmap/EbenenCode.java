/*
 * Turns one layer of waypoints and shapes into a text code and back. schreibe builds a JSON object
 * holding the version, the layer name, that layer's points and its shapes, and packe deflates it
 * raw and Base64-encodes it behind the header. lies undoes these steps with caps on text length,
 * unpacked size and entry counts, then checks each field through the shared readers. Every reader
 * throws on a bad field, and lies turns any RuntimeException into the key "kaputt", so a caller
 * gets either a complete Inhalt or an error key, never a partly read one.
 */
package com.caltetor.heroicmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Tauscht eine Ebene mit ihren Wegpunkten und Formen als Text aus: JSON,
 * roh gepackt und URL-sicher in Base64 hinter dem Satzkopf "HMAP1:".
 * Beim Lesen wird jedes Feld geprüft.
 */
final class EbenenCode {

    /** Der Satzkopf als Versionsschild. */
    static final String VORSILBE = "HMAP1:";
    /** Höchste Länge eines angenommenen Codes. */
    static final int MAX_TEXT = 65536;
    /** Deckel des ausgepackten Dokuments, Schutz vor Entpackbomben. */
    static final int MAX_ENTPACKT = 256 * 1024;
    /** Höchstzahl der Orte und der Formen je Code. */
    static final int MAX_JE_CODE = 256;

    /** Ein geprüfter Wegpunkt aus einem Code. */
    record Ort(String dimension, int x, int z, int farbe,
                      String name, double schrift, boolean minecraft) {
        /**
         * Short form for a plain point: no name, font scale 1.0, no minecraft font.
         */
        Ort(String dimension, int x, int z, int farbe) {
            this(dimension, x, z, farbe, null, 1.0, false);
        }
    }
    /**
     * hex is -1 when the colour is the palette index farbe; when a hex string was read, farbe
     * stays 0 and hex holds the parsed colour.
     */
    record Form(String dimension, List<Wegpunkte.Ecke> ecken, int farbe, int hex,
                       String name, double schrift, int biegung, int gewicht, boolean minecraft) {}
    record Inhalt(String name, List<Ort> orte, List<Form> formen) {}

    /** Ergebnis des Lesens; enthält exakt einen Inhalt oder einen Fehlerschlüssel. */
    record Gelesen(Inhalt inhalt, String fehler) {}

    private EbenenCode() {}

    /** Packt eine Ebene zu einem Code. */
    static String schreibe(Wegpunkte w, int ebene) {
        JsonObject o = new JsonObject();
        // lies rejects any version other than 1 with the key "version".
        o.addProperty("v", 1);
        o.addProperty("name", w.ebene(ebene).name());
        JsonArray orte = new JsonArray();
        for (Wegpunkte.Punkt p : w.punkte()) {
            // Nur Punkte dieser Ebene, ohne Todespunkte
            if (p.ebene() != ebene || p.tod()) continue;
            JsonObject q = new JsonObject();
            q.addProperty("dimension", p.dimension());
            q.addProperty("x", p.x());
            q.addProperty("z", p.z());
            q.addProperty("farbe", p.farbe());
            if (p.name() != null) q.addProperty("name", p.name());
            // Default values (scale 1.0, bend 0, weight 0, normal font, no name) are left out, and
            // the readers used by lies fall back to exactly these values when a key is missing.
            if (p.schrift() != 1.0) q.addProperty("schrift", p.schrift());
            if (p.minecraft()) q.addProperty("schriftart", "minecraft");
            orte.add(q);
        }
        JsonArray formen = new JsonArray();
        for (Wegpunkte.EigeneForm f : w.eigeneFormen()) {
            if (f.ebene() != ebene) continue; // Wie die Orte: andere Ebenen bleiben draußen
            JsonObject q = new JsonObject();
            q.addProperty("dimension", f.dimension());
            JsonArray ecken = new JsonArray();
            for (Wegpunkte.Ecke e : f.ecken()) {
                JsonArray xz = new JsonArray();
                xz.add(e.x());
                xz.add(e.z());
                ecken.add(xz);
            }
            q.add("ecken", ecken);
            // form tells the two colour kinds apart by JSON type: a number is a palette index, a
            // string is a hex colour.
            if (f.hex() == -1) {
                q.addProperty("farbe", f.farbe()); // Farbindex
            } else {
                q.addProperty("farbe", Wegpunkte.hex(f.hex()));
            }
            if (f.name() != null) q.addProperty("name", f.name());
            if (f.schrift() != 1.0) q.addProperty("schrift", f.schrift());
            if (f.biegung() != 0) q.addProperty("biegung", f.biegung());
            if (f.gewicht() != 0) q.addProperty("gewicht", f.gewicht());
            if (f.minecraft()) q.addProperty("schriftart", "minecraft");
            formen.add(q);
        }
        o.add("wegpunkte", orte);
        o.add("formen", formen);
        return packe(o.toString());
    }

    /** Packt JSON-Text zum Satzkopf (roh gepackt, URL-sicher ohne Fuellzeichen). */
    static String packe(String json) {
        // The true flag means raw deflate without a zlib header or checksum, so lies must also
        // inflate with a nowrap Inflater.
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true);
        d.setInput(json.getBytes(StandardCharsets.UTF_8));
        d.finish();
        ByteArrayOutputStream aus = new ByteArrayOutputStream();
        byte[] puffer = new byte[4096];
        while (!d.finished()) aus.write(puffer, 0, d.deflate(puffer));
        d.end();
        // The URL alphabet avoids '+' and '/', and the Java Base64 decoder accepts input without
        // padding, so lies needs no extra step.
        return VORSILBE + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(aus.toByteArray());
    }

    // -------------------------------------------------- Aufmachen & Prüfen

    /** Liest einen eingefügten Text und prüft *jedes* Feld, ehe er etwas entscheidet. */
    static Gelesen lies(String text) {
        if (text == null) return fehler("kein_code");
        String t = text.strip();
        // The length is checked on the stripped text before any decoding, so surrounding
        // whitespace is tolerated and an oversized paste is never decoded.
        if (t.length() > MAX_TEXT) return fehler("zu_gross");
        if (!t.startsWith(VORSILBE)) return fehler("kein_code");
        byte[] gepackt;
        try {
            gepackt = Base64.getUrlDecoder().decode(t.substring(VORSILBE.length()));
        } catch (IllegalArgumentException kaputt) {
            return fehler("kaputt");
        }
        String json;
        Inflater i = new Inflater(true);
        try {
            // Ein zusätzliches Byte am Ende, wie es Inflater ohne Kopf braucht
            i.setInput(Arrays.copyOf(gepackt, gepackt.length + 1));
            ByteArrayOutputStream aus = new ByteArrayOutputStream();
            byte[] puffer = new byte[4096];
            while (!i.finished()) {
                int n = i.inflate(puffer);
                // A truncated stream makes inflate return 0 while it wants more input; without
                // this check the loop would never end.
                if (n == 0 && (i.needsInput() || i.needsDictionary())) {
                    return fehler("kaputt"); // abgeschnittener Code
                }
                aus.write(puffer, 0, n);
                // The size is checked after each chunk, so at most one 4096-byte buffer beyond
                // 262144 bytes is held before the code is refused.
                if (aus.size() > MAX_ENTPACKT) return fehler("zu_gross");
            }
            json = aus.toString(StandardCharsets.UTF_8);
        } catch (DataFormatException kaputt) {
            return fehler("kaputt");
        } finally {
            // The Inflater is released on every path, including the early error returns inside the
            // try.
            i.end();
        }
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            if (ganz(o.get("v")) != 1) return fehler("version");
            // A missing name makes o.get return null and throws, which the catch below turns into
            // "kaputt"; a null from Wegpunkte.name is refused the same way.
            String name = o.get("name").isJsonPrimitive()
                    ? Wegpunkte.name(o.get("name").getAsString()) : null;
            if (name == null) return fehler("kaputt");
            // Missing lists count as empty; a value that is not an array throws and is refused as
            // "kaputt".
            JsonArray w = o.has("wegpunkte") ? o.getAsJsonArray("wegpunkte") : new JsonArray();
            JsonArray f = o.has("formen") ? o.getAsJsonArray("formen") : new JsonArray();
            // Counts are checked before any entry is read, so at most 256 points and 256 shapes
            // are built.
            if (w.size() > MAX_JE_CODE || f.size() > MAX_JE_CODE) return fehler("zu_viele");
            List<Ort> orte = new ArrayList<>();
            for (var e : w) {
                JsonObject q = e.getAsJsonObject();
                orte.add(new Ort(dimension(q), koordinate(q.get("x")), koordinate(q.get("z")),
                        index(q.get("farbe")), name(q), schrift(q), minecraft(q)));
            }
            List<Form> formen = new ArrayList<>();
            for (var e : f) formen.add(form(e.getAsJsonObject()));
            return new Gelesen(new Inhalt(name, orte, formen), null);
        } catch (RuntimeException kaputt) {
            return fehler("kaputt");
        }
    }

    /** Liest und prüft eine Form; wirft bei jedem ungültigen Feld. */
    private static Form form(JsonObject q) {
        JsonArray roh = q.getAsJsonArray("ecken");
        // A shape needs 2 to 64 corners; the count is checked before any corner is read.
        if (roh.size() < 2 || roh.size() > 64) {
            throw new IllegalArgumentException("Ecken " + roh.size());
        }
        List<Wegpunkte.Ecke> ecken = new ArrayList<>();
        for (var e : roh) {
            JsonArray xz = e.getAsJsonArray();
            if (xz.size() != 2) throw new IllegalArgumentException("Ecke");
            ecken.add(new Wegpunkte.Ecke(koordinate(xz.get(0)), koordinate(xz.get(1))));
        }
        // The list returned by Wegpunkte.gueltig is stored, not the raw corners, and a null result
        // refuses the whole code.
        List<Wegpunkte.Ecke> gueltig = Wegpunkte.gueltig(ecken);
        if (gueltig == null) throw new IllegalArgumentException("Ecken");
        // Farbe: ganze Zahl = Farbindex, Zeichenkette = Hexfarbe
        JsonElement farbe = q.get("farbe");
        int index = 0, hex = -1;
        // Example: "farbe": 3 passes index and becomes palette colour 3; a string goes to
        // Wegpunkte.hex, where -1 means it could not be read; a missing farbe reaches index(null),
        // which throws and refuses the code.
        if (farbe != null && farbe.isJsonPrimitive() && farbe.getAsJsonPrimitive().isString()) {
            hex = Wegpunkte.hex(farbe.getAsString());
            if (hex == -1) throw new IllegalArgumentException("Farbe");
        } else {
            index = index(farbe);
        }
        // Biegung: ganze Zahl, höchstens 180 nach jeder Seite
        int biegung = 0;
        if (q.has("biegung")) {
            int b = ganz(q.get("biegung"));
            // The raw value is checked first, so only -180 to 180 reaches Wegpunkte.biegung; 200,
            // for example, refuses the whole code.
            if (Math.abs(b) > 180) {
                throw new IllegalArgumentException("Biegung " + b);
            }
            biegung = Wegpunkte.biegung(b);
        }
        int gewicht = 0;
        if (q.has("gewicht")) {
            gewicht = ganz(q.get("gewicht"));
            if (!Wegpunkte.gewichtGilt(gewicht)) {
                throw new IllegalArgumentException("Gewicht " + gewicht);
            }
        }
        return new Form(dimension(q), gueltig, index, hex, name(q), schrift(q), biegung, gewicht, minecraft(q));
    }

    // -------------------------------------------------- Leser (geteilte Logik)

    private static String name(JsonObject q) {
        // An absent name and a JSON null both mean no name, but any non-string value refuses the
        // code.
        if (!q.has("name") || q.get("name").isJsonNull()) return null;
        if (!q.get("name").isJsonPrimitive() || !q.get("name").getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Name");
        }
        return Wegpunkte.name(q.get("name").getAsString());
    }

    private static double schrift(JsonObject q) {
        if (!q.has("schrift")) return 1.0;
        var s = q.get("schrift");
        // The value must be a JSON number accepted by Wegpunkte.schriftGilt; the stored scale is
        // what Wegpunkte.schrift returns for it.
        if (!s.isJsonPrimitive() || !s.getAsJsonPrimitive().isNumber()
                || !Wegpunkte.schriftGilt(s.getAsDouble())) {
            throw new IllegalArgumentException("Schrift");
        }
        return Wegpunkte.schrift(s.getAsDouble());
    }

    private static boolean minecraft(JsonObject q) {
        if (!q.has("schriftart")) return false;
        var a = q.get("schriftart");
        if (!a.isJsonPrimitive() || !a.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Schriftart");
        }
        // Any string other than "minecraft" quietly means the normal font; only a non-string is
        // refused.
        return "minecraft".equals(a.getAsString());
    }

    private static Gelesen fehler(String schluessel) {
        return new Gelesen(null, schluessel);
    }

    /**
     * Nimmt nur ganze Zahlen im int-Bereich an; Brüche und zu große Werte
     * werden nicht gerundet, sondern abgewiesen.
     */
    private static int ganz(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("keine Zahl");
        }
        // intValueExact fails only on a nonzero fraction or overflow: 12.0 gives 12, while 1.5 or
        // 3000000000 throw an ArithmeticException, which lies reports as "kaputt".
        return e.getAsBigDecimal().intValueExact(); // ArithmeticException bei Bruch oder Überlauf
    }

    private static int koordinate(JsonElement e) {
        int k = ganz(e);
        // Widening to long first keeps Math.abs(Integer.MIN_VALUE) from staying negative and
        // passing the bound.
        if (Math.abs((long) k) > 30_000_000) throw new IllegalArgumentException("Koordinate " + k);
        return k;
    }

    private static int index(JsonElement e) {
        int f = ganz(e);
        // Valid indexes run from 0 to FARBEN.length - 1.
        if (f < 0 || f >= Wegpunkte.FARBEN.length) throw new IllegalArgumentException("Farbe " + f);
        return f;
    }

    /** Dimensionsschlüssel: begrenzte Länge, Form Namensraum:Pfad. */
    private static final int MAX_DIMENSION = 64;
    /**
     * Both parts are lowercase only, so "minecraft:the_nether" matches but "Minecraft:Overworld"
     * does not.
     */
    private static final Pattern DIMENSION =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private static String dimension(JsonObject q) {
        // A missing or non-string dimension throws here and ends as "kaputt" in lies.
        String d = q.get("dimension").getAsString();
        if (d.length() > MAX_DIMENSION || !DIMENSION.matcher(d).matches()) {
            throw new IllegalArgumentException("Dimension");
        }
        return d;
    }
}
