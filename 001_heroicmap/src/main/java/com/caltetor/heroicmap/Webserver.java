/*
 * The web map. It is served by the renderer's own process ("serve"), which this class starts,
 * watches and starts again after it ends; without a renderer there is no web map. It also holds
 * the secret in token.geheimnis and signs the tokens with which a player opens the web map or the
 * mod downloads a tree: base64url(uuid:expiry seconds) "." base64url(HMAC-SHA256 of that part).
 * What only the plugin knows, the process asks for with a line "frage <n> <json>" on its output;
 * the plugin answers "antwort <n> <json>" on its input and tells it new heads as "kopf <hash> <name>",
 * and a process started anew all heads it told before.
 */
package com.caltetor.heroicmap;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Der Webserver der Karte.
 */
final class Webserver {

    /** So lange nach dem Ende, bis er neu gestartet wird. */
    static final int NEUSTART_S = 10;

    /** So lange gilt ein Token. */
    static final Duration TOKEN = Duration.ofHours(12);

    private final Path binaer;
    private final Konfiguration konf;
    private final Path geheimnis;
    private final Logger log;
    private final UnaryOperator<JsonObject> frage;
    private volatile String zustand;
    private volatile boolean bereit;
    private volatile boolean aus;
    private Process prozess;
    /** Die Köpfe, die der Prozess kennt: Hash auf Name. */
    private final java.util.Map<String, String> koepfe = new java.util.concurrent.ConcurrentHashMap<>();

    /** @param frage beantwortet eine Frage des Prozesses für den Spieler, den ihr Token nennt */
    Webserver(Path binaer, Konfiguration konf, Path geheimnis, Logger log, UnaryOperator<JsonObject> frage) {
        this.binaer = binaer;
        this.konf = konf;
        this.geheimnis = geheimnis;
        this.log = log;
        this.frage = frage;
    }

    /** Das Geheimnis der Token; beim ersten Mal angelegt. */
    static byte[] geheimnis(Path datei) throws IOException {
        if (!Files.exists(datei)) {
            byte[] zufall = new byte[32];
            new SecureRandom().nextBytes(zufall);
            Files.createDirectories(datei.getParent());
            Files.writeString(datei, Base64.getUrlEncoder().withoutPadding().encodeToString(zufall) + "\n");
        }
        return Files.readString(datei, StandardCharsets.UTF_8).strip().getBytes(StandardCharsets.UTF_8);
    }

    /** Ein Token für den Spieler, gültig für {@link #TOKEN}. */
    static String token(byte[] geheimnis, UUID spieler, Instant jetzt) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String teil = b.encodeToString((spieler + ":" + jetzt.plus(TOKEN).getEpochSecond()).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(geheimnis, "HmacSHA256"));
            return teil + "." + b.encodeToString(mac.doFinal(teil.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Startet den Webserver im Prozess des Renderers und hält ihn am Laufen. */
    void starte() {
        ArrayList<String> befehl = new ArrayList<>(List.of(binaer.toString(), "serve",
                "--listen", konf.webserver().adresse(), "--tiles", konf.kacheln().toString(), "--secret", geheimnis.toString()));
        // Die Bäume für den Mod gibt es nur mit Token.
        konf.baeume().stream().filter(Konfiguration.Baum::download).forEach(b -> befehl.addAll(List.of("--protect", b.ordner())));
        if (konf.webserver().zertifikat() != null) befehl.addAll(List.of("--certificate", konf.webserver().zertifikat().toString()));
        Thread.ofVirtual().start(() -> {
            while (!aus) {
                zustand = "startet";
                String zuletzt = "";
                try {
                    Process p;
                    synchronized (this) {
                        p = prozess = new ProcessBuilder(befehl).redirectErrorStream(true).start();
                    }
                    koepfe.forEach((hash, name) -> schreibe(p, "kopf " + hash + " " + name));
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String z; (z = r.readLine()) != null; ) {
                            if (z.startsWith("frage ")) {
                                String[] f = z.split(" ", 3);
                                Thread.ofVirtual().start(() -> antworte(p, f[1], f.length > 2 ? f[2] : ""));
                            } else if (z.startsWith("lauscht auf")) {
                                bereit = true;
                                zustand = "läuft";
                                log.info("Webkarte " + z);
                            } else if (!z.isBlank()) {
                                zuletzt = z;
                            }
                        }
                    }
                    zustand = "endete mit Code " + p.waitFor() + (zuletzt.isEmpty() ? "" : ": " + zuletzt);
                } catch (IOException e) {
                    zustand = "nicht gestartet: " + e.getMessage() + ", Neustart in " + NEUSTART_S + " s";
                } catch (InterruptedException e) {
                    return;
                }
                bereit = false;
                if (aus) return;
                log.warning("Webkarte " + zustand + "; neuer Start in " + NEUSTART_S + " s");
                try {
                    Thread.sleep(NEUSTART_S * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    /** Beantwortet eine Frage des Prozesses; was nicht taugt, bekommt einen Fehler. */
    private void antworte(Process p, String n, String text) {
        JsonObject a;
        try {
            a = frage.apply(Ebenen.lies(text));
        } catch (RuntimeException e) {
            a = new JsonObject();
            a.addProperty("fehler", String.valueOf(e.getMessage()));
        }
        schreibe(p, "antwort " + n + " " + a);
    }

    /** Sagt dem Prozess, dass der Kopf einer Textur da ist. */
    void neuerKopf(String hash, String name) {
        Process p;
        synchronized (this) {
            koepfe.put(hash, name);
            p = prozess;
        }
        if (p != null) schreibe(p, "kopf " + hash + " " + name);
    }

    private static void schreibe(Process p, String zeile) {
        synchronized (p) {
            try {
                p.getOutputStream().write((zeile + "\n").getBytes(StandardCharsets.UTF_8));
                p.getOutputStream().flush();
            } catch (IOException e) {
                // Der Prozess endet gerade; die Schleife startet ihn neu.
            }
        }
    }

    /** Beendet ihn und wartet kurz, bis sein Port frei ist. */
    synchronized void stoppe() {
        aus = true;
        if (prozess == null) return;
        prozess.destroy();
        try {
            prozess.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Was er gerade tut, für die Ampel. */
    String zustand() {
        return zustand;
    }

    /** Ob er die Karte ausliefert. */
    boolean bereit() {
        return bereit;
    }

    /** Der Port, auf dem er lauscht; 0, solange er das nicht tut. */
    int port() {
        return bereit ? konf.webserver().port() : 0;
    }

    /** Eine Warnung, wenn er nur auf dem eigenen Rechner lauscht und keine webserver.url gesetzt ist. */
    static Optional<String> warnung(Konfiguration.Webserver web) {
        String host = web.adresse().substring(0, Math.max(0, web.adresse().lastIndexOf(':'))).replaceAll("^\\[|\\]$", "");
        boolean nurHier = host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("::1");
        return nurHier && web.url().isEmpty()
                ? Optional.of("webserver.listen " + web.adresse() + " ist nur vom eigenen Rechner erreichbar")
                : Optional.empty();
    }
}
