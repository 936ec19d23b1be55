package com.caltetor.heroicmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Die Ebenen, die der Server zur Karte liefert ({@code <basis>/layers.json}, die Objekte jeder
 * Ebene in {@code <basis>/layers/<mod>/<ebene>.json}), und das Zeichnen von Namensschildern.
 */
final class Ebenen {

    /** Eine Ebene des Servers: ihre id und ihr Platz in der Reihe. */
    record Eintrag(String id, int order) {
    }

    /** Ein Objekt einer Ebene des Servers an seiner Stelle; ohne Dimension in jeder. */
    record Objekt(String dimension, double x, double z, String name) {
    }

    private static volatile List<Eintrag> server = List.of();
    private static volatile java.util.Map<String, List<Objekt>> objekte = java.util.Map.of();
    /** Eine Ebene als modname:ebene, wie der Server sie führt. */
    private static final java.util.regex.Pattern ID = java.util.regex.Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9_.-]{1,64}");

    private Ebenen() {}

    /** Die Ebenen des Servers, wie zuletzt geladen. */
    static List<Eintrag> server() {
        return server;
    }

    /** Die Objekte einer Ebene des Servers. */
    static List<Objekt> objekte(String id) {
        return objekte.getOrDefault(id, List.of());
    }

    /** Lädt die Liste der Ebenen von der Basis; ohne Basis, ohne Liste oder bei Fehlern ist sie leer. */
    static void lade(URI basis) {
        server = List.of();
        objekte = java.util.Map.of();
        if (basis == null) return;
        try {
            var antwort = Laden.sende(Symbole.CLIENT, HttpRequest.newBuilder(URI.create(basis + "/layers.json"))
                    .timeout(Symbole.FRIST).GET().build(), 4 * 1024 * 1024, Laden.Grund.NETZ, Symbole.FRIST, "layers.json");
            if (antwort.statusCode() != 200) return;
            JsonObject o = JsonParser.parseString(new String(antwort.body(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            List<Eintrag> neu = new ArrayList<>();
            JsonArray liste = o.getAsJsonArray("layers");
            for (int i = 0; i < liste.size(); i++) {
                JsonObject e = liste.get(i).getAsJsonObject();
                neu.add(new Eintrag(e.get("id").getAsString(), e.has("order") ? e.get("order").getAsInt() : i));
            }
            java.util.Map<String, List<Objekt>> je = new java.util.HashMap<>();
            for (Eintrag e : neu) {
                if (ID.matcher(e.id()).matches()) je.put(e.id(), lade(basis, e.id()));
            }
            // Wer inzwischen ging oder eine andere Basis bekam, bekommt diese Ebenen nicht.
            if (!basis.equals(Symbole.INSTANZ.basis())) return;
            objekte = java.util.Map.copyOf(je);
            server = List.copyOf(neu);
        } catch (Laden.Fehler | RuntimeException e) {
            // Was nicht taugt, gibt keine Ebenen.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Die Objekte einer Ebene mit Stelle ({@code x}, {@code z}); ihr Name, sonst ihre id. */
    private static List<Objekt> lade(URI basis, String id) throws Laden.Fehler, InterruptedException {
        var antwort = Laden.sende(Symbole.CLIENT, HttpRequest.newBuilder(URI.create(basis + "/layers/" + id.replace(':', '/') + ".json"))
                .timeout(Symbole.FRIST).GET().build(), 4 * 1024 * 1024, Laden.Grund.NETZ, Symbole.FRIST, id);
        List<Objekt> aus = new ArrayList<>();
        if (antwort.statusCode() != 200) return aus;
        JsonObject ebene = JsonParser.parseString(new String(antwort.body(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        if (!(ebene.get("objects") instanceof JsonArray liste)) return aus;
        for (var x : liste) {
            if (!(x instanceof JsonObject o) || !(o.get("x") instanceof JsonPrimitive px) || !px.isNumber()
                    || !(o.get("z") instanceof JsonPrimitive pz) || !pz.isNumber()) continue;
            String name = o.get("name") instanceof JsonPrimitive n && n.isString() ? n.getAsString()
                    : o.get("id") instanceof JsonPrimitive i && i.isString() ? i.getAsString() : null;
            String dimension = o.get("dimension") instanceof JsonPrimitive d && d.isString() ? d.getAsString() : null;
            aus.add(new Objekt(dimension, px.getAsDouble(), pz.getAsDouble(), name));
        }
        return aus;
    }

    /** Ein Namensschild, mittig unter dem Ursprung der Pose. */
    static void name(GuiGraphicsExtractor g, Font font, String text) {
        int breite = font.width(text);
        g.fill(-breite / 2 - 2, 0, breite / 2 + 2, font.lineHeight + 1, 0x80000000);
        g.centeredText(font, Component.literal(text), 0, 1, 0xFFFFFFFF);
    }
}
