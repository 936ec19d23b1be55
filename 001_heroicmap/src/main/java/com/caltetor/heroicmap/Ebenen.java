/*
 * The layers of the map: JSON that another map serves under tiles/layers (karte.von), with the
 * images it names. lies parses one layer or list, sha256 names files by their content, and version
 * gives a layer a stamp that changes with its JSON, its images and the dimension it is shown in.
 */
package com.caltetor.heroicmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

/**
 * Ebenen der Karte.
 */
final class Ebenen {

    private Ebenen() {}

    /** Eine geprüfte Ebene mit ihren Bildern, Pfad auf Inhalt. */
    record Ebene(String id, JsonObject json, Map<String, byte[]> bilder, String version) { }

    /**
     * Ein JSON-Objekt aus dem Text.
     *
     * @throws com.google.gson.JsonParseException bei kaputtem JSON
     * @throws IllegalStateException              wenn es kein Objekt ist
     */
    static JsonObject lies(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** SHA-256 in 64 kleinen Hexziffern. */
    static String sha256(byte[] daten) {
        return HexFormat.of().formatHex(digest().digest(daten));
    }

    /** Der Stand einer Ebene: ändert sich mit dem JSON, jedem Bild und der Dimension. */
    static String version(JsonObject json, Map<String, byte[]> bilder, String dimension) {
        MessageDigest d = digest();
        d.update((dimension + "\n" + json + "\n").getBytes(StandardCharsets.UTF_8));
        // Sortiert, damit dieselben Bilder denselben Stand geben.
        new java.util.TreeMap<>(bilder).forEach((pfad, inhalt) -> {
            d.update((pfad + "\n").getBytes(StandardCharsets.UTF_8));
            d.update(inhalt);
        });
        return HexFormat.of().formatHex(d.digest()).substring(0, 16);
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
