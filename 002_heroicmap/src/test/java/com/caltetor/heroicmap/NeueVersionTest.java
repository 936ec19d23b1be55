/*
 * Checks the update check against a local HTTP server that counts its requests. With the check off
 * in config, joining makes no request and NeueVersion.neu stays null. Turning it on from the
 * Technical menu makes one request and picks 1.2.0 from the list. Toggling twice more and ticking
 * makes no second request, and the chat reports the version exactly once.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeueVersionTest {

    @TempDir
    Path ordner;

    @Test
    void fragtEinmalJeStartUndAusgeschaltetNie() throws Exception {
        AtomicInteger fragen = new AtomicInteger();
        HttpServer modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        modrinth.createContext("/v2/project/heroic-map/version", x -> {
            fragen.incrementAndGet();
            // The list holds an older, a newer and a pre-release version; 1.2.0 is expected, so
            // the pre-release is passed over.
            byte[] b = "[{\"version_number\":\"0.9.0\"},{\"version_number\":\"1.2.0\"},{\"version_number\":\"2.0.0-beta.1\"}]"
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        modrinth.start();
        // Set before Probespiel starts, so the check asks the local server.
        System.setProperty("heroicmap.modrinth", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/v2/project/heroic-map/version");
        Files.createDirectories(ordner.resolve("config"));
        // The config turns the check off before the game starts.
        Files.writeString(ordner.resolve("config/heroicmap.json"), "{\"neueVersion\":false}");
        try (Probespiel s = new Probespiel(ordner)) {
            s.zeilen("join srv", "tick 5");
            assertEquals(0, fragen.get());
            assertNull(NeueVersion.neu);
            s.zeilen("key karte", "click Map settings", "click Minimap", "click Technical", "click Update check");
            s.warte(() -> NeueVersion.neu != null);
            assertEquals("1.2.0", NeueVersion.neu);
            s.zeilen("click Update check", "click Update check", "tick 5");
            assertEquals(1, fragen.get());
            String chat = s.warteAuf("[chat] Heroic Map 1.2.0 is out: " + NeueVersion.SEITE);
            // split with limit -1 keeps trailing empty parts, so n occurrences give n + 1 parts.
            assertEquals(1, chat.split("is out", -1).length - 1, "einmal gemeldet");
        } finally {
            modrinth.stop(0);
        }
    }
}
