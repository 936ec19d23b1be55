package com.caltetor.heroicmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * Der Kanal zum Server-Plugin, {@code heroicmap:karte}: je Nachricht ein JSON-Objekt, dessen
 * {@code art} sagt, was es ist (die README beschreibt sie). Der Willkommen-Block meldet Webkarte,
 * Namen, UIDs, die Basis der Kacheln und die Bäume zum Laden.
 */
final class Kanal {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Eine Nachricht: das JSON als UTF-8, ohne Länge davor. */
    record Nachricht(String json) implements CustomPacketPayload {
        static final Type<Nachricht> TYP = new Type<>(Identifier.fromNamespaceAndPath("heroicmap", "karte"));
        static final StreamCodec<FriendlyByteBuf, Nachricht> CODEC = StreamCodec.of(
                (b, n) -> b.writeBytes(n.json().getBytes(StandardCharsets.UTF_8)),
                b -> new Nachricht(new String(b.readBytes(b.readableBytes()), StandardCharsets.UTF_8)));

        @Override
        public Type<Nachricht> type() {
            return TYP;
        }
    }

    private Kanal() {}

    static void registriere() {
        PayloadTypeRegistry.playS2C().register(Nachricht.TYP, Nachricht.CODEC);
        PayloadTypeRegistry.playC2S().register(Nachricht.TYP, Nachricht.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(Nachricht.TYP, (n, k) -> k.client().execute(() -> empfange(k.client(), n.json())));
    }

    /** Ob das Plugin auf dem Server ist. */
    static boolean offen() {
        return ClientPlayNetworking.canSend(Nachricht.TYP);
    }

    private static boolean sende(String art) {
        if (!offen()) return false;
        JsonObject o = new JsonObject();
        o.addProperty("art", art);
        ClientPlayNetworking.send(new Nachricht(o.toString()));
        return true;
    }

    /** Meldet dem Plugin den Mod, damit es den Willkommen-Block schickt. */
    static boolean hallo() {
        return sende("hallo");
    }

    /** Fragt nach der Webkarte; false, wenn es nicht ging. */
    static boolean frageWeb() {
        return sende("web");
    }

    private static void empfange(Minecraft mc, String json) {
        JsonObject o;
        try {
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            LOGGER.warn("Heroic Map: Nachricht des Servers nicht lesbar");
            return;
        }
        String art = o.has("art") ? o.get("art").getAsString() : "";
        switch (art) {
            case "willkommen" -> {
                Webkarte.INSTANZ.willkommen(o);
                URI basis = null;
                try {
                    basis = o.has("basis") ? URI.create(o.get("basis").getAsString()) : null;
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Heroic Map: Basis des Servers nicht lesbar");
                }
                Symbole.INSTANZ.basis(basis, spielserver());
                URI ebenen = basis;
                net.minecraft.util.Util.nonCriticalIoPool().execute(() -> Ebenen.lade(ebenen));
                Downloads.INSTANZ.willkommen(mc, o);
            }
            case "web" -> Webkarte.INSTANZ.antwort(o, Symbole.INSTANZ.basis(), spielserver(), System.currentTimeMillis());
            default -> { }
        }
    }

    /** Der Rechner des Spielservers; null ohne Server oder wenn er sich nicht auflösen lässt. */
    private static InetAddress spielserver() {
        var s = Downloads.server();
        if (s == null) return null;
        try {
            String host = s.ip.contains(":") ? s.ip.substring(0, s.ip.lastIndexOf(':')) : s.ip;
            return InetAddress.getByName(host);
        } catch (java.io.IOException | SecurityException e) {
            return null;
        }
    }
}
