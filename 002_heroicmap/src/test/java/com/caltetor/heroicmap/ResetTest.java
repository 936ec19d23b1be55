/*
 * Covers both ways a world reset is handled. A changed overworld UID in the welcome deletes the
 * trees, sends a chat note and removes the @ pointer that led to them. Without a UID, a game time
 * lower than before makes the trees rest: each is renamed with -bis- and today's date and gets a
 * RUHT note. While Downloads holds a tree, the resting waits.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResetTest {

    @TempDir
    Path ordner;

    /**
     * A welcome carrying only the overworld UID, filled in with formatted.
     */
    private static final String UID = "{\"art\":\"willkommen\",\"uids\":{\"minecraft:overworld\":\"%s\"}}";

    private static Path baum(Path welt) throws Exception {
        Path b = welt.resolve("top-north-s4");
        // Writes a tree description so that there is a tree to delete or to rest.
        Satz.schreibe(b, "top-north-s4", "minecraft:overworld", 1, "-");
        return b;
    }

    @Test
    void neueUidLoeschtUndGefalleneZeitLegtZurRuhe() throws Exception {
        try (Probespiel s = new Probespiel(ordner)) {
            // Ein @-Zeiger lenkt auf dieselbe Welt unter einer anderen Adresse.
            s.zeilen("join srv", "tick");
            Path welt = Downloads.weltOrdner();
            Path dort = Files.createDirectories(s.wurzel().resolve("anderswo").resolve(welt.getFileName()));
            Zeiger.setze(welt, "@anderswo");
            // The first UID is recorded; the second join follows the @ pointer to the same world
            // folder under "anderswo".
            s.zeilen("leave", "join srv", "server " + UID.formatted("11111111-1111-1111-1111-111111111111"), "tick", "leave", "join srv", "tick");
            assertEquals(dort, Downloads.weltOrdner());
            Path b = baum(dort);
            // A different UID marks the world as reset, and the tree under the pointer target is
            // deleted.
            String aus = s.zeilen("server " + UID.formatted("22222222-2222-2222-2222-222222222222"));
            s.warte(() -> Files.notExists(b));
            assertTrue(s.warteAuf("[chat] Heroic Map: the world was reset, its old maps are deleted.").contains("[chat]"), aus);
            assertTrue(Files.notExists(welt.resolve(Zeiger.DATEI)), "der @-Zeiger ist gelöst, wo er lag");

            // Ohne UID: Die Spielzeit fällt, die Bäume ruhen.
            s.zeilen("leave", "join zweiter", "time 400000", "tick", "leave", "join zweiter");
            Path zweite = Downloads.weltOrdner();
            Path c = baum(zweite);
            // Hält ein Download den Baum, wartet das Ruhen auf ihn.
            Downloads.INSTANZ.halte(c);
            // While the tree is held, 200 ticks must leave it in place.
            s.zeilen("tick 200");
            assertTrue(Files.exists(c));
            Downloads.INSTANZ.gibFrei(c);
            s.zeilen("tick 200");
            s.warteAuf("[chat] Heroic Map: the world seems reset, its old maps rest.");
            // BASIC_ISO_DATE writes today as yyyyMMdd, the suffix that the rested tree folder
            // gets.
            Path ruht = zweite.resolve("top-north-s4-bis-" + DateTimeFormatter.BASIC_ISO_DATE.format(LocalDate.now()));
            assertTrue(Files.readString(ruht.resolve(Reset.RUHT)).contains("Spielzeit fiel von 400001 auf"));
        }
    }
}
