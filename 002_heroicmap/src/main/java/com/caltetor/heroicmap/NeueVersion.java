package com.caltetor.heroicmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.VersionParsingException;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Fragt höchstens einmal pro Programmstart in einem eigenen Faden bei Modrinth, ob es eine
 * neuere Version gibt, sofern das nicht abgeschaltet ist. Gesendet werden nur die eigene
 * Version und die Minecraft-Version.
 */
final class NeueVersion {
    static final URI API = URI.create("https://api.modrinth.com/v2/project/heroic-map/version");
    static final URI SEITE = URI.create("https://modrinth.com/mod/heroic-map/versions");
    static final String REPO = "https://git.example/ExampleDev/heroic-map-renderer-mod";
    /** Größte angenommene Antwort in Bytes. */
    static final int MAX = 256 * 1024;
    /** Längste Versionsnummer, die hier geglaubt wird. */
    static final int MAX_VERSION = 32;
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Per VM-Option abschaltbar; {@code heroicmap.modrinth} nennt eine andere Adresse der API. */
    static volatile URI basis = Boolean.getBoolean("heroicmap.ohne_modrinth") ? null
            : URI.create(System.getProperty("heroicmap.modrinth", API.toString()));

    static volatile String neu;
    static final AtomicBoolean gefragt = new AtomicBoolean();
    /** Ob die neuere Version schon gemeldet ist. */
    static final AtomicBoolean gezeigt = new AtomicBoolean();

    private NeueVersion() {}

    static void frage() {
        var b = basis;
        if (b == null || !Minimap.INSTANZ.neueVersion() || !gefragt.compareAndSet(false, true)) return;
        var eigene = eigene();
        var adresse = adresse(b, SharedConstants.getCurrentVersion().name());
        Thread.ofPlatform().daemon().name("Heroic Map Neue Version").start(() -> {
            try {
                neu = neuere(eigene, hole(adresse, eigene, Symbole.FRIST));
            } catch (Laden.Fehler | RuntimeException e) {
                // Nur protokolliert, dem Spieler wird nichts gemeldet.
                LOGGER.info("Heroic Map: keine neueste Version von Modrinth ({})", e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Meldet eine neuere Version einmal im Chat, mit der Seite der Versionen, sobald ein Spieler da ist. */
    static void zeige(Minecraft mc) {
        String v = neu;
        if (v != null && mc.player != null && gezeigt.compareAndSet(false, true)) {
            mc.player.sendSystemMessage(Component.translatable("heroicmap.neue_version", v, SEITE.toString()));
        }
    }

    static String eigene() {
        return FabricLoader.getInstance().getModContainer("heroicmap").orElseThrow().getMetadata()
                .getVersion().getFriendlyString();
    }

    /** Nur Fabric-Versionen für die laufende Minecraft-Version. */
    static URI adresse(URI basis, String spiel) {
        return URI.create(basis + "?loaders=" + kodiert("[\"fabric\"]")
                + "&game_versions=" + kodiert("[\"" + spiel + "\"]")
                + "&include_changelog=false");
    }

    private static String kodiert(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Ein User-Agent mit Name, Version und Adresse des Projekts. */
    static String agent(String eigene) {
        return "ExampleDev/heroic-map-renderer-mod/" + eigene + " (+" + REPO + ")";
    }

    /** Durch {@link Laden#sende}, mit Größen- und Zeitgrenze. */
    static byte[] hole(URI adresse, String eigene, Duration frist) throws Laden.Fehler, InterruptedException {
        var anfrage = HttpRequest.newBuilder(adresse).timeout(frist)
                .header("User-Agent", agent(eigene)).GET().build();
        var antwort = Laden.sende(Symbole.CLIENT, anfrage, MAX, Laden.Grund.NETZ, frist, "Modrinth");
        if (antwort.statusCode() != 200) throw new Laden.Fehler(Laden.Grund.NETZ, "Modrinth: " + antwort.statusCode());
        return antwort.body();
    }

    /**
     * Die Nummer der neuesten Veröffentlichung, wenn sie <em>neuer</em> ist als die laufende,
     * sonst {@code null}. Verglichen nach Semantic Versioning, nicht als Text.
     */
    static String neuere(String eigene, byte[] json) {
        SemanticVersion beste;
        try {
            beste = SemanticVersion.parse(eigene);
        } catch (VersionParsingException e) {
            // Die eigene Version ist nicht lesbar, also gibt es nichts zu vergleichen.
            return null;
        }
        var liste = JsonParser.parseString(new String(json, StandardCharsets.UTF_8));
        if (!liste.isJsonArray()) return null;
        String neuere = null;
        for (var e : liste.getAsJsonArray()) {
            if (!(e instanceof JsonObject o)) continue;
            if (!(o.get("version_number") instanceof JsonPrimitive p) || !p.isString()
                    || p.getAsString().length() > MAX_VERSION) continue;
            try {
                var v = SemanticVersion.parse(p.getAsString());
                // Vorveröffentlichungen zählen nicht.
                if (v.getPrereleaseKey().isEmpty() && v.compareTo(beste) > 0) {
                    beste = v;
                    neuere = p.getAsString();
                }
            } catch (VersionParsingException weiter) {
                // Keine gültige Semantic Version: wird übergangen.
            }
        }
        return neuere;
    }
}
