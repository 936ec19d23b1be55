/*
 * Stand-in for the outside map renderer: not a renderer. It reads the world it is given and computes
 * every figure it prints from it.
 *   estimate --world <folder> --tiles <folder> --camera <camera> [--scale <n>]
 *     prints one JSON line: "s" and "bytes" as [low, high], "tiles" as [low, high] and "enough",
 *     whether the free space below the tile folder holds the high end; "{}" for a world without
 *     saved chunks.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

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
            default -> {
                System.err.println("unknown command " + args[0]);
                System.exit(2);
            }
        }
    }

    static Map<String, String> optionen(String[] args) {
        HashMap<String, String> o = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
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
}
