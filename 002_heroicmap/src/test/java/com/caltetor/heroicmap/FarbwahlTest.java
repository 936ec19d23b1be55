/*
 * Checks the colour picker of a form in the manage panel. A pasted layer holds 24 points and one
 * triangle form; clicking the form's colour field opens one extra field per palette colour in
 * Wegpunkte.FARBEN. Each palette colour is picked in turn, then a typed RRGGBB value, then the
 * reset button. hex() reads the colour of the first own form, and the punkte() snapshot proves
 * that no point row underneath the picker was changed by a stray click.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FarbwahlTest {

    @TempDir
    Path ordner;

    /** Die Farbfelder mit dieser Aufschrift: "Pick colour" die der Form und ihrer Wahl. */
    private static List<AbstractWidget> felder(String text) {
        return Minecraft.getInstance().gui.screen().children().stream()
                .filter(w -> w instanceof VerwaltungsPanel.Feld && w.getMessage().getString().equals(text)).toList();
    }

    private static int hex() {
        return Wegpunkte.INSTANZ.eigeneFormen().getFirst().hex();
    }

    /** Name und Farbe jedes Punkts: daran sieht man, ob die Wahl eine Zeile darunter traf. */
    private static String punkte() {
        return Wegpunkte.INSTANZ.punkte().stream().map(p -> p.name() + "/" + p.farbe()).toList().toString();
    }

    @Test
    void eineFormBekommtJedeFarbeUndWiederDieAusDerReiheAuchMitZeilenDarunter() throws Exception {
        StringBuilder orte = new StringBuilder();
        // Builds 24 points at x 0 to 23, all with colour 1, named A0 to A11 and Z12 to Z23, so
        // there are rows beneath the form that a misplaced click would alter.
        for (int i = 0; i < 24; i++) {
            orte.append(i == 0 ? "" : ",").append("{\"dimension\":\"minecraft:overworld\",\"x\":").append(i)
                    .append(",\"z\":0,\"farbe\":1,\"name\":\"").append(i < 12 ? "A" : "Z").append(i).append("\"}");
        }
        try (Probespiel s = new Probespiel(ordner)) {
            String code = EbenenCode.packe("{\"v\":1,\"name\":\"Orte\",\"wegpunkte\":[" + orte + "],\"formen\":["
                    + "{\"dimension\":\"minecraft:overworld\",\"ecken\":[[0,0],[30,0],[0,30]],\"farbe\":1,\"name\":\"Mitte\"}]}");
            s.zeilen("join srv", "tick", "key karte", "click Map settings", "click Minimap", "click Layers", "click Code", "type " + code,
                    "click Paste code", "esc", "esc", "esc", "key karte", "click Manage");
            String vorher = punkte();
            // Das Farbfeld der Form öffnet die Wahl über den Zeilen darunter: die Farben der Reihe, RRGGBB und ↺.
            AbstractWidget feld = felder("Pick colour").getFirst();
            // The click lands 8 pixels down into the field, and the tick lets the screen rebuild
            // with the picker open.
            s.zeilen("mouse " + (feld.getX() + 2) + " " + (feld.getY() + 8), "tick");
            // One form field plus one field per palette colour.
            assertEquals(1 + Wegpunkte.FARBEN.length, felder("Pick colour").size());
            for (int i = 0; i < Wegpunkte.FARBEN.length; i++) {
                AbstractWidget f = felder("Pick colour").get(1 + i);
                s.zeilen("mouse " + (f.getX() + 2) + " " + (f.getY() + 8), "tick");
                assertEquals(Wegpunkte.FARBEN[i], hex());
                // Picking a colour closes the picker, so the form's field is clicked again at the
                // end of each pass to reopen it.
                assertEquals(1, felder("Pick colour").size(), "ein Feld schliesst die Wahl");
                s.zeilen("mouse " + (feld.getX() + 2) + " " + (feld.getY() + 8), "tick");
            }
            // The picker is open again, and the hex box shows the last palette colour as six
            // uppercase digits; that text is what finds the box.
            AbstractWidget eingabe = Minecraft.getInstance().gui.screen().children().stream().filter(w -> w instanceof EditBox)
                    .filter(w -> ((EditBox) w).getValue().equals(String.format("%06X", Wegpunkte.FARBEN[Wegpunkte.FARBEN.length - 1])))
                    .findFirst().orElseThrow();
            // "back 6" clears the six digits before the new value is typed; lowercase 12ab56 must
            // still be stored as 0x12AB56.
            s.zeilen("mouse " + (eingabe.getX() + 2) + " " + (eingabe.getY() + 2), "back 6", "type 12ab56");
            assertEquals(0x12AB56, hex());
            s.zeilen("tick", "click ↺", "tick");
            // After the reset, the form reports -1 instead of a colour value.
            assertEquals(-1, hex());
            assertEquals(vorher, punkte(), "keine Zeile darunter geändert");
            // Rejoining proves that the reset value was stored and not only held in memory.
            s.zeilen("esc", "leave", "join srv", "tick");
            assertEquals(-1, hex());
        }
    }
}
