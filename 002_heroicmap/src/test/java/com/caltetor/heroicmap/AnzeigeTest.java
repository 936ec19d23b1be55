/*
 * Drives one shared game session through Probespiel to check the minimap: its coordinate line and
 * F3 behaviour, the settings screen and what it saves to config/heroicmap.json, dragging and
 * enlarging the coordinate widget, the frame chooser and the round map, and the veil by height.
 * With PER_CLASS, starte seeds the config and starts the game once, and ende closes it after every
 * test. All tests share the singleton Minimap.INSTANZ, so a test that changes a setting others
 * would see sets it back at its end. @Order(1) puts the F3 test first; the others follow it.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Die Minimap und ihre Anzeige-Einstellungen, in einem Spiel (eines je JVM). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnzeigeTest {

    /**
     * Static and shared by all tests: the game folder, holding config/ and the heroicmap root that
     * Probespiel.wurzel resolves.
     */
    @TempDir
    static Path ordner;

    private Probespiel s;
    /**
     * The singleton the game draws with, so settings changed here or by clicks stay in effect for
     * the following tests.
     */
    private final Minimap m = Minimap.INSTANZ;

    @BeforeAll
    void starte() throws Exception {
        Files.createDirectories(ordner.resolve("config"));
        // Die alte Einstellung der Koordinaten wird zur Anzeige unter der Karte.
        Files.writeString(ordner.resolve("config/heroicmap.json"), "{\"koordinaten\":\"xyz\"}");
        // Created only after the config file is written, so the game starts with that file already
        // in place.
        s = new Probespiel(ordner);
    }

    @AfterAll
    void ende() throws Exception {
        // Leaves the world, then waits up to 10 seconds for the after-work callback of
        // Selbst.INSTANZ.
        s.close();
    }

    private JsonObject einstellungen() throws Exception {
        // Reads the file afresh on each call, so assertions see only what the mod last saved, not
        // a cached copy.
        return JsonParser.parseString(Files.readString(ordner.resolve("config/heroicmap.json"))).getAsJsonObject();
    }

    /** Die Farbe, die der letzte Schirm an der Stelle malte. */
    private int pixel(int x, int y) {
        // The tests call s.schirm() first, so the frame read here is the one just drawn.
        return s.spiel.letztes.pixel(x, y);
    }

    @Test
    @Order(1)
    void minimapZeigtKoordinatenUndWeichtF3() throws Exception {
        s.zeilen("join srv", "move 40 -20", "tick 3");
        String hud = s.schirm();
        // The screen text has lines like "| 12,73 40, 64, -20": the leading pair is where the text
        // stands, 73 is its fixed row, then the x, any y and the z the player moved to; (?s) lets
        // .* span the other lines.
        assertTrue(hud.matches("(?s).*\\| \\d+,73 40, \\d+, -20\n.*"), hud);
        s.zeilen("key f3");
        assertFalse(s.schirm().contains("40, "));
        // The second F3 switches the debug screen off again, so later tests start without it.
        s.zeilen("key f3");
    }

    @Test
    void einstellungenWerdenGeschrieben() throws Exception {
        s.zeilen("join einstellungen", "effect speed 60", "tick");
        assertTrue(s.schirm().contains("effect.minecraft.speed 0:59"), "Effekte an zeigt den Effekt");
        // Taken before Storage is switched, because switching moves this folder under the
        // heroicmap root.
        Path welt = Downloads.weltOrdner();
        // Each click changes one setting; the assertions below give the resulting values.
        s.zeilen("key karte", "click Map settings", "click Minimap", "click Death points 1", "click Veil 0",
                "click Death time", "click Technical", "click With F3", "click Storage", "click Update check", "click Effects");
        assertEquals(16, m.todespunkte());
        assertEquals(4, m.schleier());
        assertEquals(Minimap.TodZeit.AUS, m.todZeit());
        assertEquals(Minimap.BeiF3.ZEIGEN, m.beiF3());
        assertEquals(Downloads.Ablage.HASH, m.ablage());
        assertFalse(m.neueVersion());
        // The file is read only after Done, which is what writes the settings.
        s.zeilen("click Done");
        JsonObject e = einstellungen();
        assertEquals(16, e.get("todespunkte").getAsInt());
        assertEquals("HASH", e.get("ablage").getAsString());
        assertFalse(e.get("effekte").getAsBoolean());
        // Die Ablage nach Welt zieht den Ordner aus der Adresse heraus.
        s.warte(() -> Files.isDirectory(s.wurzel().resolve(welt.getFileName())));
        assertFalse(Files.exists(welt));
        s.zeilen("esc", "esc", "key f3");
        String hud = s.schirm();
        assertTrue(hud.contains(", "), "bei F3 bleibt die Minimap");
        assertFalse(hud.contains("effect.minecraft.speed"), "Effekte aus");
        s.zeilen("key f3");
        // Restores the F3 mode and effects on the shared Minimap for the other tests.
        m.setzeBeiF3(Minimap.BeiF3.VERSTECKEN);
        m.setzeEffekte(true);
    }

    @Test
    void anzeigeZiehenUndVergroessern() throws Exception {
        // Widget text is name:mode:size:anchor; size 0 with anchor unten is the layout the drags
        // below start from.
        m.setzeWidgets(Widgets.lies("koordinaten:xyz:0:unten"));
        s.zeilen("join ziehen", "move 40 -20", "tick", "key karte", "click Map settings", "click Minimap", "screen");
        String zeile = s.schirm().lines().filter(z -> z.contains(" 40, ")).findFirst().orElseThrow();
        // Pulls x and y out of the "| x,y" prefix of the coordinate line.
        int x = Integer.parseInt(zeile.replaceAll("\\s*\\| (\\d+),(\\d+) .*", "$1"));
        int y = Integer.parseInt(zeile.replaceAll("\\s*\\| (\\d+),(\\d+) .*", "$2"));
        // Grabbing two pixels inside the text and dropping it at 100,300 leaves it free, stored as
        // two screen fractions.
        s.zeilen("drag " + (x + 2) + " " + y + " 100 300");
        assertTrue(Widgets.schreibe(m.widgets()).matches("koordinaten:xyz:0:frei:0\\.\\d+:0\\.\\d+"), Widgets.schreibe(m.widgets()));
        // Dropped near its old place it snaps back to unten; dropped near the top edge at 750,4 it
        // snaps to oben.
        s.zeilen("drag 101 301 " + (x + 2) + " " + (y - 6));
        assertEquals("koordinaten:xyz:0:unten", Widgets.schreibe(m.widgets()));
        s.zeilen("drag " + (x + 2) + " " + (y + 2) + " 750 4");
        assertEquals("koordinaten:xyz:0:oben", Widgets.schreibe(m.widgets()));

        // Die rechte Taste macht sie grösser; so gezeichnet, so geschrieben.
        String oben = s.schirm().lines().filter(z -> z.contains(" 40, ")).findFirst().orElseThrow();
        int ox = Integer.parseInt(oben.replaceAll("\\s*\\| (\\d+),(\\d+) .*", "$1"));
        int oy = Integer.parseInt(oben.replaceAll("\\s*\\| (\\d+),(\\d+) .*", "$2"));
        // Height of the widget box: one text line plus two pixels.
        int hoehe = Minecraft.getInstance().font.lineHeight + 2;
        int gs = Minecraft.getInstance().getWindow().getGuiScale();
        // The top byte is alpha; 0 means nothing was drawn just below the box.
        assertEquals(0, pixel(ox, oy + hoehe + 2) >>> 24);
        // Button 1 is the right button, which raises the size from 0 to the GUI scale plus one.
        s.zeilen("mouse " + (ox + 2) + " " + (oy + 2) + " 1", "click Done");
        assertEquals(gs + 1, m.widgets().getFirst().groesse());
        assertTrue(einstellungen().get("widgets").getAsString().startsWith("koordinaten:xyz:" + (gs + 1) + ":oben"));
        s.zeilen("esc", "esc");
        s.schirm();
        // 854 is the 1708-pixel window divided by GUI scale 2; the box is checked four pixels left
        // of the map frame.
        int[] kasten = {m.rahmen(854).x() - 4, m.rahmen(854).y()};
        // Box height grown by (gs+1)/gs; with a line height of 9, hoehe 11 and gs 2 give
        // round(16.5) = 17.
        int gross = Math.round(hoehe * (gs + 1) / (float) gs);
        // One pixel inside the enlarged box must be drawn and one pixel below it empty.
        assertNotEquals(0, pixel(kasten[0] - 2, kasten[1] + gross - 1) >>> 24, "die Anzeige ist grösser gezeichnet");
        assertEquals(0, pixel(kasten[0] - 2, kasten[1] + gross + 1) >>> 24);
    }

    @Test
    void rahmenWaehlerUndRundeKarte() throws Exception {
        s.zeilen("join rahmen", "tick", "key karte", "click Map settings", "click Minimap");
        // Der Rahmen-Wähler: Familie, Variante, Lettern innen oder außen, Biom; daneben geklickt schließt er.
        Minimap.Rahmen r = m.rahmen(854);
        // A click inside the map frame opens the chooser.
        s.zeilen("mouse " + (r.x() + 5) + " " + (r.y() + 5));
        assertTrue(s.schirm().contains("Frame"));
        Waehler w = ((Anzeige) Minecraft.getInstance().gui.screen()).waehler();
        // Escape schließt den Wähler, nicht die Anzeige.
        s.zeilen("esc");
        assertFalse(w.offen());
        assertTrue(Minecraft.getInstance().gui.screen() instanceof Anzeige);
        s.zeilen("mouse " + (r.x() + 5) + " " + (r.y() + 5));
        int lettern = Skin.FAMILIEN.indexOf("lettern");
        // Field centre of variant 1, the outer-letters row and the preview of the lettern family;
        // clicking the preview applies the choice.
        double[] feld = w.feldMitte(lettern, 1, 854, 480);
        double[] aussen = w.zeileMitte(lettern, true, 854, 480);
        double[] karte = w.vorschauMitte(lettern, 854, 480);
        s.zeilen("mouse " + feld[0] + " " + feld[1], "mouse " + aussen[0] + " " + aussen[1], "mouse " + karte[0] + " " + karte[1]);
        assertEquals("lettern", m.skin());
        assertEquals("silber-aussen", m.variante("lettern"));
        s.zeilen("mouse " + (r.x() + 5) + " " + (r.y() + 5));
        int biom = Skin.FAMILIEN.indexOf("biom");
        double[] rechts = w.zeileMitte(biom, true, 854, 480);
        double[] biomKarte = w.vorschauMitte(biom, 854, 480);
        s.zeilen("mouse " + rechts[0] + " " + rechts[1], "mouse " + rechts[0] + " " + rechts[1], "mouse " + biomKarte[0] + " " + biomKarte[1]);
        assertEquals("biom", m.skin());
        assertEquals(Biom.KATEGORIEN.get(1), m.biomFest());
        s.zeilen("mouse " + (r.x() + 5) + " " + (r.y() + 5));
        // A field is picked, then a click at 2,2 outside the chooser closes it without applying.
        s.zeilen("mouse " + feld[0] + " " + feld[1], "mouse 2 2");
        assertFalse(w.offen());
        assertEquals("biom", m.skin(), "daneben geklickt ändert nichts");

        // Rund: die Ecken der Karte bleiben leer, ihre Mitte nicht.
        s.zeilen("esc", "esc");
        s.schirm();
        assertNotEquals(0, pixel(r.x(), r.y()) >>> 24, "eckig");
        // The button label shows the current shape; clicking it switches the map to round.
        s.zeilen("key karte", "click Map settings", "click Minimap: square", "esc", "esc");
        s.schirm();
        assertEquals(0, pixel(r.x() + 1, r.y() + 1) >>> 24, "rund");
        assertEquals(0, pixel(r.x() + r.seite() - 2, r.y() + r.seite() - 2) >>> 24);
        assertNotEquals(0, pixel(r.x() + r.seite() / 2, r.y() + r.seite() / 2) >>> 24);
        m.setzeRund(false);
    }

    @Test
    void schleierNachHoehe() throws Exception {
        s.zeilen("join schleier");
        var mc = Minecraft.getInstance();
        // Auf einen Hügel über dem Meer.
        int x = 0;
        while (mc.level.boden(x, 0) < mc.level.getSeaLevel() + 8) x += 4;
        s.zeilen("move " + x + " 0", "tick");
        Minimap.Rahmen r = m.rahmen(854);
        int[][] bilder = new int[2][];
        for (int k = 0; k < 2; k++) {
            s.zeilen("key karte", "click Map settings", "click Minimap", "click Veil " + k, "esc", "esc", "esc");
            s.schirm();
            bilder[k] = new int[r.seite() * r.seite()];
            // Copies the frame row by row, one pixel per block.
            for (int i = 0; i < bilder[k].length; i++) bilder[k][i] = pixel(r.x() + i % r.seite(), r.y() + i / r.seite());
        }
        // Veil 0 deckt ab 4 Blöcken ganz, Veil 1 erst ab 16: nahe Spalten bleiben frei, ferne nicht.
        int nah = 0;
        int fern = 0;
        // World x and z of the frame's top-left pixel, with the player in the middle.
        int links = (int) Math.floor(mc.player.getX() - r.seite() / 2.0);
        int oben = (int) Math.floor(mc.player.getZ() - r.seite() / 2.0);
        for (int i = 0; i < bilder[0].length; i++) {
            int bx = links + i % r.seite();
            int bz = oben + i / r.seite();
            var c = mc.level.getChunkSource().getChunk(bx >> 4, bz >> 4, ChunkStatus.FULL, false);
            // Height difference between the block above the column's surface and the player's
            // feet.
            int abstand = Math.abs(Selbst.hoehe(mc.level, c, bx, bz) + 1 - mc.player.blockPosition().getY());
            if (abstand == 0) {
                assertEquals(bilder[0][i], bilder[1][i]);
                nah++;
            } else if (abstand >= 4) {
                assertNotEquals(bilder[0][i], bilder[1][i]);
                fern++;
            }
        }
        // Both kinds of column must occur, or the comparisons above would prove nothing.
        assertTrue(nah > 0 && fern > 0, nah + " nah, " + fern + " fern");
    }
}
