/*
 * Checks how names choose and move world folders. A welcome naming the map "alt" puts the world
 * under karte-alt, and that name holds again after rejoining the same address and seed. While
 * Downloads holds the folder, the rename to "neu" is only written to server.txt; the tree from the
 * local tile server still downloads after release, and the next join performs the move, empties
 * server.txt and records the name in karten.txt. A basis URL with a host name is recorded in the
 * Servername file.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NamenTest {

    @TempDir
    Path ordner;

    @Test
    void namenVonAdresseSeedServerUndBaum() throws Exception {
        HttpServer karte = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        // The manifest lists 0/0/0.png with size 3, matching the three bytes of the "png" body
        // served for it.
        Map<String, String> dateien = Map.of("/tiles/top-north-s4/map.json", "{\"camera\":\"top-north\"}",
                "/tiles/top-north-s4/manifest", "0/0/0.png 3\n", "/tiles/top-north-s4/0/0/0.png", "png");
        karte.createContext("/", x -> {
            String d = dateien.get(x.getRequestURI().getPath());
            // Only the exact header "Bearer a.b", the token from the welcome, gets a file;
            // anything else is 401 with no body.
            boolean ok = d != null && "Bearer a.b".equals(x.getRequestHeaders().getFirst("Authorization"));
            byte[] b = ok ? d.getBytes(StandardCharsets.UTF_8) : new byte[0];
            x.sendResponseHeaders(ok ? 200 : 401, ok ? b.length : -1);
            if (ok) x.getResponseBody().write(b);
            x.close();
        });
        karte.start();
        try (Probespiel s = new Probespiel(ordner)) {
            String basis = "http://127.0.0.1:" + karte.getAddress().getPort() + "/tiles";
            s.zeilen("join 127.0.0.1:25566", "tick", "server {\"art\":\"willkommen\",\"karte\":\"alt\"}");
            s.warte(() -> Downloads.weltOrdner().getParent().getFileName().toString().equals("karte-alt"));
            s.zeilen("leave", "join 127.0.0.1:25566", "tick");
            Path welt = Downloads.weltOrdner();
            // Rejoining the same address with the same world must find karte-alt again without a
            // new welcome.
            assertEquals("karte-alt", welt.getParent().getFileName().toString(), "der Name gilt je Seed");
            // Der Ordner ist belegt: Der neue Name wird einmal gemerkt und beim nächsten Betreten nachgeholt.
            Downloads.INSTANZ.halte(welt);
            s.zeilen("server {\"art\":\"willkommen\",\"karte\":\"neu\",\"basis\":\"" + basis + "\",\"baeume\":[\"top-north-s4\"],\"token\":\"a.b\"}");
            // The folder is named welt-<hash>, so substring(5) drops "welt-".
            String hash = welt.getFileName().toString().substring(5);
            // The pending rename is stored as address, hash, new name and old name.
            assertTrue(Files.readString(s.wurzel().resolve("server.txt")).contains("127.0.0.1:25566 " + hash + " neu alt"));
            Downloads.INSTANZ.gibFrei(welt);
            s.warte(() -> Files.isRegularFile(Downloads.weltOrdner().resolve("top-north-s4/1/0/0/0.png")));
            s.zeilen("tick");
            // The Zeigt file names the map, dimension and tree that are shown.
            assertEquals("neu minecraft:overworld top-north-s4", Files.readString(Downloads.weltOrdner().resolve(Zeigt.DATEI)).strip());
            s.zeilen("leave", "join 127.0.0.1:25566", "tick");
            s.warte(() -> Files.isDirectory(s.wurzel().resolve("127.0.0.1_25566/karte-neu/welt-" + hash + "/top-north-s4")));
            // The move is done on this join, so the pending line is gone and karten.txt keeps the
            // new name.
            assertTrue(Files.readString(s.wurzel().resolve("server.txt")).isBlank());
            assertTrue(Files.readString(s.wurzel().resolve("karten.txt")).contains("127.0.0.1:25566 " + hash + " neu"));
            // Ein DNS-Name in der Adresse der Karte wird der Ordner der Adresse.
            s.zeilen("server {\"art\":\"willkommen\",\"basis\":\"http://map.example.invalid:8100/tiles\"}", "leave", "join 127.0.0.1:25566", "tick");
            // The address is stored with the host of the basis URL, without port and path.
            assertEquals("127.0.0.1:25566 map.example.invalid", Files.readString(s.wurzel().resolve(Servername.DATEI)).strip());
        } finally {
            karte.stop(0);
        }
    }
}
