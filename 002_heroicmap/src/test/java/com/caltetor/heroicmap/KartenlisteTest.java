/*
 * Drives the Maps list screen. After the mod has drawn the overworld, its row shows path, tree,
 * dimension and size; Copy makes a "-kopie" tree whose selbst.txt mentions the copy. Delete first
 * asks, is refused while Downloads holds the tree, and works after release. After leaving the
 * world, the list opened with no parent screen refuses Move to the same address, then moves the
 * copy once "x" is appended to the address.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KartenlisteTest {

    @TempDir
    Path ordner;

    @Test
    void listeLoeschtKopiertUndZiehtUm() throws Exception {
        try (Probespiel s = new Probespiel(ordner)) {
            s.zeilen("join srv", "tick 25");
            Path welt = Downloads.weltOrdner();
            Path eigen = welt.resolve("selbst-overworld");
            // Waits until the own renderer has written a tile folder, so the list has a size to
            // show.
            s.warte(() -> Files.isDirectory(eigen.resolve("1/0")));
            s.zeilen("key karte", "click Maps");
            String liste = s.schirm();
            // Row fields are joined by " · ": path, tree, dimension and size.
            assertTrue(liste.contains("srv/" + welt.getFileName() + "/selbst-overworld · - · minecraft:overworld · 1 MB"), liste);

            s.zeilen("click Copy");
            s.warte(() -> s.schirm().contains("Map copied"));
            assertTrue(Files.readString(welt.resolve("selbst-overworld-kopie/selbst.txt")).contains("Kopie"));
            assertTrue(s.schirm().contains("selbst-overworld-kopie"));

            // Solange ein Download den Baum hält, wird nichts gelöscht.
            Downloads.INSTANZ.halte(eigen);
            // The first Delete only shows the confirmation; the second confirms but is refused,
            // because the tree is held.
            s.zeilen("click Delete");
            assertTrue(s.schirm().contains("AlteKarte \"Old map\""));
            s.zeilen("click Delete");
            assertTrue(s.schirm().contains("This map is busy right now."));
            Downloads.INSTANZ.gibFrei(eigen);
            s.zeilen("click Delete");
            s.warte(() -> s.schirm().contains("Map deleted"));
            assertTrue(Files.notExists(eigen));

            // Umziehen, erst abgewiesen, dann an eine andere Adresse.
            s.zeilen("leave");
            // Opening the list after leave checks that it works without a current world.
            Minecraft.getInstance().gui.setScreen(new Kartenliste(null));
            s.zeilen("click Move");
            assertTrue(s.schirm().contains("That is where it is already."));
            // Typing x appends to the address, turning srv into srvx.
            s.zeilen("click Address", "type x");
            assertTrue(s.schirm().contains("To: srvx / " + welt.getFileName()), s.schirm());
            s.zeilen("click Move");
            s.warte(() -> s.schirm().contains("Map moved"));
            // The moved copy must lie under srvx with the same world folder name.
            assertTrue(Files.isDirectory(s.wurzel().resolve("srvx").resolve(welt.getFileName()).resolve("selbst-overworld-kopie")));
        }
    }
}
