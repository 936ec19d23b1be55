package com.caltetor.heroicmap;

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

/** Der vom Proxy gemeldete Name dieses Servers.
 *
 * Gefragt wird über den Kanal "BungeeCord", bis zu drei Versuche im Abstand von
 * zwei Sekunden. */
final class Proxyname {
    /** Der Kanal für Proxy-Befehle. */
    static final String KANAL = "BungeeCord";

    static final long FRIST_MS = 2_000;
    static final int VERSUCHE = 3;

    /** Gültige Namen: klein, ein bis 64 Zeichen. */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,64}");

    /** Ob ein Proxy vor dem Server steht (Velocity oder BungeeCord). */
    static boolean hinterProxy(Path server) {
        var paper = YamlConfiguration.loadConfiguration(
            server.resolve("config/paper-global.yml").toFile());
        if (paper.getBoolean("proxies.velocity.enabled")) return true;
        var spigot = YamlConfiguration.loadConfiguration(server.resolve("spigot.yml").toFile());
        return spigot.getBoolean("settings.bungeecord");
    }

    static byte[] frage() {
        var b = new ByteArrayOutputStream();
        try (var o = new DataOutputStream(b)) {
            o.writeUTF("GetServer");
        } catch (IOException e) {
            throw new IllegalStateException(e); // Schreiben in den Speicher scheitert nicht
        }
        return b.toByteArray();
    }

    /** Der gemeldete Name, klein geschrieben, oder null, wenn er nicht nutzbar ist. */
    static String gueltig(String name) {
        if (name == null) return null;
        String klein = name.strip().toLowerCase(Locale.ROOT);
        return NAME.matcher(klein).matches() ? klein : null;
    }

    private final boolean hinterProxy;
    private String name;
    private UUID ueber;
    private long gefragtUm;
    private int versuche;

    Proxyname(boolean hinterProxy) {
        this.hinterProxy = hinterProxy;
    }

    /** Soll jetzt über diesen Spieler gefragt werden? Nach einer Frage erst wieder, wenn
     * die Frist um ist; ist der Name da oder sind die Versuche aufgebraucht, nie mehr. */
    boolean frage(UUID spieler, long jetztMs) {
        if (!hinterProxy || name != null || versuche >= VERSUCHE) return false;
        if (ueber != null && jetztMs - gefragtUm < FRIST_MS) return false;
        ueber = spieler;
        gefragtUm = jetztMs;
        versuche++;
        return true;
    }

    /** Eine Nachricht im Kanal von diesem Spieler: liefert, ob sie die laufende Frage
     * mit einem gültigen Namen beantwortet. Ungültige Namen werden verworfen. */
    boolean antwort(UUID spieler, byte[] nachricht) {
        if (ueber == null || !ueber.equals(spieler) || name != null) return false;
        try (var i = new DataInputStream(new ByteArrayInputStream(nachricht))) {
            if (!i.readUTF().equals("GetServer")) return false;
            name = gueltig(i.readUTF());
        } catch (IOException e) {
            return false;
        }
        return name != null;
    }

    /** Läuft gerade eine Frage, deren Frist noch nicht um ist? */
    boolean wartet(long jetztMs) {
        return name == null && ueber != null && jetztMs - gefragtUm < FRIST_MS;
    }

    boolean hinterProxy() {
        return hinterProxy;
    }

    /** Der vom Proxy gemeldete Name (klein), oder null. */
    String name() {
        return name;
    }

    /** Der Name für eine Karte: der eingestellte, sonst der vom Proxy, sonst der Name
     * der Karte. null heißt: kein Name. */
    static String karte(Konfiguration.Karte k, String vomProxy) {
        if (!k.von().isEmpty()) return k.von();
        return vomProxy != null ? vomProxy : (k.name().isEmpty() ? null : k.name());
    }
}
