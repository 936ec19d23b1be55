package com.caltetor.heroicmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Die Ebenen, die der Server zur Karte liefert ({@code <basis>/layers.json}), und das Zeichnen
 * von Namensschildern.
 */
final class Ebenen {

    /** Eine Ebene des Servers: ihre id und ihr Platz in der Reihe. */
    record Eintrag(String id, int order) {
    }

    private static volatile List<Eintrag> server = List.of();

    private Ebenen() {}

    /** Die Ebenen des Servers, wie zuletzt geladen. */
    static List<Eintrag> server() {
        return server;
    }

    /** Lädt die Liste der Ebenen von der Basis; ohne Basis oder bei Fehlern bleibt sie leer. */
    static void lade(URI basis) {
        if (basis == null) {
            server = List.of();
            return;
        }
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
            server = List.copyOf(neu);
        } catch (Laden.Fehler | RuntimeException e) {
            server = List.of();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ein Namensschild, mittig unter dem Ursprung der Pose. */
    static void name(GuiGraphicsExtractor g, Font font, String text) {
        int breite = font.width(text);
        g.fill(-breite / 2 - 2, 0, breite / 2 + 2, font.lineHeight + 1, 0x80000000);
        g.centeredText(font, Component.literal(text), 0, 1, 0xFFFFFFFF);
    }
}
