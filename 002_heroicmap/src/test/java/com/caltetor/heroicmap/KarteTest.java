/*
 * Tests the map's own tile drawing, relief shading, tile trees offered by the server, the web map
 * request and teleport heights. All tests share one game session and one local HTTP server, set up
 * once in starte. starte writes a world of three region files, runs the renderer program to bake a
 * tile tree, and serves that tree together with a patched map.json and a flat height cell.
 * willkommen joins a world and sends the server's welcome message pointing at this server; kachel
 * reads back the pixels the map holds for tile 0/0/0. Tests change shared settings, so
 * derBaumDesServers... sets relief and clears the tile cache on entry and exit.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KarteTest {

    @TempDir
    static Path ordner;

    /** Die Pixel der Kachel 0/0/0 des Satzes, wie die Karte sie zeigt. */
    private static int[] kachel(Satz s) {
        // lage gives where tile and relief files of the set lie; kachel loads tile 0/0/0 with its
        // relief layer and returns a texture id, whose texture is read back as a DynamicTexture.
        Karte.Lage lage = Karte.KACHELN.lage(s);
        var id = Karte.KACHELN.kachel(lage.pfad(s.ordner(), lage.kacheln(), 0, 0), Relief.von(s.ordner()),
                lage.pfad(s.ordner(), lage.relief(), 0, 0));
        NativeImage b = ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(id)).getPixels();
        int[] p = new int[b.getWidth() * b.getHeight()];
        // Pixels are copied row by row: index i is x = i % width, y = i / width, so in a 256-wide
        // tile index 300 is x 44, y 1.
        for (int i = 0; i < p.length; i++) p[i] = b.getPixel(i % b.getWidth(), i / b.getWidth());
        return p;
    }

    private static HttpServer server;
    private static String basis;
    private Probespiel s;
    /**
     * A list that tolerates concurrent adds, because the opener may run on another thread than the
     * one polling it in warte.
     */
    private final List<URI> geoeffnet = new CopyOnWriteArrayList<>();
    /** Wie der Mod den Browser öffnet: durch SDL. */
    private final java.util.function.Consumer<URI> sdl = Webkarte.oeffnen;

    /** Der Baum, den der Renderer des Stand-ins aus einer Welt von drei Regionen zeichnete. */
    private static Path baum;

    @BeforeAll
    void starte() throws Exception {
        Path welt = Files.createDirectories(ordner.resolve("server/world/region"));
        for (int r = 0; r < 3; r++) {
            // 8192 bytes is the size of the two 4096-byte header tables of the region file format;
            // the loop sets the last byte of the first 20 four-byte entries.
            byte[] tafel = new byte[8192];
            for (int i = 0; i < 20; i++) tafel[i * 4 + 3] = 1;
            Files.write(welt.resolve("r." + r + ".0.mca"), tafel);
        }
        Path kacheln = ordner.resolve("server/tiles");
        // stderr is merged into stdout so that one readAllBytes drains all output; the run counts
        // only if the output contains "fertig" and the exit code is 0.
        Process renderer = new ProcessBuilder(Path.of("../stubs/renderer/heroicmap-renderer").toAbsolutePath().toString(), "render",
                "--world", welt.getParent().toString(), "--tiles", kacheln.toString(), "--tree", "top-north-s4", "--camera", "top-north",
                "--scale", "4", "--client-jar").redirectErrorStream(true).start();
        assertTrue(new String(renderer.getInputStream().readAllBytes()).contains("fertig") && renderer.waitFor() == 0);
        baum = kacheln.resolve("top-north-s4");
        // Die map.json des Renderers, dazu die Höhen für den Teleport.
        byte[] karte = Files.readString(baum.resolve("map.json"))
                .replaceFirst("\\{", "{\"minY\":-64,\"maxY\":319,\"ground\":\"../ground/{x}.{z}.bin\",\"groundCell\":1,").getBytes();
        // Eine Höhenzelle: überall Höhe 100, als 16 Bit little endian, deflate-gepackt.
        byte[] werte = new byte[2 * 512 * 512];
        for (int i = 0; i < werte.length; i += 2) werte[i] = 100;
        java.util.zip.Deflater d = new java.util.zip.Deflater();
        d.setInput(werte);
        d.finish();
        byte[] puffer = new byte[1 << 20];
        // copyOf trims the 1 MiB buffer to the byte count the single deflate call returns.
        byte[] zelle = java.util.Arrays.copyOf(puffer, d.deflate(puffer));
        // Port 0 lets the system choose a free port, which is then read back into basis.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/tiles/", x -> {
            String p = x.getRequestURI().getPath();
            // Paths inside the tree resolve under baum; normalize together with the
            // startsWith(baum) check below keeps "../" paths out, and any other path maps to baum
            // itself, a folder, which then gets 404.
            Path datei = p.startsWith("/tiles/top-north-s4/") ? baum.resolve(p.substring("/tiles/top-north-s4/".length())).normalize() : baum;
            // Any path ending in map.json gets the patched copy, ground cells named 6.* get the
            // flat cell, other ground cells get 404, and the rest is read from disk if it is a
            // file inside the tree.
            byte[] b = p.endsWith("map.json") ? karte
                    : p.startsWith("/tiles/ground/6.") ? zelle : p.startsWith("/tiles/ground/") ? null
                    : datei.startsWith(baum) && Files.isRegularFile(datei) ? Files.readAllBytes(datei) : null;
            // A length of -1 sends the 404 with no body.
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        basis = "http://127.0.0.1:" + server.getAddress().getPort() + "/tiles";
        s = new Probespiel(ordner);
        // From here on, opened URIs are only recorded, so no test starts a real browser unless it
        // swaps the opener itself.
        Webkarte.oeffnen = geoeffnet::add;
    }

    @AfterAll
    void ende() throws Exception {
        s.close();
        server.stop(0);
    }

    /** Betritt die Welt und bekommt den Willkommen-Block des Servers mit seinem Baum. */
    private void willkommen(String welt) throws Exception {
        willkommen(welt, "");
    }

    private void willkommen(String welt, String mehr) throws Exception {
        // The welcome allows the web map and offers one tree at basis with token a.b; mehr is
        // spliced in before "basis", so it must end with a comma.
        s.zeilen("join 127.0.0.1:25565 " + welt, "tick", "server {\"art\":\"willkommen\",\"web\":true," + mehr
                + "\"basis\":\"" + basis + "\",\"baeume\":[\"top-north-s4\"],\"token\":\"a.b\"}");
        s.warte(() -> Karte.satz(Minecraft.getInstance()) != null && "top-north-s4".equals(Karte.satz(Minecraft.getInstance()).name()));
    }

    @Test
    void ohneDownloadZeichnetDerModSelbstMitRelief() throws Exception {
        // Ein anderes Relief tönt die eigenen Kacheln um.
        s.zeilen("join 127.0.0.1:25565 eigen", "tick 45");
        Satz eigen = Karte.satz(Minecraft.getInstance());
        s.warte(() -> Files.isRegularFile(eigen.ordner().resolve("relief/0/0/0.png")));
        s.zeilen("key karte");
        s.warte(() -> s.schirm().contains("textures: "));
        // Each click moves the relief mode on; from the state this test starts in, the first click
        // shows shadows and the second flat.
        s.zeilen("click Map settings", "click Relief");
        assertTrue(s.schirm().contains("Relief: shadows"));
        int[] schatten = kachel(eigen);
        s.zeilen("click Relief");
        assertTrue(s.schirm().contains("Relief: flat"));
        assertFalse(java.util.Arrays.equals(schatten, kachel(eigen)));
        s.zeilen("esc", "esc");
    }

    @Test
    void derBaumDesServersWirdGeladenUndMitSeinerReliefschichtUmgetoent() throws Exception {
        // Starting from slope with an empty tile cache means the first kachel call loads the
        // served tree fresh.
        Minimap.INSTANZ.setzeRelief(Relief.Art.SLOPE);
        Karte.KACHELN.leeren();
        willkommen("download");
        Satz satz = Karte.satz(Minecraft.getInstance());
        assertEquals(4, satz.massstab(), "der Maßstab aus der map.json");
        // Reads the baked PNG as 256 by 256 ARGB values row by row, the same layout that kachel
        // returns.
        int[] gebacken = ImageIO.read(baum.resolve("0/0/0.png").toFile()).getRGB(0, 0, 256, 256, null, 0, 256);
        assertArrayEquals(gebacken, kachel(satz), "gezeigt, wie der Renderer sie backte");
        // From slope, two clicks reach flat.
        s.zeilen("key karte", "click Map settings", "click Relief: slope", "click Relief: shadows");
        assertTrue(s.schirm().contains("Relief: flat"));
        int[] flach = kachel(satz);
        // Index 0 is pixel (0, 0) on the tile's edge; index 64 * 255 = 16320 is x 192, y 63 in a
        // 256-wide tile, where the flat shading must equal the baked one.
        assertTrue(flach[0] != gebacken[0] && flach[64 * 255] == gebacken[64 * 255], "der Rand am Chunk 0 war geneigt, die Mitte eben");
        s.zeilen("esc", "esc");
        // Puts back the relief and the empty cache this test started with, for the tests that
        // follow.
        Minimap.INSTANZ.setzeRelief(Relief.Art.SLOPE);
        Karte.KACHELN.leeren();
    }

    @Test
    void eineUnlesbareZeigtTxtWirdNichtUeberschrieben() throws Exception {
        Path welt = Files.createDirectories(ordner.resolve("zeigt"));
        // Written as ISO-8859-1, é becomes the single byte 0xE9, which is not a valid UTF-8
        // sequence; setze must throw and leave every byte of the file as it was.
        byte[] alt = "caf\u00e9 minecraft:overworld top-north-s4\n- minecraft:the_nether nether-s2\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(welt.resolve(Zeigt.DATEI), alt);
        assertThrows(IOException.class, () -> Zeigt.setze(welt, "-", "minecraft:overworld", "top-north-s4"));
        assertArrayEquals(alt, Files.readAllBytes(welt.resolve(Zeigt.DATEI)));
    }

    @Test
    void nenntDerServerDieKarteLaedtDerBaumInDenNeuenOrdner() throws Exception {
        willkommen("umzug", "\"karte\":\"lobby\",");
        Satz satz = Karte.satz(Minecraft.getInstance());
        // The server's map name "lobby" must place the world folder under karte-lobby, and the
        // tree must be loaded there.
        assertTrue(satz.ordner().startsWith(Downloads.weltOrdner()) && Downloads.weltOrdner().getParent().endsWith("karte-lobby"), satz.ordner().toString());
        assertTrue(kachel(satz).length > 0);
    }

    @Test
    void webkarteMitTokenOderAbsage() throws Exception {
        willkommen("web");
        s.zeilen("key karte");
        String aus = s.zeilen("click Web map");
        // The click sends a web request on the heroicmap:karte channel and shows a waiting text
        // until the answer comes.
        assertTrue(aus.contains("[send] heroicmap:karte {\"art\":\"web\"}") && s.schirm().contains("Asking the server"));
        s.zeilen("server {\"art\":\"web\",\"erlaubt\":true,\"token\":\"x.y\"}");
        s.warte(() -> !geoeffnet.isEmpty());
        // The opened URI is the server's root with the token in the fragment; the /tiles path of
        // basis is dropped.
        assertEquals(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/#anmelden=x.y"), geoeffnet.getFirst());
        // A refusal for rate shows the seconds from "wieder"; a refusal for permission shows its
        // own text.
        s.zeilen("click Web map", "server {\"art\":\"web\",\"erlaubt\":false,\"grund\":\"rate\",\"wieder\":7}");
        assertTrue(s.schirm().contains("Too soon, try again in 7 s."));
        s.zeilen("click Web map", "server {\"art\":\"web\",\"erlaubt\":false,\"grund\":\"permission\"}");
        assertTrue(s.schirm().contains("You may not open the web map."));
        // Joining a world flagged ohne-tp ohne-plugin must report the missing plugin and show the
        // Teleport button as off.
        s.zeilen("leave", "join 127.0.0.1:25565 ohne-tp ohne-plugin", "key karte", "click Web map");
        assertTrue(s.schirm().contains("This server has no Heroic Map plugin."));
        assertTrue(s.schirm().contains("[Button, off] Teleport"));
        s.zeilen("esc");
    }

    @Test
    void durchSdlOhneBrowserMeldetDieKarteEs() throws Exception {
        // Dieser Rechner hat keinen Browser: SDL läuft und sagt nein.
        willkommen("sdl");
        // The opener is put back in finally, so a failing wait does not leave later tests using
        // it.
        Webkarte.oeffnen = sdl;
        try {
            s.zeilen("key karte", "click Web map", "server {\"art\":\"web\",\"erlaubt\":true,\"token\":\"x.y\"}");
            s.warte(() -> s.schirm().contains("The browser did not open."));
        } finally {
            Webkarte.oeffnen = geoeffnet::add;
            s.zeilen("esc");
        }
    }

    @Test
    void teleportMitDerHoeheAusChunkZelleOderBerichtigt() throws Exception {
        // Die Höhe aus dem geladenen Chunk, aus der Höhenzelle des Servers, sonst erst auf sichere
        // Höhe und nach der Ankunft berichtigt.
        willkommen("teleport");
        s.zeilen("key karte", "click Teleport");
        // A click near the screen centre teleports to block centres (x.5, z.5), with the height
        // taken from the loaded chunk.
        assertTrue(s.zeilen("mouse 427 240").matches("(?s)\\[command\\] tp -?\\d+\\.5 \\d+ -?\\d+\\.5\\s*"));
        s.zeilen("key karte", "click Teleport", "scroll -1", "scroll -1", "scroll -1", "mouse 850 20");
        // Zoomed out three steps, a click near the top right lands where a 6.* ground cell
        // answers; its height is 100, so the target y is 101.
        assertTrue(s.warteAuf(" 101 ").matches("(?s).*\\[command\\] tp 3\\d{3}\\.5 101 -1\\d{3}\\.5.*"));
        s.zeilen("key karte", "click Teleport", "scroll -1", "scroll -1", "scroll -1", "mouse 0 20");
        // Near the top left the ground cell gets 404, so the first teleport goes to height 317; x
        // and z are kept to match the corrected teleport.
        String[] sicher = s.warteAuf(" 317 ").replaceAll("(?s).*\\[command\\] tp (\\S+) 317 (\\S+)\\s*$", "$1 $2").split(" ");
        String berichtigt = s.zeilen("tick 2");
        // Two ticks later, a second teleport to the same x and z must use a two or three digit
        // height other than 317.
        assertTrue(berichtigt.matches("(?s)\\[command\\] tp " + sicher[0].replace(".", "\\.") + " \\d{2,3} "
                + sicher[1].replace(".", "\\.") + "\\s*") && !berichtigt.contains(" 317 "), berichtigt);
    }
}
