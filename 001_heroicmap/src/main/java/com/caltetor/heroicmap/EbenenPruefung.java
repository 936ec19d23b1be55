/*
 * Checks a layer before the map uses it. A layer is a JSON object with a list "objects"; each object
 * has an "id" and may name an "icon" image (a PNG path below the layer's folder) and a "head" (the
 * hash of a player's skin texture). Every image is loaded through the caller's function, so the
 * check decides which files are read.
 */
package com.caltetor.heroicmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Die Prüfung einer Ebene.
 */
final class EbenenPruefung {

    private EbenenPruefung() {}

    /** Ein geladenes Bild, oder warum es nicht zu laden war. */
    record Bild(byte[] daten, String fehler) { }

    /** Was an der Ebene nicht taugt, und die Pfade der Bilder, die sie benutzt. */
    record Ergebnis(List<String> fehler, Set<String> bilder) { }

    private static final Pattern TEIL = Pattern.compile("[a-z0-9_.-]{1,64}");

    private static final Set<String> GERAETE = Set.of("con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /** Je Teil 1 bis 64 Zeichen aus a-z, 0-9, _, - und ., kein . vorn oder hinten, kein Gerät von Windows wie nul. */
    static boolean teil(String t) {
        return t != null && TEIL.matcher(t).matches() && !t.startsWith(".") && !t.endsWith(".")
                && !GERAETE.contains(t.split("\\.", 2)[0]);
    }

    /**
     * Prüft die Ebene {@code id}; {@code bild} lädt ein Bild zu seinem Pfad, null heisst: gibt es nicht.
     */
    static Ergebnis pruefe(String id, JsonObject json, Function<String, Bild> bild) {
        ArrayList<String> fehler = new ArrayList<>();
        LinkedHashSet<String> bilder = new LinkedHashSet<>();
        if (!(json.get("objects") instanceof com.google.gson.JsonArray objekte)) {
            return new Ergebnis(List.of(id + ": ohne Liste objects"), Set.of());
        }
        HashSet<String> ids = new HashSet<>();
        for (JsonElement x : objekte) {
            String oid = x instanceof JsonObject o ? text(o, "id") : null;
            if (oid == null || oid.isEmpty() || oid.codePointCount(0, oid.length()) > 64) {
                fehler.add("ein Objekt ohne id von 1 bis 64 Zeichen");
                continue;
            }
            if (!ids.add(oid)) {
                fehler.add("Objekt " + oid + ": die id steht doppelt");
            }
            JsonObject o = (JsonObject) x;
            if (o.has("head") && (text(o, "head") == null || !Koepfe.HASH.matcher(text(o, "head")).matches())) {
                fehler.add("Objekt " + oid + ": head ist kein Hash einer Textur");
            }
            if (!o.has("icon")) continue;
            String pfad = text(o, "icon");
            if (pfad == null || !pfad.endsWith(".png") || !Arrays.stream(pfad.split("/", -1)).allMatch(EbenenPruefung::teil)) {
                fehler.add("Objekt " + oid + ": icon ist kein Pfad zu einem PNG");
                continue;
            }
            Bild b = bild.apply(pfad);
            if (b == null) {
                fehler.add(pfad + ": fehlt");
            } else if (b.daten() == null) {
                fehler.add(pfad + ": " + b.fehler());
            } else if (b.daten().length < PNG.length || !Arrays.equals(b.daten(), 0, PNG.length, PNG, 0, PNG.length)) {
                fehler.add(pfad + ": kein PNG");
            } else {
                bilder.add(pfad);
            }
        }
        return new Ergebnis(List.copyOf(fehler), bilder);
    }

    private static String text(JsonObject o, String feld) {
        return o.get(feld) instanceof JsonPrimitive p && p.isString() ? p.getAsString() : null;
    }
}
