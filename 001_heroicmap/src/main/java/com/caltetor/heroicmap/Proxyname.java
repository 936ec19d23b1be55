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

/// Der Name dieses Backends, wie ihn der Proxy über den Kanal `BungeeCord` auf `GetServer` meldet.
///
/// Gefragt wird über einen Spieler, höchstens [#VERSUCHE] Mal und frühestens [#FRIST_MS] nach der
/// letzten Frage. Nur eine Antwort über den Spieler, der gefragt hat, zählt.
final class Proxyname {

    /// Der Plugin-Kanal für Nachrichten an den Proxy.
    static final String KANAL = "BungeeCord";
    /// So lange wird auf eine Antwort gewartet, bevor erneut gefragt werden darf.
    static final long FRIST_MS = 2_000;
    static final int VERSUCHE = 3;
    /// So lange nach [#ohneKanal] ohne Namen, bis [#ohneProxy] meldet.
    static final long KANAL_FRIST_MS = 10_000;

    /// Erlaubte Servernamen, nach `strip` und Kleinschreibung.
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

    /// Ob Velocity in `paper-global.yml` oder `bungeecord` in `spigot.yml` eingeschaltet ist.
    static boolean hinterProxy(Path server) {
        return YamlConfiguration.loadConfiguration(
                server.resolve("config/paper-global.yml").toFile())
            .getBoolean("proxies.velocity.enabled")
        || YamlConfiguration.loadConfiguration(server.resolve("spigot.yml").toFile())
            .getBoolean("settings.bungeecord");
    }

    /// Die Anfrage `GetServer` als Nachricht für den Kanal.
    static byte[] frage() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DataOutputStream o = new DataOutputStream(b)) {
            o.writeUTF("GetServer");
        } catch (IOException e) {
            // ein ByteArrayOutputStream wirft hier nicht
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    /// Der gemeldete Name, bereinigt, oder `null`, wenn er nicht zu [#NAME] passt.
    static String gueltig(String name) {
        if (name == null) return null;
        String klein = name.strip().toLowerCase(Locale.ROOT);
        return NAME.matcher(klein).matches() ? klein : null;
    }

    /// Ob jetzt über diesen Spieler gefragt werden soll; merkt sich dann Spieler und Zeit.
    boolean frage(UUID spieler, long ms) {
        if (!hinterProxy || name != null || versuche >= VERSUCHE) return false;
        if (ueber != null && ms - gefragtUm < FRIST_MS) return false;
        ueber = spieler;
        gefragtUm = ms;
        versuche++;
        return true;
    }

    /// Liest die Antwort auf `GetServer`, wenn sie über den gefragten Spieler kam; `true`, wenn
    /// damit ein gültiger Name bekannt ist.
    boolean antwort(UUID spieler, byte[] nachricht) {
        if (ueber == null || !ueber.equals(spieler) || name != null) return false;
        try {
            DataInputStream i = new DataInputStream(new ByteArrayInputStream(nachricht));
            try {
                if (!i.readUTF().equals("GetServer")) return false;
                // nach dem Unterkanal folgt der Servername
                name = gueltig(i.readUTF());
            } finally {
                i.close();
            }
        } catch (IOException e) {
            // eine abgeschnittene Nachricht ist keine Antwort
            return false;
        }
        return name != null;
    }

    boolean wartet(long ms) {
        return name == null && ueber != null && ms - gefragtUm < FRIST_MS;
    }

    /// Merkt sich beim ersten Aufruf, seit wann kein Kanal gemeldet ist; `true` nur beim ersten
    /// Aufruf.
    boolean ohneKanal(long ms) {
        if (ohneKanalSeit >= 0) return false;
        ohneKanalSeit = ms;
        return true;
    }

    /// Einmal `true`, wenn [#KANAL_FRIST_MS] nach [#ohneKanal] noch kein Name da ist.
    boolean ohneProxy(long ms) {
        if (ohneProxyGemeldet || name != null || ohneKanalSeit < 0) return false;
        if (ms - ohneKanalSeit < KANAL_FRIST_MS) return false;
        ohneProxyGemeldet = true;
        return true;
    }

    boolean hinterProxy() { return hinterProxy; }

    /// Der vom Proxy gemeldete Name, oder `null`.
    String name() { return name; }

    /// Der Kartenname; derselbe wie [#backend].
    static String karte(Konfiguration.Karte k, String vomProxy) {
        return backend(k, vomProxy);
    }

    /// Der Name vom Proxy, sonst `karte.name`, sonst `null`.
    static String backend(Konfiguration.Karte k, String vomProxy) {
        return vomProxy != null ? vomProxy : (k.name().isEmpty() ? null : k.name());
    }

    /// Trägt `karte` und `backend` in die Antwort an den Mod ein, soweit bekannt.
    static void nenne(JsonObject antwort, Konfiguration.Karte k, String vomProxy) {
        String karte = karte(k, vomProxy);
        if (karte != null) antwort.addProperty("karte", karte);
        String backend = backend(k, vomProxy);
        if (backend != null) antwort.addProperty("backend", backend);
    }

    /// Die Zeile, wenn kein Proxy den Namen liefert, je nachdem, ob `karte.name` gesetzt ist.
    static String ohneProxyZeile(Konfiguration.Karte k) {
        return k.name().isEmpty()
                ? "Kein Proxy meldet den Kanal BungeeCord, und karte.name ist leer: Ohne Namen hält der"
                        + " Mod diesen Server nicht von anderen mit derselben Welt hinter derselben Adresse auseinander."
                : "Kein Proxy meldet den Kanal BungeeCord; der Name dieses Servers kommt aus karte.name.";
    }
}
