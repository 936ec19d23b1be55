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
 *   serve --listen <host:port> --tiles <folder> --secret <file> [--protect <tree>]...
 *     serves the tile folder as plain files under /tiles/ over HTTP, with ETag and 304. A protected
 *     tree's folder answers only to "Authorization: Bearer <token>", a token signed with the
 *     secret: base64url(uuid:expiry seconds) "." base64url(HMAC-SHA256). Prints "lauscht auf
 *     <address>" once it listens.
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
                + o.getOrDefault("scale", "1") + ",\"quality\":\"good\",\"regions\":" + regionen.size()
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
            http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(host, Integer.parseInt(listen.substring(i + 1))), 16);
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
                        && !gilt(x.getRequestHeaders().getFirst("Authorization"), geheimnis)) {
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
        http.start();
        System.out.println("lauscht auf " + listen);
    }

    /** Whether the header carries a token signed with the secret that has not expired. */
    static boolean gilt(String kopf, byte[] geheimnis) {
        if (kopf == null || !kopf.startsWith("Bearer ")) return false;
        String[] t = kopf.substring(7).strip().split("\\.");
        if (t.length != 2) return false;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(geheimnis, "HmacSHA256"));
            byte[] soll = mac.doFinal(t[0].getBytes(StandardCharsets.US_ASCII));
            if (!java.security.MessageDigest.isEqual(soll, java.util.Base64.getUrlDecoder().decode(t[1]))) return false;
            String[] inhalt = new String(java.util.Base64.getUrlDecoder().decode(t[0]), StandardCharsets.UTF_8).split(":");
            return inhalt.length == 2 && Long.parseLong(inhalt[1]) > System.currentTimeMillis() / 1000;
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
