/*
 * Checks that the self-drawn map repaints only the chunks that changed and the neighbours whose
 * relief depends on them. The relief tile for 0/0/0 is replaced by a one-byte placeholder. Ticks
 * over an unchanged world must leave that placeholder in place. A stone column raised on the east
 * edge of chunk 0,0 must then rewrite the tile, with chunk 1,0 painted and chunk 3,3 still
 * transparent.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelbstTest {

    @TempDir
    Path ordner;

    /** Wartet, bis der Faden des Zeichnens alles getan hat. */
    private static void fertig() throws InterruptedException {
        // A task passed to nachArbeit counts the latch down. The ten-second await's result is
        // ignored, so a timeout shows up only in the assertions that follow.
        CountDownLatch l = new CountDownLatch(1);
        Selbst.INSTANZ.nachArbeit(l::countDown);
        l.await(10, TimeUnit.SECONDS);
    }

    @Test
    void gemaltWirdWasSichAenderteUndDieNachbarnDieRingNennt() throws Exception {
        try (Probespiel s = new Probespiel(ordner)) {
            s.zeilen("join srv", "tick 45");
            Satz eigen = Karte.satz(Minecraft.getInstance());
            Path relief = eigen.ordner().resolve("relief/0/0/0.png");
            s.warte(() -> Files.isRegularFile(relief));
            fertig();
            // Nichts ändert sich: nichts wird neu gemalt und geschrieben.
            byte[] platzhalter = {'x'};
            Files.write(relief, platzhalter);
            s.zeilen("tick 40");
            fertig();
            assertArrayEquals(platzhalter, Files.readAllBytes(relief));

            // Eine Säule am Ostrand von Chunk 0,0 wächst: er und die Nachbarn, deren Relief von ihm abhängt.
            var mc = Minecraft.getInstance();
            var c = mc.level.getChunkSource().getChunk(0, 0, ChunkStatus.FULL, false);
            int h = Selbst.hoehe(mc.level, c, 15, 5);
            // Column x 15 is the last one of chunk 0,0, so six blocks stacked above its surface
            // sit on the border with chunk 1,0.
            for (int y = h + 1; y <= h + 6; y++) c.setBlockState(15, y, 5, Blocks.STONE.defaultBlockState());
            s.zeilen("tick 40");
            fertig();
            BufferedImage r = ImageIO.read(relief.toFile());
            assertNotEquals(0, r.getRGB(16, 5) >>> 24, "Chunk 1,0 liegt östlich und ist neu gemalt");
            // Pixel 49,49 is 3*16+1, which puts it in chunk 3,3 at one pixel per block. The
            // placeholder replaced the old tile, so only chunks painted after the column grew have
            // any alpha.
            assertEquals(0, r.getRGB(3 * 16 + 1, 3 * 16 + 1) >>> 24, "Chunk 3,3 hängt nicht ab und blieb");
        }
    }
}
