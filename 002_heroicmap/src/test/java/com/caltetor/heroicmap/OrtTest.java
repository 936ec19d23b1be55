/*
 * Checks that joining lays out the world folder and keeps its Ausweis record. The address is
 * lowercased with ":" turned into "_", and the world folder is welt- plus 16 hex digits. The
 * record keeps the address and the overworld's game times; a rejoin reuses the same folder and
 * raises the maximum, and a welcome naming the map moves the folder under karte-lobby.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrtTest {

    @TempDir
    Path ordner;

    @Test
    void betretenLegtDenOrdnerAnUndFuehrtDenAusweis() throws Exception {
        try (Probespiel s = new Probespiel(ordner)) {
            s.zeilen("join Play.Example.invalid:25570 welt", "tick 3");
            Path welt = Downloads.weltOrdner();
            assertEquals(s.wurzel().resolve("play.example.invalid_25570"), welt.getParent());
            assertTrue(welt.getFileName().toString().matches("welt-[0-9a-f]{16}"));
            Ausweis a = Ausweis.lies(welt);
            assertEquals("play.example.invalid:25570", a.netz());
            assertEquals(1001, a.welten().get("minecraft:overworld").alterZuletzt());
            // Setting the time to 50000 and ticking once leaves 50001 as the highest time seen,
            // while the first recorded time stays 1001.
            s.zeilen("time 50000", "tick", "leave", "join Play.Example.invalid:25570 welt", "tick");
            assertEquals(welt, Downloads.weltOrdner());
            Ausweis.Welt w = Ausweis.lies(welt).welten().get("minecraft:overworld");
            assertEquals(1001, w.alterErstes());
            assertEquals(50001, w.alterMax());
            // Mit dem Namen des Servers liegt die Welt unter karte-<name>; der Ordner zieht mit.
            s.zeilen("server {\"art\":\"willkommen\",\"karte\":\"lobby\"}");
            s.warte(() -> Files.isDirectory(s.wurzel().resolve("play.example.invalid_25570/karte-lobby").resolve(welt.getFileName())));
            // The old folder is gone after the move, so the world exists only in one place.
            assertTrue(Files.notExists(welt));
        }
    }
}
