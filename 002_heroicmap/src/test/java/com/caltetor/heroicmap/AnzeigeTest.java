package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnzeigeTest {

    @TempDir
    Path ordner;

    private JsonObject einstellungen() throws Exception {
        return JsonParser.parseString(Files.readString(ordner.resolve("config/heroicmap.json"))).getAsJsonObject();
    }

    @Test
    void minimapIhreEinstellungenAnzeigenUndRahmen() throws Exception {
        Files.createDirectories(ordner.resolve("config"));
        // Die alte Einstellung der Koordinaten wird zur Anzeige unter der Karte.
        Files.writeString(ordner.resolve("config/heroicmap.json"), "{\"koordinaten\":\"xyz\"}");
        try (Probespiel s = new Probespiel(ordner)) {
            s.zeilen("join srv", "move 40 -20", "tick 3");
            String hud = s.schirm();
            assertTrue(hud.matches("(?s).*\\| \\d+,73 40, \\d+, -20\n.*"), hud);
            s.zeilen("key f3");
            assertFalse(s.schirm().contains("40, "));

            // Die Anzeige: jeder Knopf und Regler ändert seine Einstellung; Fertig schreibt sie.
            s.zeilen("key f3", "key karte", "click Map settings", "click Minimap", "click Death points 1", "click Veil 0",
                    "click Death time", "click Technical", "click With F3", "click Storage", "click Update check", "click Effects");
            Minimap m = Minimap.INSTANZ;
            assertEquals(16, m.todespunkte());
            assertEquals(4, m.schleier());
            assertEquals(Minimap.TodZeit.AUS, m.todZeit());
            assertEquals(Minimap.BeiF3.ZEIGEN, m.beiF3());
            assertEquals(Downloads.Ablage.HASH, m.ablage());
            assertFalse(m.neueVersion());
            Path welt = Downloads.weltOrdner();
            s.zeilen("click Done");
            JsonObject e = einstellungen();
            assertEquals(16, e.get("todespunkte").getAsInt());
            assertEquals("HASH", e.get("ablage").getAsString());
            // Die Ablage nach Welt zieht den Ordner aus der Adresse heraus.
            s.warte(() -> Files.isDirectory(s.wurzel().resolve(welt.getFileName())));
            assertFalse(Files.exists(welt));
            s.zeilen("key f3");
            assertTrue(s.schirm().contains("40, "), "bei F3 bleibt die Minimap");

            // Ziehen: unter die Karte, darüber, frei.
            s.zeilen("click Minimap", "screen");
            String bild = s.schirm();
            assertTrue(bild.contains("|"), bild);
            String zeile = bild.lines().filter(z -> z.contains(" 40, ")).findFirst().orElseThrow();
            int x = Integer.parseInt(zeile.replaceAll("\\s*\\| (\\d+),(\\d+) .*", "$1"));
            int y = Integer.parseInt(zeile.replaceAll("\\s*\\| (\\d+),(\\d+) .*", "$2"));
            s.zeilen("drag " + (x + 2) + " " + y + " 100 300");
            assertTrue(Widgets.schreibe(m.widgets()).matches("koordinaten:xyz:0:frei:0\\.\\d+:0\\.\\d+"), Widgets.schreibe(m.widgets()));
            s.zeilen("drag 101 301 " + (x + 2) + " " + (y - 6));
            assertEquals("koordinaten:xyz:0:unten", Widgets.schreibe(m.widgets()));
            s.zeilen("drag " + (x + 2) + " " + (y + 2) + " 750 4");
            assertEquals("koordinaten:xyz:0:oben", Widgets.schreibe(m.widgets()));

            // Der Rahmen-Wähler: Familie, Variante, Lettern innen oder außen, Biom; daneben geklickt schließt er.
            Minimap.Rahmen r = m.rahmen(854);
            s.zeilen("mouse " + (r.x() + 5) + " " + (r.y() + 5));
            assertTrue(s.schirm().contains("Frame"));
            Waehler w = ((Anzeige) net.minecraft.client.Minecraft.getInstance().gui.screen()).waehler();
            int lettern = Skin.FAMILIEN.indexOf("lettern");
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
            double[] stein = w.vorschauMitte(Skin.FAMILIEN.indexOf("stein"), 854, 480);
            s.zeilen("mouse " + feld[0] + " " + feld[1], "mouse 2 2");
            assertFalse(w.offen());
            assertEquals("biom", m.skin(), "daneben geklickt ändert nichts");
            assertTrue(stein[0] > 0);
        }
    }
}
