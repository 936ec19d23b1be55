/*
 * Stand-in for the outside map renderer: not a renderer. It reads the world it is given and computes
 * every figure it prints from it.
 *   estimate --world <folder> --tiles <folder> --camera <camera> [--scale <n>]
 *     prints one JSON line: "s" and "bytes" as [low, high], "tiles" as [low, high] and "enough",
 *     whether the free space below the tile folder holds the high end; "{}" for a world without
 *     saved chunks.
 *   render|update --world <folder> --tiles <folder> --tree <folder> --camera <camera> [--scale <n>]
 *       [--areas <file>] [--assets <folder>]... [--client-jar] [--flat]
 *     draws one tree into <tiles>/<tree>: at <scale> pixels a block, plain tiles 0/<x>/<z>.png of up to
 *     16 chunks on a side where chunks are saved, and unless flat their relief layer
 *     relief/0/<x>/<z>.webp (lossless, the codes in the red channel) baked into the tiles as a
 *     slope; then map.json (scale, tileSize, tiles, relief, reliefTiles) and the manifest of all files.
 *     It says which areas and textures it used, prints "fortschritt i/n" per region and ends with
 *     one outcome line. lauf.offen lies in the tree's folder while it runs. An update needs a
 *     finished full run. Without assets or client jar it fails.
 *   serve --listen <host:port> --tiles <folder> --secret <file> [--protect <tree>]... [--certificate <pem>]
 *     serves the tile folder as plain files under /tiles/ over HTTP, with ETag and 304; over HTTPS
 *     with a PEM file that holds the certificate and its PKCS#8 key. A protected tree's folder
 *     answers only to "Authorization: Bearer <token>", a token signed with the secret:
 *     base64url(uuid:expiry seconds) "." base64url(HMAC-SHA256). Prints "lauscht auf <address>"
 *     once it listens. Under /web/ it answers a valid token with what only the plugin knows, for
 *     the player the token names: GET /web/knoepfe, GET /web/kopf and POST /web/druecke (body
 *     {"knopf","ebene","objekt"}, handed on as a string under "druck") go to the plugin as a line
 *     "frage <n> <json>" on standard output, and its line "antwort <n> <json>" on standard input
 *     is the answer; GET /web/koepfe lists the heads the plugin told as new ("kopf <hash> <name>"
 *     on standard input).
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
        int scale = Integer.parseInt(o.getOrDefault("scale", "1"));
        // A tile holds k chunks on a side at scale pixels a block; tiles are zoom 0 of {z}/{x}/{y}.
        int k = Math.max(1, 16 / scale);
        boolean relief = !o.containsKey("flat");
        // The saved chunks of each dimension (its folder prefix), with the chunk count of their region.
        Map<String, Map<Long, Integer>> gespeichert = new java.util.TreeMap<>();
        for (int i = 0; i < regionen.size(); i++) {
            Path r = regionen.get(i);
            String[] xz = r.getFileName().toString().split("\\.");
            String vorn = r.getParent().getParent().equals(Path.of(o.get("world"))) ? "" : r.getParent().getParent().getFileName() + "/";
            byte[] tafel;
            try (InputStream in = Files.newInputStream(r)) {
                tafel = in.readNBytes(4096);
            }
            int n = chunks(r);
            for (int c = 0; c * 4 + 3 < tafel.length; c++) {
                if ((tafel[c * 4] | tafel[c * 4 + 1] | tafel[c * 4 + 2] | tafel[c * 4 + 3]) == 0) continue;
                gespeichert.computeIfAbsent(vorn, v -> new HashMap<>())
                        .put(schluessel(Integer.parseInt(xz[1]) * 32 + c % 32, Integer.parseInt(xz[2]) * 32 + c / 32), n);
            }
            System.out.println("fortschritt " + (i + 1) + "/" + regionen.size());
        }
        StringBuilder manifest = new StringBuilder();
        int kacheln = 0;
        for (Map.Entry<String, Map<Long, Integer>> d : gespeichert.entrySet()) {
            java.util.Set<Long> kachelnHier = new java.util.TreeSet<>();
            for (long c : d.getValue().keySet()) kachelnHier.add(schluessel(Math.floorDiv((int) (c >> 32), k), Math.floorDiv((int) c, k)));
            for (long t : kachelnHier) {
                int tx = (int) (t >> 32);
                int tz = (int) t;
                BufferedImage[] bild = kachel(d.getValue(), tx, tz, k, scale, relief);
                String name = d.getKey() + "0/" + tx + "/" + tz + ".png";
                manifest.append(schreibe(baum, name, bild[0], "png")).append('\n');
                if (relief) manifest.append(schreibe(baum, d.getKey() + "relief/0/" + tx + "/" + tz + ".webp", bild[1], "webp")).append('\n');
                kacheln++;
            }
        }
        Files.writeString(baum.resolve("manifest"), manifest.toString());
        Files.writeString(baum.resolve("map.json"), "{\"camera\":\"" + o.get("camera") + "\",\"scale\":" + scale
                + ",\"tileSize\":" + 16 * scale * k + ",\"tiles\":\"{z}/{x}/{y}.png\"" + (relief
                ? ",\"relief\":\"slope\",\"reliefTiles\":\"relief/{z}/{x}/{y}.webp\"" : "") + ",\"regions\":" + regionen.size() + "}");
        Files.delete(offen);
        System.out.println("fertig: " + kacheln + " Kacheln aus " + regionen.size() + " Regionen");
        return 0;
    }

    private static long schluessel(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    /**
     * A plain tile and its relief layer. A saved chunk is grey by how many chunks its region holds;
     * its relief code comes from which neighbours are saved (a saved chunk stands one step above an
     * unsaved one): the east-west and south-north steps, clamped to -4..4 and shifted by 4, as a grey
     * in the relief layer and baked into the tile's grey as a slope. Unsaved chunks stay clear.
     */
    static BufferedImage[] kachel(Map<Long, Integer> chunks, int tx, int tz, int k, int scale, boolean relief) {
        int seite = 16 * scale * k;
        BufferedImage b = new BufferedImage(seite, seite, BufferedImage.TYPE_INT_ARGB);
        BufferedImage r = new BufferedImage(seite, seite, BufferedImage.TYPE_INT_ARGB);
        for (int cz = 0; cz < k; cz++) {
            for (int cx = 0; cx < k; cx++) {
                int x = tx * k + cx;
                int z = tz * k + cz;
                Integer n = chunks.get(schluessel(x, z));
                if (n == null) continue;
                int d = (chunks.containsKey(schluessel(x + 1, z)) ? 1 : 0) - (chunks.containsKey(schluessel(x - 1, z)) ? 1 : 0)
                        + (chunks.containsKey(schluessel(x, z + 1)) ? 1 : 0) - (chunks.containsKey(schluessel(x, z - 1)) ? 1 : 0);
                int code = Math.max(-4, Math.min(4, 4 * d)) + 4;
                float faktor = relief ? Math.max(0.76f, Math.min(1.24f, 1 + 0.12f * ((code - 4) / 2f))) : 1;
                int grau = Math.min(255, Math.round((64 + 128 * Math.min(n, 1024) / 1024) * faktor));
                for (int py = 0; py < 16 * scale; py++) {
                    for (int px = 0; px < 16 * scale; px++) {
                        b.setRGB(cx * 16 * scale + px, cz * 16 * scale + py, 0xFF000000 | grau * 0x010101);
                        r.setRGB(cx * 16 * scale + px, cz * 16 * scale + py, 0xFF000000 | code * 0x010101);
                    }
                }
            }
        }
        return new BufferedImage[] {b, r};
    }

    /** Writes an image under the tree, PNG or lossless WebP; its manifest line. */
    static String schreibe(Path baum, String name, BufferedImage bild, String art) throws IOException {
        byte[] daten;
        if (art.equals("webp")) {
            daten = com.sksamuel.scrimage.ImmutableImage.fromAwt(bild).bytes(com.sksamuel.scrimage.webp.WebpWriter.DEFAULT.withLossless());
        } else {
            ByteArrayOutputStream aus = new ByteArrayOutputStream();
            ImageIO.write(bild, art, aus);
            daten = aus.toByteArray();
        }
        Files.createDirectories(baum.resolve(name).getParent());
        Files.write(baum.resolve(name), daten);
        return name + " " + daten.length;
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
        javax.net.ssl.SSLContext zertifikat = null;
        try {
            if (o.containsKey("certificate")) zertifikat = tls(Path.of(o.get("certificate")));
        } catch (IOException e) {
            System.out.println("Fehler: Zertifikat " + o.get("certificate") + " nicht geladen: " + (e instanceof java.nio.file.NoSuchFileException ? "fehlt" : e.getMessage()));
            System.exit(1);
            return;
        }
        com.sun.net.httpserver.HttpServer http;
        try {
            java.net.InetSocketAddress an = new java.net.InetSocketAddress(host, Integer.parseInt(listen.substring(i + 1)));
            if (zertifikat != null) {
                com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(an, 16);
                https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(zertifikat));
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
                    // The body is data: a JSON string, so it names no player of its own.
                    String rumpf = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\p{Cntrl}", " ")
                            .replace("\\", "\\\\").replace("\"", "\\\"");
                    antwort = frage("{\"art\":\"" + art + "\",\"spieler\":\"" + wer + "\"" + (post ? ",\"druck\":\"" + rumpf + "\"" : "") + "}");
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
