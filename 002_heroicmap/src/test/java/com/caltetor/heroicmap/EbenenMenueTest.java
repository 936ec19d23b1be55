/*
 * Drives the layer menu end to end through text commands in one game session. A layer code made by
 * EbenenCode.packe is pasted, and the Copy button of that second layer puts a code starting with
 * HMAP1: on the clipboard. Pasting that code again adds a last layer whose point and form equal
 * the original ones. Five bad inputs must each show their own error text. Moving a layer down
 * changes the effective order, which is written to a file in the world folder and read back after
 * leaving and rejoining.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EbenenMenueTest {

    @TempDir
    Path ordner;

    @Test
    void kopierenEinfuegenFehlerUndReihe() throws Exception {
        try (Probespiel s = new Probespiel(ordner)) {
            s.zeilen("join srv", "tick");
            Wegpunkte w = Wegpunkte.INSTANZ;
            String burgen = EbenenCode.packe("{\"v\":1,\"name\":\"Burgen\",\"wegpunkte\":[{\"dimension\":\"minecraft:overworld\","
                    + "\"x\":10,\"z\":-20,\"farbe\":3,\"name\":\"Tor\",\"schrift\":1.5,\"schriftart\":\"minecraft\"}],\"formen\":["
                    + "{\"dimension\":\"minecraft:overworld\",\"ecken\":[[0,0],[8,0],[8,8]],\"farbe\":2,\"name\":\"Hof\"}]}");
            // The command sequence opens the map, walks Map settings, Minimap and Layers to the
            // Code field, types the packed code and pastes it.
            s.zeilen("key karte", "click Map settings", "click Minimap", "click Layers", "click Code", "type " + burgen, "click Paste code");
            assertTrue(s.schirm().contains("◆ Burgen"));
            // Die Ebene Burgen ist die zweite; ihr Kopieren gibt einen Code.
            var knopf = Minecraft.getInstance().gui.screen().children().stream()
                    .filter(x -> x.getMessage().getString().equals("Copy")).skip(1).findFirst().orElseThrow();
            // The click lands 2 pixels inside the button's top-left corner so that the mouse
            // command hits it and not a neighbour.
            s.zeilen("mouse " + (knopf.getX() + 2) + " " + (knopf.getY() + 2));
            String code = Minecraft.getInstance().keyboardHandler.getClipboard();
            assertTrue(code.startsWith("HMAP1:") && s.schirm().contains("Code copied"), code);
            s.zeilen("click Paste code");
            assertTrue(s.schirm().contains("Layer Burgen added"));
            // The pasted layer is expected last in w.ebenen(), so its id selects exactly the
            // points and forms that the paste created.
            Wegpunkte.EigeneEbene neu = w.ebenen().getLast();
            assertEquals(List.of("Tor"), w.punkte().stream().filter(p -> p.ebene() == neu.id()).map(Wegpunkte.Punkt::name).toList());
            Wegpunkte.Punkt tor = w.punkte().stream().filter(p -> p.ebene() == neu.id()).findFirst().orElseThrow();
            // The text size 1.5 is compared as (int) (1.5 * 10) = 15, so the check needs no
            // floating point equality.
            assertEquals(List.of(10, -20, 3, 15), List.of(tor.x(), tor.z(), tor.farbe(), (int) (tor.schrift() * 10)));
            assertTrue(tor.minecraft());
            assertEquals(List.of(new Wegpunkte.Ecke(0, 0), new Wegpunkte.Ecke(8, 0), new Wegpunkte.Ecke(8, 8)),
                    w.eigeneFormen().stream().filter(f -> f.ebene() == neu.id()).findFirst().orElseThrow().ecken());

            // Each case pairs an input with the text it must show; 300000 spaces push the code
            // over its size limit, and 256 copies of "{}," plus a final "{}" give 257 points.
            for (String[] fall : new String[][] {{"hallo", "This is no layer code."}, {"HMAP1:%%%", "The code is broken."},
                    {EbenenCode.packe("{\"v\":2,\"name\":\"x\"}"), "The code is of another version."},
                    {EbenenCode.packe("{\"v\":1" + " ".repeat(300_000) + "}"), "The code is too big."},
                    {EbenenCode.packe("{\"v\":1,\"name\":\"x\",\"wegpunkte\":[" + "{},".repeat(256) + "{}]}"), "The code holds too many points or forms."}}) {
                s.zeilen("click Code", "type " + fall[0], "click Paste code");
                assertTrue(s.schirm().contains(fall[1]), fall[1]);
                // "back" deletes as many characters as were typed, so the next case starts with an
                // empty Code field.
                s.zeilen("click Code", "back " + fall[0].length());
            }

            // Eine Ebene hinab: Die Reihe ändert sich und bleibt für diese Welt gemerkt.
            List<Ebenenreihe.Schicht> vorher = Ebenenreihe.INSTANZ.wirksam(Ebenen.server(), w.ebenen().stream().map(Wegpunkte.EigeneEbene::id).toList());
            s.zeilen("click ↓");
            List<Ebenenreihe.Schicht> nachher = Ebenenreihe.INSTANZ.wirksam(Ebenen.server(), w.ebenen().stream().map(Wegpunkte.EigeneEbene::id).toList());
            // The entry that was first before the click must now stand second.
            assertEquals(vorher.get(0), nachher.get(1));
            assertTrue(Files.isRegularFile(Downloads.weltOrdner().resolve(Ebenenreihe.DATEI)));
            // Three esc close the open menus; leave and join force the order to be read back from
            // its file.
            s.zeilen("esc", "esc", "esc", "leave", "join srv", "tick");
            assertEquals(nachher, Ebenenreihe.INSTANZ.wirksam(Ebenen.server(), w.ebenen().stream().map(Wegpunkte.EigeneEbene::id).toList()));
        }
    }
}
