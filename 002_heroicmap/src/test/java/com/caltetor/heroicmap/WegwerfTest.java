/*
 * Checks the start-up cleanup of self-drawn maps that were never clicked. In a multiplayer world
 * last visited eight days ago such a map is deleted. One visited a day ago stays, and so does a
 * single-player folder last visited thirty days ago. karte builds each map with the OHNE_KLICK
 * marker and an Ausweis whose two times lie the given number of days back. Opening the map in a
 * world then removes that world's marker.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WegwerfTest {

    @TempDir
    Path ordner;

    /** Eine selbst gezeichnete Karte ohne Klick in einer Welt, die einen Tag besucht wurde, vor so vielen Tagen. */
    private static Path karte(Path welt, long tage) throws Exception {
        Path b = welt.resolve("selbst-overworld");
        Satz.schreibe(b, "-", "minecraft:overworld", 1, "-");
        Files.writeString(b.resolve(Selbst.OHNE_KLICK), "x");
        Instant dann = Instant.now().minus(Duration.ofDays(tage));
        new Ausweis("", "", "0123456789abcdef", Map.of("minecraft:overworld",
                new Ausweis.Welt(dann, dann, 1, 5, 5, 5, null))).schreibe(welt);
        return b;
    }

    @Test
    void alteWegwerfkartenGehenBeimStartEinzelspielerBleiben() throws Exception {
        Path wurzel = ordner.resolve("heroicmap");
        Path alt = karte(Files.createDirectories(wurzel.resolve("host/welt-0123456789abcdef")), 8);
        Path neu = karte(Files.createDirectories(wurzel.resolve("neu.host/welt-0123456789abcdef")), 1);
        // Only the einzelspieler_ folder name sets this world apart, and it must be kept despite
        // its thirty days.
        Path einzel = karte(Files.createDirectories(wurzel.resolve("einzelspieler_x/welt-0123456789abcdef")), 30);
        try (Probespiel s = new Probespiel(ordner)) {
            // The deletion is awaited by polling rather than checked at once.
            s.warte(() -> Files.notExists(alt));
            assertTrue(Files.exists(neu) && Files.exists(einzel));

            // Wer die Karte einer Welt öffnet, behält ihre eigene Karte.
            s.zeilen("join geoeffnet", "tick");
            Path eigen = Downloads.weltOrdner().resolve(Selbst.baum("minecraft:overworld", "-"));
            s.warte(() -> Files.exists(eigen.resolve(Selbst.OHNE_KLICK)));
            s.zeilen("key karte");
            s.warte(() -> Files.notExists(eigen.resolve(Selbst.OHNE_KLICK)));
        }
    }
}
