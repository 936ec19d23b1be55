/*
 * Tests the plugin's web server and its exchange with the mod over the heroicmap:karte channel.
 * Console send lines play the mod's side, and the plugin's replies are read as JSON from the
 * player's message queue; HTTP requests carry the token from those replies as a bearer token. The
 * cases cover the web map's status line, token checks and rate limits, map buttons pressed from
 * the web map and from the mod, and HTTPS with a self-signed certificate. They also cover layers
 * and heads copied from another map server, and the server name given by a proxy.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltetor.heroicmap.api.MapButton;
import com.caltetor.heroicmap.api.MapButtonPress;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Spieler;

class WebkarteTest {

    @TempDir
    Path ordner;

    /**
     * Binds port 0 to let the system pick a free port, then closes the socket so the plugin can
     * bind that port.
     */
    private static int freierPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String config(int port) throws Exception {
        return Probeserver.vorgabe().replace("download-client-jar: false", "download-client-jar: true")
                .replace("  enabled: false", "  enabled: true").replace("0.0.0.0:8080", "127.0.0.1:" + port)
                .replace("  - camera: \"2:1\"\n", "  - camera: \"top-north\"\n    scale: 4\n    download: true\n");
    }

    /**
     * Each call opens the setup overview again and takes that dialog, so repeated calls read the
     * current status.
     */
    private static String lage(Probeserver s, Spieler p) throws Exception {
        s.zeile("as " + p.getName() + " heroicmap setup");
        return Probeserver.text(Probeserver.dialog(p));
    }

    /**
     * Waits up to 15 s for each message, skips any that start with BungeeCord, and parses the JSON
     * after the first space; if nothing arrives, poll yields null and the call fails.
     */
    private static JsonObject nachricht(Spieler p) throws Exception {
        String n = p.nachrichten.poll(15, TimeUnit.SECONDS);
        while (n.startsWith("BungeeCord")) n = p.nachrichten.poll(15, TimeUnit.SECONDS);
        return JsonParser.parseString(n.substring(n.indexOf(' ') + 1)).getAsJsonObject();
    }

    private static HttpResponse<String> hole(String url, String token) throws Exception {
        var r = HttpRequest.newBuilder(URI.create(url));
        if (token != null) r.header("Authorization", "Bearer " + token);
        return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * After this hallo the plugin's next message to the player is the willkommen reply, with the
     * token and the list of trees.
     */
    private static Spieler mitMod(Probeserver s, String name) throws Exception {
        Spieler p = s.admin(name);
        s.zeile("send " + name + " heroicmap:karte {\"art\":\"hallo\"}");
        return p;
    }

    @Test
    void webkarteLiefertKachelnUndIhreAmpelFolgtDemPort() throws Exception {
        int port = freierPort();
        // url is the address shown to players in the status line.
        try (var s = new Probeserver(ordner, config(port).replace("  url: \"\"", "  url: \"http://karte.example\""))) {
            Spieler alex = s.admin("Alex");
            s.zeile("heroicmap render");
            s.warteAuf("top-north-s4: fertig");
            // The status is read again up to 100 times, 100 ms apart, until it says läuft.
            for (int i = 0; i < 100 && !lage(s, alex).contains("Webkarte: läuft"); i++) Thread.sleep(100);
            assertTrue(lage(s, alex).contains("✔ Webkarte: läuft auf Port " + port + ", für Spieler http://karte.example"));
        }
        // Ein anderes Programm hält den Port.
        try (var belegt = new ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress());
             var s = new Probeserver(ordner, null)) {
            // Passing null keeps the file the first server wrote, so this server wants the same
            // port, which belegt already holds on loopback.
            Spieler alex = s.admin("Alex");
            String t = lage(s, alex);
            for (int i = 0; i < 100 && !t.contains("belegt"); i++) {
                Thread.sleep(100);
                t = lage(s, alex);
            }
            assertTrue(t.contains("✖ Webkarte: Port " + port + " ist belegt"), t);
        }
        // The plain default has the web server off, and the status names that setting.
        Files.writeString(ordner.resolve("plugins/HeroicMap/config.yml"), Probeserver.vorgabe());
        try (var s = new Probeserver(ordner, null)) {
            assertTrue(lage(s, s.admin("Alex")).contains("○ Webkarte: aus: webserver.enabled ist false"));
        }
    }

    @Test
    void derModBekommtTokenUndLaedtNurDamit() throws Exception {
        int port = freierPort();
        try (var s = new Probeserver(ordner, config(port))) {
            s.zeile("heroicmap render");
            s.warteAuf("top-north-s4: fertig");
            // Waits until the log says the web server listens, so the HTTP requests below do not
            // race its start.
            lauscht(s);
            Spieler alex = mitMod(s, "Alex");
            JsonObject w = nachricht(alex);
            assertEquals("willkommen", w.get("art").getAsString());
            assertTrue(w.get("web").getAsBoolean());
            assertEquals("http://127.0.0.1:" + port + "/tiles", w.get("basis").getAsString());
            assertEquals("top-north-s4", w.getAsJsonArray("baeume").get(0).getAsString());
            // uids maps the dimension key to the UUID of the server's first world.
            assertEquals(s.server.server.getWorlds().getFirst().getUID().toString(), w.getAsJsonObject("uids").get("minecraft:overworld").getAsString());
            String token = w.get("token").getAsString();
            // Two parts made of letters, digits, _ and -, joined by a single dot.
            assertTrue(token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"));
            String karte = w.get("basis").getAsString() + "/top-north-s4/";
            assertEquals(200, hole(karte + "map.json", token).statusCode());
            assertEquals(200, hole(karte + "manifest", token).statusCode());
            // Without a token, or with one whose dots are replaced and a made-up second part
            // appended, the tiles answer 401.
            assertEquals(401, hole(karte + "map.json", null).statusCode());
            assertEquals(401, hole(karte + "map.json", token.replace('.', 'x') + ".abc").statusCode());

            // art web asks for a fresh token; it is granted once, and an immediate second request
            // is refused with grund rate and a positive wieder.
            s.zeile("send Alex heroicmap:karte {\"art\":\"web\"}");
            JsonObject a = nachricht(alex);
            assertTrue(a.get("erlaubt").getAsBoolean());
            assertEquals(200, hole(karte + "map.json", a.get("token").getAsString()).statusCode());
            s.zeile("send Alex heroicmap:karte {\"art\":\"web\"}");
            a = nachricht(alex);
            assertEquals("rate", a.get("grund").getAsString());
            assertTrue(a.get("wieder").getAsLong() > 0);

            // Gast joins through betrete with an empty set and is refused with grund permission.
            Spieler gast = s.server.betrete("Gast", Set.of(), null);
            s.zeile("send Gast heroicmap:karte {\"art\":\"web\"}");
            assertEquals("permission", nachricht(gast).get("grund").getAsString());
        }
        // With the default config the web server is off: willkommen says web false, and a token
        // request is refused with grund webserver.
        Files.writeString(ordner.resolve("plugins/HeroicMap/config.yml"), Probeserver.vorgabe());
        try (var s = new Probeserver(ordner, null)) {
            Spieler alex = mitMod(s, "Alex");
            assertTrue(!nachricht(alex).get("web").getAsBoolean());
            s.zeile("send Alex heroicmap:karte {\"art\":\"web\"}");
            assertEquals("webserver", nachricht(alex).get("grund").getAsString());
        }
    }

    /**
     * Waits up to 10 s for lauscht auf in the log and returns either way; later requests then fail
     * if the server never started.
     */
    private static void lauscht(Probeserver s) throws InterruptedException {
        for (int i = 0; i < 100 && !s.logText().contains("lauscht auf"); i++) Thread.sleep(100);
    }

    /** Eine andere Karte auf diesem Rechner, die die Seiten ausliefert; die Adresse ohne / am Ende. */
    private static HttpServer andereKarte(java.util.function.Function<String, byte[]> seite) throws Exception {
        // Binds a free loopback port with a backlog of 4; an empty page becomes a 404 with no body
        // (length -1), and any other page a 200 with those bytes.
        HttpServer andere = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        andere.createContext("/", x -> {
            byte[] b = seite.apply(x.getRequestURI().getPath());
            x.sendResponseHeaders(b.length == 0 ? 404 : 200, b.length == 0 ? -1 : b.length);
            if (b.length > 0) x.getResponseBody().write(b);
            x.close();
        });
        andere.start();
        return andere;
    }

    @Test
    void einDruckAufDerWebkarteErreichtDasPlugin() throws Exception {
        int port = freierPort();
        Map<String, String> seiten = Map.of(
                "/tiles/layers.json", "{\"layers\":[{\"id\":\"burgen:mauern\",\"version\":\"1\"}]}",
                "/tiles/layers/burgen/mauern.json", "{\"objects\":[{\"id\":\"nordtor\"}]}");
        HttpServer andere = andereKarte(p -> seiten.getOrDefault(p, "").getBytes(StandardCharsets.UTF_8));
        String basis = "http://127.0.0.1:" + andere.getAddress().getPort();
        // von points the plugin at the other map, from which it copies the layer list and the
        // layer burgen:mauern with its one object nordtor.
        try (var s = new Probeserver(ordner, config(port).replace("  von: \"\"", "  von: \"" + basis + "\""))) {
            var gedrueckt = new LinkedBlockingQueue<MapButtonPress>();
            s.zeile("enable Burgen");
            // The button id is the plugin name in lower case joined to the button's own id, so
            // Burgen and tor give burgen:tor, as in the JSON below; each press lands in the queue.
            MapButton tor = ((HeroicMapPlugin) s.server.plugin).createButton(() -> "Burgen", "tor", "Tor öffnen", "Open gate", gedrueckt::add);
            tor.attach("burgen:mauern", "nordtor");
            // suedtor is not an object of the copied layer, so the list below holds nordtor only.
            tor.attach("burgen:mauern", "suedtor");
            lauscht(s);
            Spieler alex = s.admin("Alex");
            s.zeile("send Alex heroicmap:karte {\"art\":\"web\"}");
            String token = nachricht(alex).get("token").getAsString();
            // Marking nordtor as pressed for Alex makes on true both in the list and in the press.
            tor.state(alex.getUniqueId(), "burgen:mauern", "nordtor", true);
            String web = "http://127.0.0.1:" + port + "/web/";
            var knoepfe = JsonParser.parseString(hole(web + "knoepfe", token).body()).getAsJsonObject().getAsJsonArray("knoepfe");
            // The list is fetched again, 100 ms apart, until it is not empty.
            for (int i = 0; i < 100 && knoepfe.isEmpty(); i++, Thread.sleep(100)) {
                knoepfe = JsonParser.parseString(hole(web + "knoepfe", token).body()).getAsJsonObject().getAsJsonArray("knoepfe");
            }
            assertEquals("[{\"ebene\":\"burgen:mauern\",\"objekt\":\"nordtor\",\"knopf\":\"burgen:tor\",\"label\":{\"de\":\"Tor öffnen\",\"en\":\"Open gate\"},\"on\":true}]",
                    knoepfe.toString(), "nur das Objekt, das die Webkarte zeigt");
            String rumpf = "{\"knopf\":\"burgen:tor\",\"ebene\":\"burgen:mauern\",\"objekt\":\"nordtor\"}";
            // Ein Rumpf, der einen anderen Spieler nennt, drückt höchstens für den des Tokens.
            for (String r : new String[] {rumpf + ",\"spieler\":\"" + java.util.UUID.randomUUID() + "\"", rumpf}) {
                var druck = HttpRequest.newBuilder(URI.create(web + "druecke")).header("Authorization", "Bearer " + token)
                        .POST(HttpRequest.BodyPublishers.ofString(r)).build();
                assertEquals(r.equals(rumpf), HttpClient.newHttpClient().send(druck, HttpResponse.BodyHandlers.ofString()).body().equals("{\"gedrueckt\":true}"));
            }
            assertEquals(new MapButtonPress(tor, alex.getUniqueId(), "burgen:mauern", "nordtor", true), gedrueckt.poll(10, TimeUnit.SECONDS));
            assertEquals(401, hole(web + "knoepfe", null).statusCode());
        } finally {
            // The other map is stopped even when an assertion fails.
            andere.stop(0);
        }
    }

    @Test
    void mitZertifikatSprichtDieKarteHttps() throws Exception {
        int port = freierPort();
        Path schluessel = ordner.resolve("schluessel.pem");
        Path zertifikat = ordner.resolve("zertifikat.pem");
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", schluessel.toString(),
                "-out", zertifikat.toString()).redirectErrorStream(true).start().waitFor());
        // karte.pem holds the certificate followed by the key, in the one file that the config
        // names.
        Files.writeString(ordner.resolve("karte.pem"), Files.readString(zertifikat) + Files.readString(schluessel));
        try (var s = new Probeserver(ordner, config(port).replace("  url: \"\"", "  url: \"\"\n  certificate: \"karte.pem\"\n  public-port: 8443"))) {
            s.zeile("heroicmap render");
            s.warteAuf("top-north-s4: fertig");
            lauscht(s);
            JsonObject w = nachricht(mitMod(s, "Alex"));
            assertEquals("https://127.0.0.1:8443/tiles", w.get("basis").getAsString());
            // A trust store with just this certificate, so the client accepts the server only when
            // it presents this certificate for 127.0.0.1.
            var vertraut = java.security.KeyStore.getInstance("PKCS12");
            vertraut.load(null, null);
            try (var in = Files.newInputStream(zertifikat)) {
                vertraut.setCertificateEntry("karte", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            var tm = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tm.init(vertraut);
            var tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(null, tm.getTrustManagers(), null);
            var r = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/tiles/top-north-s4/map.json"))
                    .header("Authorization", "Bearer " + w.get("token").getAsString()).build();
            var a = HttpClient.newBuilder().sslContext(tls).build().send(r, HttpResponse.BodyHandlers.ofString());
            assertEquals(200, a.statusCode());
            assertTrue(a.body().startsWith("{\"camera\":\"top-north\""), a.body());
        }
    }

    @Test
    void einAnderesPluginHaengtKnoepfeAnUndSiehtDenDruck() throws Exception {
        // Here the button is reached over the mod channel instead of the web map: knoepfe lists
        // the buttons of an object, druecke presses one, and disabling Burgen deletes its buttons.
        try (var s = new Probeserver(ordner, Probeserver.vorgabe())) {
            HeroicMapPlugin karte = (HeroicMapPlugin) s.server.plugin;
            s.zeile("enable Burgen");
            var gedrueckt = new LinkedBlockingQueue<MapButtonPress>();
            MapButton tor = karte.createButton(() -> "Burgen", "tor", "Tor öffnen", "Open gate", gedrueckt::add);
            tor.attach("burgen:mauern", "nordtor");
            Spieler alex = mitMod(s, "Alex");
            // Drops the willkommen reply to hallo.
            nachricht(alex);
            s.zeile("send Alex heroicmap:karte {\"art\":\"knoepfe\",\"ebene\":\"burgen:mauern\",\"objekt\":\"nordtor\"}");
            JsonObject k = nachricht(alex).getAsJsonArray("knoepfe").get(0).getAsJsonObject();
            assertEquals("burgen:tor", k.get("id").getAsString());
            assertEquals("Tor öffnen", k.getAsJsonObject("label").get("de").getAsString());
            tor.state(alex.getUniqueId(), "burgen:mauern", "nordtor", true);
            s.zeile("send Alex heroicmap:karte {\"art\":\"druecke\",\"knopf\":\"burgen:tor\",\"ebene\":\"burgen:mauern\",\"objekt\":\"nordtor\"}");
            MapButtonPress d = gedrueckt.poll(10, TimeUnit.SECONDS);
            assertEquals(new MapButtonPress(tor, alex.getUniqueId(), "burgen:mauern", "nordtor", true), d);
            // fremd is not of the form mod:layer, so attach throws.
            assertThrows(IllegalArgumentException.class, () -> tor.attach("fremd", "nordtor"));

            s.zeile("disable Burgen");
            // Once Burgen is disabled its button is deleted, so calls on it throw
            // IllegalStateException and the object lists no buttons.
            assertThrows(IllegalStateException.class, () -> tor.state(alex.getUniqueId(), "burgen:mauern", "nordtor"));
            s.zeile("send Alex heroicmap:karte {\"art\":\"knoepfe\",\"ebene\":\"burgen:mauern\",\"objekt\":\"nordtor\"}");
            assertEquals(0, nachricht(alex).getAsJsonArray("knoepfe").size());
        }
    }

    @Test
    void kopfVomSkinUndEbenenEinerAnderenKarte() throws Exception {
        // A 64×64 skin whose square with x and y from 8 to 15 is green with x added to the colour,
        // so pixel (8,8) is 0xff00aa08. png stores this skin, then (8,8) turns blue and anders
        // stores the changed skin.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 8; x < 16; x++) for (int y = 8; y < 16; y++) skin.setRGB(x, y, 0xff00aa00 + x);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(skin, "png", png);
        skin.setRGB(8, 8, 0xff0000ff);
        ByteArrayOutputStream anders = new ByteArrayOutputStream();
        ImageIO.write(skin, "png", anders);
        Map<String, String> seiten = Map.of(
                "/tiles/layers.json", "{\"layers\":[{\"id\":\"burgen:mauern\",\"version\":\"1\"},{\"id\":\"Falsch\",\"version\":\"1\"}]}",
                "/tiles/layers/burgen/mauern.json", "{\"objects\":[{\"id\":\"tor\",\"icon\":\"tor.png\",\"head\":\"cd12\"}]}");
        // The other map serves anders at /texture/cd12, png for any other texture path and for
        // tor.png, and the layer files from seiten.
        HttpServer andere = andereKarte(pfad -> pfad.equals("/texture/cd12") ? anders.toByteArray()
                : pfad.startsWith("/texture/") || pfad.endsWith("tor.png") ? png.toByteArray()
                : seiten.getOrDefault(pfad, "").getBytes(StandardCharsets.UTF_8));
        String basis = "http://127.0.0.1:" + andere.getAddress().getPort();
        // Skin addresses at textures.minecraft.net are pointed at the other map, so Alex's skin is
        // served as png.
        try (var s = new Probeserver(ordner, Probeserver.vorgabe().replace("http://textures.minecraft.net", basis)
                .replace("  von: \"\"", "  von: \"" + basis + "\""))) {
            // join takes the skin address as an extra word; its id is 64 characters of ab.
            s.zeile("join Alex " + basis + "/texture/" + "ab".repeat(32));
            Path koepfe = s.plugin().resolve("tiles/koepfe");
            // Ein Kopf entsteht erst als .<name>.neu daneben; nur fertige zählen.
            Predicate<Path> fertig = k -> !k.getFileName().toString().startsWith(".");
            for (int i = 0; i < 100 && !(Files.isDirectory(koepfe) && Files.list(koepfe).anyMatch(fertig)); i++) Thread.sleep(50);
            assertTrue(Files.list(koepfe).filter(fertig).anyMatch(k -> {
                try {
                    BufferedImage kopf = ImageIO.read(k.toFile());
                    // A finished head is the 8×8 square cut from the skin at (8,8), so its corner
                    // holds 0xff00aa08, the pixel of the unchanged png.
                    return kopf.getWidth() == 8 && kopf.getRGB(0, 0) == 0xff00aa00 + 8;
                } catch (java.io.IOException e) {
                    return false;
                }
            }));
            for (int i = 0; i < 100 && !s.logText().contains("Ebenen von"); i++) Thread.sleep(50);
            String log = s.logText();
            // The Falsch entry is reported as invalid, and the count below makes sure the report
            // appears exactly once.
            assertTrue(log.contains("INFO Ebenen von " + basis + ": layers.json: ein Eintrag ohne gültige id oder version"), log);
            // split with limit -1 keeps trailing empty parts, so the number of parts minus one is
            // the number of occurrences.
            assertEquals(1, log.split("Ebenen von", -1).length - 1, log);
            Path tiles = s.plugin().resolve("tiles");
            assertTrue(Files.readString(tiles.resolve("layers.json")).startsWith("{\"layers\":[{\"id\":\"burgen:mauern\",\"version\":"));
            // The copied layer file matches the served one byte for byte, and its icon tor.png is
            // copied beside it.
            assertEquals(seiten.get("/tiles/layers/burgen/mauern.json"), Files.readString(tiles.resolve("layers/burgen/mauern.json")));
            assertTrue(Files.isRegularFile(tiles.resolve("layers/burgen/tor.png")));
            // Der Kopf, den die Ebene nennt, kommt über die Warteschlange dazu.
            for (int i = 0; i < 100 && Files.list(koepfe).count() < 2; i++) Thread.sleep(50);
            // Two files: Alex's head and the head for cd12 named by the layer.
            assertEquals(2, Files.list(koepfe).count());
        } finally {
            andere.stop(0);
        }
    }

    @Test
    void hinterDemProxyKommtDerNameVonIhm() throws Exception {
        // spigot.yml turns bungeecord on, and proxy lobby supplies the name the proxy gives this
        // server; willkommen then carries that name as karte and as backend.
        Files.writeString(ordner.resolve("spigot.yml"), "settings:\n  bungeecord: true\n");
        try (var s = new Probeserver(ordner, Probeserver.vorgabe())) {
            s.zeile("proxy lobby");
            Spieler alex = mitMod(s, "Alex");
            JsonObject w = nachricht(alex);
            assertEquals("lobby", w.get("karte").getAsString());
            assertEquals("lobby", w.get("backend").getAsString());
            assertTrue(s.logText().contains("Der Proxy nennt diesen Server lobby"));
        }
    }
}
