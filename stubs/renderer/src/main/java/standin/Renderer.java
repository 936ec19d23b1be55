/*
 * Stand-in for the outside map renderer: not a renderer. It reads the world it is given and computes
 * every figure it prints from it.
 *   estimate --world <folder> --tiles <folder> --camera <camera> [--scale <n>]
 *     prints one JSON line: "s" and "bytes" as [low, high], "tiles" as [low, high] and "enough",
 *     whether the free space below the tile folder holds the high end; "{}" for a world without
 *     saved chunks.
 *   render|update --world <folder> --tiles <folder> --tree <folder> --camera <camera> [--scale <n>]
 *       [--areas <file>] [--assets <folder>]... [--client-jar]
 *     draws one tree into <tiles>/<tree>: one plain tile 0/<x>/<z>.png per region file with chunks, then
 *     map.json and manifest. It says which areas and textures it used, prints "fortschritt i/n"
 *     per region and ends with one outcome line. lauf.offen lies in the tree's folder while it
 *     runs. An update needs a finished full run. Without assets or client jar it fails.
 *   serve --listen <host:port> --tiles <folder> --secret <file> [--protect <tree>]... [--certificate <pem>]
 *     serves the tile folder as plain files under /tiles/ over HTTP, with ETag and 304; over HTTPS
 *     with a PEM file that holds the certificate and its PKCS#8 key. A protected tree's folder
 *     answers only to "Authorization: Bearer <token>", a token signed with the secret:
 *     base64url(uuid:expiry seconds) "." base64url(HMAC-SHA256). Prints "lauscht auf <address>"
 *     once it listens. Under /web/ it answers a valid token with what only the plugin knows, for
 *     the player the token names: GET /web/knoepfe, GET /web/kopf and POST /web/druecke (body
 *     {"knopf","ebene","objekt"}) go to the plugin as a line "frage <n> <json>" on standard output,
 *     and its line "antwort <n> <json>" on standard input is the answer; GET /web/koepfe lists the
 *     heads the plugin told as new ("kopf <hash> <name>" on standard input).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public final class Renderer {

    private Renderer() {}

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: heroicmap-renderer estimate --world <folder> --tiles <folder> --camera <camera> [--scale <n>]");
            System.exit(2);
        }
        Map<String, String> o = optionen(args);
        switch (args[0]) {
            case "estimate" -> System.out.println(schaetze(Path.of(o.get("world")), Path.of(o.get("tiles")),
                    Integer.parseInt(o.getOrDefault("scale", "1"))));
            case "render", "update" -> System.exit(zeichne(args[0].equals("update"), args, o));
            case "serve" -> diene(args, o);
            default -> {
                System.err.println("unknown command " + args[0]);
                System.exit(2);
            }
        }
    }

    static Map<String, String> optionen(String[] args) {
        HashMap<String, String> o = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            boolean wert = i + 1 < args.length && !args[i + 1].startsWith("--");
            o.put(args[i].replaceFirst("^--", ""), wert ? args[++i] : "true");
        }
        return o;
    }

    /** The region files of the world and its two other dimensions. */
    static List<Path> regionen(Path welt) throws IOException {
        ArrayList<Path> raus = new ArrayList<>();
        for (Path r : List.of(welt.resolve("region"), welt.resolve("DIM-1/region"), welt.resolve("DIM1/region"))) {
            if (!Files.isDirectory(r)) continue;
            try (Stream<Path> l = Files.list(r)) {
                l.filter(p -> p.getFileName().toString().endsWith(".mca")).sorted().forEach(raus::add);
            }
        }
        return raus;
    }

    /** Saved chunks of a region file: the set entries of its table of 1024 locations. */
    static int chunks(Path region) throws IOException {
        byte[] tafel;
        try (InputStream in = Files.newInputStream(region)) {
            tafel = in.readNBytes(4096);
        }
        int n = 0;
        for (int i = 0; i + 3 < tafel.length; i += 4) {
            if ((tafel[i] | tafel[i + 1] | tafel[i + 2] | tafel[i + 3]) != 0) n++;
        }
        return n;
    }

    static String schaetze(Path welt, Path kacheln, int scale) throws IOException {
        long chunks = 0;
        for (Path r : regionen(welt)) chunks += chunks(r);
        if (chunks == 0) return "{}";
        // A tile of 256 pixels holds this many chunks on a side at this scale.
        long seite = Math.max(1, 256 / (16L * scale));
        long tilesNiedrig = (chunks + seite * seite - 1) / (seite * seite);
        long tilesHoch = Math.min(chunks, tilesNiedrig * 4);
        long sNiedrig = Math.max(1, chunks * scale * scale / 500);
        long sHoch = sNiedrig * 3;
        long bytesNiedrig = tilesNiedrig * 8_000;
        long bytesHoch = tilesHoch * 40_000;
        Path da = kacheln.toAbsolutePath();
        while (da != null && !Files.exists(da)) da = da.getParent();
        boolean genug = da != null && Files.getFileStore(da).getUsableSpace() >= bytesHoch;
        return "{\"s\":[" + sNiedrig + "," + sHoch + "],\"bytes\":[" + bytesNiedrig + "," + bytesHoch
                + "],\"tiles\":[" + tilesNiedrig + "," + tilesHoch + "],\"enough\":" + genug + "}";
    }

    /** Draws one tree; the exit code. */
    static int zeichne(boolean update, String[] args, Map<String, String> o) throws IOException {
        Path baum = Path.of(o.get("tiles")).resolve(o.get("tree"));
        if (update && !Files.isRegularFile(baum.resolve("map.json"))) {
            System.out.println("Fehler: noch kein voller Lauf: erst /heroicmap render " + o.get("tree"));
            return 3;
        }
        List<String> assets = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--assets")) assets.add(args[i + 1]);
        }
        for (String a : assets) {
            long n;
            try (Stream<Path> l = Files.walk(Path.of(a))) {
                n = l.filter(Files::isRegularFile).count();
            }
            System.out.println("assets: " + a + " (" + n + " Dateien)");
        }
        if (o.containsKey("client-jar")) {
            System.out.println("texturen: Client-Jar von Mojang, zugestimmt; der Stand-in lädt es nicht");
        } else if (assets.isEmpty()) {
            System.out.println("Fehler: keine Texturen: weder Assets noch Zustimmung zum Client-Jar");
            return 2;
        }
        if (o.containsKey("areas")) {
            String text = Files.readString(Path.of(o.get("areas")), StandardCharsets.UTF_8);
            System.out.println("gebiete: " + (text.split("\"quality\"", -1).length - 1) + " aus " + o.get("areas"));
        }
        Files.createDirectories(baum);
        Path offen = baum.resolve("lauf.offen");
        Files.writeString(offen, String.join(" ", args));
        List<Path> regionen = regionen(Path.of(o.get("world")));
        StringBuilder manifest = new StringBuilder();
        int kacheln = 0;
        for (int i = 0; i < regionen.size(); i++) {
            Path r = regionen.get(i);
            int chunks = chunks(r);
            if (chunks > 0) {
                String[] xz = r.getFileName().toString().split("\\.");
                // Zoom 0, one tile per region of 512 blocks; the other dimensions keep a folder of their own.
                String name = (r.getParent().getParent().equals(Path.of(o.get("world"))) ? "" : r.getParent().getParent().getFileName() + "/")
                        + "0/" + xz[1] + "/" + xz[2] + ".png";
                byte[] png = kachel(chunks);
                Files.createDirectories(baum.resolve(name).getParent());
                Files.write(baum.resolve(name), png);
                manifest.append(name).append(' ').append(png.length).append('\n');
                kacheln++;
            }
            System.out.println("fortschritt " + (i + 1) + "/" + regionen.size());
        }
        Files.writeString(baum.resolve("manifest"), manifest.toString());
        Files.writeString(baum.resolve("map.json"), "{\"camera\":\"" + o.get("camera") + "\",\"scale\":"
                + o.getOrDefault("scale", "1") + ",\"regions\":" + regionen.size()
                + ",\"tiles\":" + kacheln + "}");
        Files.delete(offen);
        System.out.println("fertig: " + kacheln + " Kacheln aus " + regionen.size() + " Regionen");
        return 0;
    }

    /** A plain tile whose grey shows how many chunks the region holds. */
    static byte[] kachel(int chunks) throws IOException {
        BufferedImage b = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int grau = 255 * Math.min(chunks, 1024) / 1024;
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) b.setRGB(x, y, grau * 0x010101);
        }
        ByteArrayOutputStream aus = new ByteArrayOutputStream();
        ImageIO.write(b, "png", aus);
        return aus.toByteArray();
    }

    /** Serves the tile folder until the process ends. */
    static void diene(String[] args, Map<String, String> o) throws IOException {
        String listen = o.get("listen");
        int i = listen.lastIndexOf(':');
        String host = listen.substring(0, i).replaceAll("^\\[|\\]$", "");
        Path kacheln = Path.of(o.get("tiles")).toAbsolutePath().normalize();
        byte[] geheimnis = Files.readString(Path.of(o.get("secret"))).strip().getBytes(StandardCharsets.UTF_8);
        List<String> geschuetzt = new ArrayList<>();
        for (int k = 0; k + 1 < args.length; k++) {
            if (args[k].equals("--protect")) geschuetzt.add(args[k + 1]);
        }
        com.sun.net.httpserver.HttpServer http;
        try {
            java.net.InetSocketAddress an = new java.net.InetSocketAddress(host, Integer.parseInt(listen.substring(i + 1)));
            if (o.containsKey("certificate")) {
                com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(an, 16);
                https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls(Path.of(o.get("certificate")))));
                http = https;
            } else {
                http = com.sun.net.httpserver.HttpServer.create(an, 16);
            }
        } catch (IOException e) {
            System.out.println("Fehler: " + listen + " belegt: " + e.getMessage());
            System.exit(1);
            return;
        }
        http.createContext("/tiles/", x -> {
            try (x) {
                Path datei = kacheln.resolve(x.getRequestURI().getPath().substring("/tiles/".length())).normalize();
                Path teil = datei.startsWith(kacheln) && !datei.equals(kacheln) ? kacheln.relativize(datei) : null;
                if (teil == null || !Files.isRegularFile(datei)) {
                    x.sendResponseHeaders(404, -1);
                    return;
                }
                if (geschuetzt.contains(teil.getName(0).toString())
                        && spieler(x.getRequestHeaders().getFirst("Authorization"), geheimnis) == null) {
                    x.sendResponseHeaders(401, -1);
                    return;
                }
                String etag = "\"" + Files.size(datei) + "-" + Files.getLastModifiedTime(datei).toMillis() + "\"";
                x.getResponseHeaders().set("ETag", etag);
                if (etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
                    x.sendResponseHeaders(304, -1);
                    return;
                }
                byte[] inhalt = Files.readAllBytes(datei);
                String name = datei.getFileName().toString();
                x.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                        : name.endsWith(".png") ? "image/png" : "application/octet-stream");
                x.sendResponseHeaders(200, inhalt.length);
                x.getResponseBody().write(inhalt);
            }
        });
        http.createContext("/web/", x -> {
            try (x) {
                String wer = spieler(x.getRequestHeaders().getFirst("Authorization"), geheimnis);
                String art = x.getRequestURI().getPath().substring("/web/".length());
                boolean post = x.getRequestMethod().equals("POST");
                String antwort;
                if (wer == null) {
                    x.sendResponseHeaders(401, -1);
                    return;
                } else if (art.equals("koepfe") && !post) {
                    StringBuilder b = new StringBuilder();
                    neueKoepfe.forEach((hash, name) -> b.append(b.length() == 0 ? "" : ",").append('"').append(hash).append("\":\"").append(name).append('"'));
                    antwort = "{" + b + "}";
                } else if (art.equals("knoepfe") && !post || art.equals("kopf") && !post || art.equals("druecke") && post) {
                    String rumpf = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll("[\\r\\n]", " ");
                    antwort = frage("{\"art\":\"" + art + "\",\"spieler\":\"" + wer + "\"" + (post ? ",\"druck\":" + rumpf : "") + "}");
                } else {
                    x.sendResponseHeaders(404, -1);
                    return;
                }
                if (antwort == null) {
                    x.sendResponseHeaders(504, -1);
                    return;
                }
                byte[] inhalt = antwort.getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", "application/json");
                x.sendResponseHeaders(200, inhalt.length);
                x.getResponseBody().write(inhalt);
            }
        });
        Thread plugin = new Thread(() -> {
            java.io.BufferedReader ein = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String z; (z = ein.readLine()) != null; ) {
                    String[] t = z.split(" ", 3);
                    if (t.length < 3) continue;
                    if (t[0].equals("antwort")) {
                        java.util.concurrent.CompletableFuture<String> f = offen.get(t[1]);
                        if (f != null) f.complete(t[2]);
                    } else if (t[0].equals("kopf")) {
                        neueKoepfe.put(t[1], t[2]);
                    }
                }
            } catch (IOException e) {
                System.out.println("Fehler: " + e.getMessage());
            }
        });
        plugin.setDaemon(true);
        plugin.start();
        http.start();
        System.out.println("lauscht auf " + listen);
    }

    /** The heads the plugin told as new: texture hash to the name of the head under koepfe/. */
    private static final Map<String, String> neueKoepfe = new java.util.concurrent.ConcurrentHashMap<>();
    /** Questions to the plugin that wait for its answer, by number. */
    private static final Map<String, java.util.concurrent.CompletableFuture<String>> offen = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicLong gefragt = new java.util.concurrent.atomic.AtomicLong();

    /** Asks the plugin; its answer, or null when none came within ten seconds. */
    static String frage(String json) {
        String n = String.valueOf(gefragt.incrementAndGet());
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        offen.put(n, f);
        System.out.println("frage " + n + " " + json);
        try {
            return f.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            offen.remove(n);
        }
    }

    /** The SSL context from a PEM file with the certificates and the PKCS#8 key of the server. */
    static javax.net.ssl.SSLContext tls(Path pem) throws IOException {
        String text = Files.readString(pem, StandardCharsets.US_ASCII);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----").matcher(text);
        try {
            List<java.security.cert.Certificate> kette = new ArrayList<>();
            java.security.PrivateKey schluessel = null;
            while (m.find()) {
                byte[] der = java.util.Base64.getMimeDecoder().decode(m.group(2));
                if (m.group(1).equals("CERTIFICATE")) {
                    kette.add(java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der)));
                } else if (m.group(1).equals("PRIVATE KEY")) {
                    java.security.spec.PKCS8EncodedKeySpec spec = new java.security.spec.PKCS8EncodedKeySpec(der);
                    schluessel = java.security.KeyFactory.getInstance(kette.isEmpty() || kette.get(0).getPublicKey().getAlgorithm().equals("RSA")
                            ? "RSA" : kette.get(0).getPublicKey().getAlgorithm()).generatePrivate(spec);
                }
            }
            if (kette.isEmpty() || schluessel == null) throw new IOException(pem + ": no CERTIFICATE or PRIVATE KEY block");
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("server", schluessel, new char[0], kette.toArray(java.security.cert.Certificate[]::new));
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, new char[0]);
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(pem + ": " + e.getMessage(), e);
        }
    }

    /** The player's UUID when the header carries a token signed with the secret that has not expired; else null. */
    static String spieler(String kopf, byte[] geheimnis) {
        if (kopf == null || !kopf.startsWith("Bearer ")) return null;
        String[] t = kopf.substring(7).strip().split("\\.");
        if (t.length != 2) return null;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(geheimnis, "HmacSHA256"));
            byte[] soll = mac.doFinal(t[0].getBytes(StandardCharsets.US_ASCII));
            if (!java.security.MessageDigest.isEqual(soll, java.util.Base64.getUrlDecoder().decode(t[1]))) return null;
            String[] inhalt = new String(java.util.Base64.getUrlDecoder().decode(t[0]), StandardCharsets.UTF_8).split(":");
            return inhalt.length == 2 && Long.parseLong(inhalt[1]) > System.currentTimeMillis() / 1000 ? inhalt[0] : null;
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
