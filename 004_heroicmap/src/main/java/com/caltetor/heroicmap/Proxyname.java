package com.caltetor.heroicmap;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Erfragt über den Kanal {@code BungeeCord} den Namen, unter dem der Proxy diesen Server führt, und prüft ihn.
 *
 * <p>Die Frage {@code GetServer} geht über einen verbundenen Spieler hinaus; die Antwort besteht aus
 * {@code GetServer} und dem Servernamen. Bleibt sie aus, wird nach {@link #FRIST_MS} erneut gefragt, höchstens
 * {@link #VERSUCHE}-mal.</p>
 */
final class Proxyname {

    /** Der klassische Bungee-Kanal, siehe Klassenbeschreibung. */
    static final String KANAL = "BungeeCord";

    /** Millisekunden, bis eine Frage als unbeantwortet gilt. */
    static final long FRIST_MS = 2000;
    static final int VERSUCHE = 3;
    /** Millisekunden ohne Kanal, bis gemeldet wird, dass kein Proxy antwortet. */
    static final long KANAL_FRIST_MS = 10000;

    /** @return {@code true}, wenn Paper oder Spigot für den Betrieb hinter einem Proxy eingestellt sind. */
    static boolean hinterProxy(Path server) {
        var paper = YamlConfiguration.loadConfiguration(server.resolve("config/paper-global.yml").toFile());
        return paper.getBoolean("proxies.velocity.enabled")
                || YamlConfiguration.loadConfiguration(server.resolve("spigot.yml").toFile())
                .getBoolean("settings.bungeecord");
    }

    static byte[] frage() {
        var postfach = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(postfach)) {
            out.writeUTF("GetServer");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return postfach.toByteArray();
    }

    /** Bereinigter kleingeschriebener Name oder {@code null}. */
    static String gueltig(String name) {
        if (name == null) return null;
        String klein = name.strip().toLowerCase(Locale.ROOT);
        return NAME.matcher(klein).matches() ? klein : null;
    }

    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,64}");

    private final boolean hinterProxy;
    private String name;
    private UUID ueber;
    private long gefragtUm;
    private int versuche;
    private long ohneKanalSeit = -1;
    private boolean ohneProxyGemeldet;

    Proxyname(boolean hinterProxy) {
        this.hinterProxy = hinterProxy;
    }

    /**
     * @return {@code true}, wenn jetzt über diesen Spieler gefragt werden soll: nur hinter einem Proxy, solange
     * kein Name bekannt ist, die Versuche nicht aufgebraucht sind und keine Frage mehr innerhalb der Frist offen ist.
     */
    boolean frage(UUID spieler, long ms) {
        if (hinterProxy && name == null && versuche < VERSUCHE && (ueber == null || ms - gefragtUm >= FRIST_MS)) {
            ueber = spieler;
            gefragtUm = ms;
            versuche++;
            return true;
        }
        return false;
    }

    /**
     * @return {@code true}, wenn diese Nachricht über den angefragten Spieler kam, die Frage {@code GetServer}
     * beantwortet und einen gültigen Namen liefert.
     */
    boolean antwort(UUID spieler, byte[] nachricht) {
        if (ueber == null || !ueber.equals(spieler) || name != null) return false;
        try (var in = new DataInputStream(new ByteArrayInputStream(nachricht))) {
            if (!in.readUTF().equals("GetServer")) return false;
            name = gueltig(in.readUTF());
        } catch (IOException e) {
            return false;
        }
        return name != null;
    }

    boolean wartet(long ms) {
        return name == null && ueber != null && ms - gefragtUm < FRIST_MS;
    }

    /** Merkt sich den ersten Zeitpunkt ohne Kanal; nur dieser erste Aufruf liefert {@code true}. */
    boolean ohneKanal(long ms) {
        if (ohneKanalSeit >= 0) return false;
        ohneKanalSeit = ms;
        return true;
    }

    /**
     * @return {@code true} genau einmal, wenn ohne Namen seit mindestens {@link #KANAL_FRIST_MS} kein Kanal
     * gemeldet wurde.
     */
    boolean ohneProxy(long ms) {
        if (ohneProxyGemeldet || name != null || ohneKanalSeit < 0) return false;
        if (ms - ohneKanalSeit < KANAL_FRIST_MS) return false;
        ohneProxyGemeldet = true;
        return true;
    }

    boolean hinterProxy() {
        return hinterProxy;
    }

    String name() {
        return name;
    }

    /** Name der Karte: ein gesetztes {@code von} gewinnt, sonst der Backend-Name. */
    static String karte(Konfiguration.Karte k, String vomProxy) {
        return !k.von().isEmpty() ? k.von() : backend(k, vomProxy);
    }

    /** Name des Backend-Servers: der vom Proxy gemeldete, sonst {@code karte.name}, sonst {@code null}. */
    static String backend(Konfiguration.Karte k, String vomProxy) {
        return vomProxy != null ? vomProxy : k.name().isEmpty() ? null : k.name();
    }

    static void nenne(JsonObject antwort, Konfiguration.Karte k, String vomProxy) {
        var karte = karte(k, vomProxy);
        if (karte != null) antwort.addProperty("karte", karte);
        var backend = backend(k, vomProxy);
        if (backend != null) antwort.addProperty("backend", backend);
    }

    /** Logzeile, wenn kein Proxy den Kanal meldet, je nachdem ob {@code karte.name} gesetzt ist. */
    static String ohneProxyZeile(Konfiguration.Karte k) {
        return k.name().isEmpty()
                ? "Kein Proxy meldet den Kanal BungeeCord, und karte.name ist leer: Ohne Namen hält der Mod "
                + "diesen Server nicht von anderen mit derselben Welt hinter derselben Adresse auseinander."
                : "Kein Proxy meldet den Kanal BungeeCord; der Name dieses Servers kommt aus karte.name.";
    }
}
