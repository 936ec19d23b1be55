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

    private static List<AbstractWidget> felder() {
        return Minecraft.getInstance().gui.screen().children().stream().filter(w -> w instanceof VerwaltungsPanel.Feld).toList();
    }

    private static int hex() {
        return Wegpunkte.INSTANZ.eigeneFormen().getFirst().hex();
    }

    @Test
    void eineFormBekommtJedeFarbeUndWiederDieAusDerReihe() throws Exception {
        try (Probespiel s = new Probespiel(ordner)) {
            String code = EbenenCode.packe("{\"v\":1,\"name\":\"Orte\",\"wegpunkte\":[],\"formen\":["
                    + "{\"dimension\":\"minecraft:overworld\",\"ecken\":[[0,0],[30,0]],\"farbe\":1,\"name\":\"Weg\"}]}");
            s.zeilen("join srv", "tick", "key karte", "click Map settings", "click Minimap", "click Layers", "click Code", "type " + code,
                    "click Paste code", "esc", "esc", "esc", "key karte", "click Manage");
            // Das Farbfeld der Form öffnet die Wahl: die Farben der Reihe, ein Feld für RRGGBB und ↺.
            AbstractWidget feld = felder().getFirst();
            s.zeilen("mouse " + (feld.getX() + 2) + " " + (feld.getY() + 8), "tick");
            assertEquals(1 + Wegpunkte.FARBEN.length, felder().size());
            AbstractWidget vierte = felder().get(1 + 3);
            s.zeilen("mouse " + (vierte.getX() + 2) + " " + (vierte.getY() + 8), "tick");
            assertEquals(Wegpunkte.FARBEN[3], hex());
            assertEquals(1, felder().size(), "ein Feld schliesst die Wahl");

            s.zeilen("mouse " + (feld.getX() + 2) + " " + (feld.getY() + 8), "tick");
            AbstractWidget eingabe = Minecraft.getInstance().gui.screen().children().stream().filter(w -> w instanceof EditBox)
                    .filter(w -> ((EditBox) w).getValue().equals(String.format("%06X", Wegpunkte.FARBEN[3]))).findFirst().orElseThrow();
            s.zeilen("mouse " + (eingabe.getX() + 2) + " " + (eingabe.getY() + 2), "back 6", "type 12ab56");
            assertEquals(0x12AB56, hex());
            s.zeilen("tick", "click ↺", "tick");
            assertEquals(-1, hex());
            s.zeilen("esc", "leave", "join srv", "tick");
            assertEquals(-1, hex());
        }
    }
}
