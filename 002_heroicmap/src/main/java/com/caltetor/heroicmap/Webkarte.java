package com.caltetor.heroicmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.URI;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLMisc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Webkarte: öffnet die Karte im Browser, angemeldet über ein Token vom Spielserver. Der Server
 *  entscheidet über die Freigabe und gibt das Token heraus; vor dem Öffnen prüft
 *  {@link Adresse#pruefe} die Adresse der Karte gegen den Spielserver. */
final class Webkarte {
    static final Webkarte INSTANZ = new Webkarte();

    /** Form eines Tokens: zwei Teile aus URL-sicheren Zeichen, durch einen Punkt getrennt. */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");
    /** Längstes angenommenes Token. */
    static final int MAX_TOKEN = 256;
    /** So lange wartet ein Klick auf die Antwort des Servers. */
    static final long FRIST_MS = 10_000;
    private static final Logger LOGGER = LoggerFactory.getLogger("heroicmap");
    /** Kanal zum Server-Plugin, die Anfrage dort und das Öffnen des Browsers. */
    static BooleanSupplier kanal = Kanal::offen;
    static BooleanSupplier fragen = Kanal::frageWeb;
    static Consumer<URI> oeffnen = Webkarte::sdl;
    /** Erlaubt der Spielserver die Webkarte? null, solange er nichts gemeldet hat. */
    private Boolean kann;
    // Wann zuletzt ein Token angefordert wurde; 0 = keine offene Anfrage.
    private long gefragt;

    private Webkarte() {
    }

    /** Vergisst, was über den Server bekannt ist, samt offener Anfrage. */
    void leeren() {
        kann = null;
        gefragt = 0;
    }

    /** Übernimmt aus dem Willkommen-Block, ob der Server die Webkarte erlaubt. */
    void willkommen(JsonObject json) {
        kann = web(json);
    }

    /** Der Wert "web" des Blocks: {@code null}, wenn er fehlt oder kein Wahrheitswert ist. */
    static Boolean web(JsonObject json) {
        JsonElement web = json.get("web");
        return web != null && web.isJsonPrimitive() && web.getAsJsonPrimitive().isBoolean()
                ? web.getAsBoolean() : null;
    }

    /** Was ein Klick meldet, bevor angefragt wird — oder {@code null}, wenn angefragt werden kann. */
    Component aus(URI basis, long jetzt) {
        String grund = grund(kanal.getAsBoolean(), kann, wurzel(basis) != null, offen(jetzt));
        return grund == null ? null : Component.translatable(grund);
    }

    /** Der Sprachschlüssel zu {@link #aus}, oder {@code null}. */
    static String grund(boolean kanal, Boolean kann, boolean basis, boolean offen) {
        if (!kanal) return "heroicmap.web.kein_plugin";
        if (kann == null) return "heroicmap.web.alt";
        if (!kann) return "heroicmap.web.nicht_frei";
        if (!basis) return "heroicmap.web.ohne_basis";
        return offen ? "heroicmap.web.laeuft" : null;
    }

    Component klick(URI basis, long jetzt) {
        Component aus = aus(basis, jetzt);
        if (aus != null) return aus;
        if (!fragen.getAsBoolean()) {
            return Component.translatable("heroicmap.web.kein_plugin");
        }
        gefragt = jetzt;
        return Component.translatable("heroicmap.web.laeuft");
    }

    /** Wartet noch eine Anfrage auf Antwort? */
    private boolean offen(long jetzt) {
        return gefragt != 0 && jetzt - gefragt < FRIST_MS;
    }

    /** Die Antwort vom Spielserver: mit gültigem Token und Basis wird nach der Adressprüfung der
     *  Browser über {@link #oeffnen} geöffnet, sonst die Absage gemeldet. */
    void antwort(JsonObject json, URI basis, InetAddress spielserver, long jetzt) {
        if (!offen(jetzt)) return;
        gefragt = 0;
        JsonElement erlaubt = json.get("erlaubt");
        if (erlaubt == null || !erlaubt.isJsonPrimitive() || !erlaubt.getAsBoolean()) {
            melde(absage(json));
            return;
        }
        JsonElement t = json.get("token");
        String token = t != null && t.isJsonPrimitive() ? t.getAsString() : null;
        URI wurzel = wurzel(basis);
        if (wurzel == null || !token(token)) {
            melde(Component.translatable(wurzel == null ? "heroicmap.web.ohne_basis" : "heroicmap.web.grund.sonst"));
            return;
        }
        melde(Component.translatable("heroicmap.web.oeffnet"));
        // Adressprüfung und Öffnen abseits des Spiel-Threads
        Util.nonCriticalIoPool().execute(() -> {
            if (Adresse.pruefe(wurzel, spielserver) != Adresse.Urteil.GUT) {
                Minecraft.getInstance().execute(() -> melde(Component.translatable("heroicmap.web.adresse")));
                return;
            }
            oeffnen.accept(link(wurzel, token));
        });
    }

    /** Die Meldung zu einer Absage, nach ihrem Grund. */
    static Component absage(JsonObject json) {
        JsonElement g = json.get("grund");
        String grund = g != null && g.isJsonPrimitive() ? g.getAsString() : "";
        return switch (grund) {
            case "permission" -> Component.translatable("heroicmap.web.grund.permission");
            case "webserver" -> Component.translatable("heroicmap.web.grund.webserver");
            case "rate" -> {
                try {
                    yield Component.translatable("heroicmap.web.grund.rate", Math.max(1L, json.get("wieder").getAsLong()));
                } catch (RuntimeException e) {
                    // kein gültiger wieder-Wert
                    yield Component.translatable("heroicmap.web.grund.rate_ohne");
                }
            }
            default -> Component.translatable("heroicmap.web.grund.sonst");
        };
    }

    /** Hat das Token die erwartete Form und Länge? */
    static boolean token(String token) {
        return token != null && token.length() <= MAX_TOKEN && TOKEN.matcher(token).matches();
    }

    /** Die Webkarte mit dem Token im Fragment. */
    static URI link(URI wurzel, String token) {
        return URI.create(wurzel + "#anmelden=" + token);
    }

    private static void melde(Component text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof Karte karte) karte.zeige(text);
        else if (mc.player != null) mc.player.sendSystemMessage(text);
    }

    private static void sdl(URI link) {
        if (SDLMisc.SDL_OpenURL(link.toString())) return;
        String fehler = String.valueOf(SDLError.SDL_GetError());
        // das Fragment trägt das Token und bleibt aus dem Log
        String fragment = link.getRawFragment();
        LOGGER.warn("Heroic Map: Browser nicht geöffnet: {}",
                fragment == null ? fehler : fehler.replace(fragment, "…"));
        Minecraft.getInstance().execute(() -> melde(Component.translatable("heroicmap.web.browser")));
    }

    /** Die Wurzel der Webkarte aus einer Kachel-Basis {@code .../tiles}, sonst {@code null}. */
    static URI wurzel(URI basis) {
        if (basis == null || basis.getRawPath() == null || basis.getRawAuthority() == null) return null;
        String pfad = basis.getRawPath();
        if (pfad.endsWith("/")) pfad = pfad.substring(0, pfad.length() - 1);
        if (!pfad.endsWith("/tiles")) return null;
        return URI.create(basis.getScheme() + "://" + basis.getRawAuthority()
                + pfad.substring(0, pfad.length() - "tiles".length()));
    }
}
