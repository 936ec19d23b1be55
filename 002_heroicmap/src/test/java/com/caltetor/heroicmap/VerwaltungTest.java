/*
 * Drives the waypoint management panel through its buttons. A pasted layer code adds twenty points
 * and two shapes, and dying adds a death point. The Manage screen is then used for search, kind
 * filter, paging, sorting, editing name, colour, font size, layer, pin and curve, jumping, and
 * two-step deletion. Leaving and rejoining must keep the result. klick finds the n-th matching
 * widget on the current screen, clicks its centre and ticks.
 */
package com.caltetor.heroicmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerwaltungTest {

    @TempDir
    Path ordner;

    private Probespiel s;

    /** Klickt das n-te Widget, das passt, in der Mitte. */
    private void klick(Predicate<AbstractWidget> was, int n) throws Exception {
        // orElseThrow fails the test when fewer than n+1 widgets match.
        AbstractWidget w = Minecraft.getInstance().gui.screen().children().stream().filter(was).skip(n).findFirst().orElseThrow();
        s.zeilen("mouse " + (w.getX() + w.getWidth() / 2) + " " + (w.getY() + w.getHeight() / 2), "tick");
    }

    private static Predicate<AbstractWidget> text(String t) {
        return w -> w.getMessage().getString().equals(t);
    }

    private static Wegpunkte.Punkt punkt(String name) {
        return Wegpunkte.INSTANZ.punkte().stream().filter(p -> name.equals(p.name())).findFirst().orElseThrow();
    }

    /**
     * Closes the game stored in s, also after a failed assertion.
     */
    @org.junit.jupiter.api.AfterEach
    void ende() throws Exception {
        s.close();
    }

    @Test
    void dasPanelAendertDenBestand() throws Exception {
        s = new Probespiel(ordner);
        StringBuilder orte = new StringBuilder();
        // The names P01 to P20 are zero-padded, so name order follows the numbers; x runs from 10
        // to 200.
        for (int i = 1; i <= 20; i++) {
            orte.append(i > 1 ? "," : "").append("{\"dimension\":\"minecraft:overworld\",\"x\":").append(i * 10)
                    .append(",\"z\":5,\"farbe\":0,\"name\":\"P").append(String.format("%02d", i)).append("\"}");
        }
        // Wald has three corners and is the only region the later counts see. Weg has two corners
        // and is the shape left at the end.
        String code = EbenenCode.packe("{\"v\":1,\"name\":\"Orte\",\"wegpunkte\":[" + orte + "],\"formen\":["
                + "{\"dimension\":\"minecraft:overworld\",\"ecken\":[[0,0],[0,40],[40,40]],\"farbe\":2,\"name\":\"Wald\"},"
                + "{\"dimension\":\"minecraft:overworld\",\"ecken\":[[0,0],[30,0]],\"farbe\":1,\"name\":\"Weg\"}]}");
        s.zeilen("join srv", "tick", "key karte", "click Map settings", "click Minimap", "click Layers", "click Code", "type " + code,
                "click Paste code", "esc", "esc", "esc", "die", "tick", "key karte", "click Manage");
        // Twenty imported points plus the death point from the die step give 21, shown over two
        // pages.
        assertEquals(21, Wegpunkte.INSTANZ.punkte().size());
        String bild = s.schirm();
        assertTrue(bild.contains("\"P01\"") && bild.contains("1 / 2"), bild);

        // Suche, Filter, Seiten.
        s.zeilen("click Search", "type p1", "tick");
        // The search p1 matches P10 to P19 but neither P01 nor P09, since p01 does not contain p1.
        assertTrue(s.schirm().contains("\"P10\"") && !s.schirm().contains("\"P09\""));
        // back 2 erases the typed p1. Each click moves the kind label on, from all to points to
        // regions, so after the second click only regions such as Wald are listed.
        s.zeilen("click Search", "back 2", "tick", "click Kind: all", "tick", "click Kind: points", "tick");
        assertTrue(s.schirm().contains("\"Wald\"") && !s.schirm().contains("\"P01\""), "Regionen");
        s.zeilen("click Kind: regions", "tick", "click Kind: lines", "tick", "click >", "tick");
        assertTrue(s.schirm().contains("2 / 2") && s.schirm().contains("\"P19\""));
        s.zeilen("click Sort: name", "tick");
        assertTrue(s.schirm().contains("Sort: near"));

        // Umbenennen, Farbe, Schrift, Biegung, Ebene, Anheften.
        s.zeilen("click Sort: near", "click Sort: new", "click Sort: name", "click <", "tick");
        klick(w -> w instanceof EditBox e && e.getValue().equals("P01"), 0);
        s.zeilen("type x", "click Search", "tick");
        Wegpunkte.Punkt p = punkt("P01x");
        klick(text("■").or(w -> w instanceof VerwaltungsPanel.Feld), 0);
        // One click on the first swatch raises the farbe of P01x by one.
        assertEquals(p.farbe() + 1, punkt("P01x").farbe());
        klick(text("+"), 0);
        assertEquals(1.5, punkt("P01x").schrift());
        int ebene = punkt("P01x").ebene();
        klick(w -> w.getMessage().getString().equals("Orte"), 0);
        assertFalse(ebene == punkt("P01x").ebene());
        klick(text("Pin"), 0);
        assertTrue(punkt("P01x").angeheftet());
        s.zeilen("click Kind: all", "click Kind: points", "tick");
        klick(text("+"), 1);
        // With only regions listed, the second + raises the region's biegung, here to 15.
        assertEquals(15, Wegpunkte.INSTANZ.eigeneFormen().stream().filter(f -> f.region()).findFirst().orElseThrow().biegung());

        // Hinspringen und Löschen mit Rückfrage.
        klick(text("Jump to"), 0);
        assertTrue(s.schirm().lines().anyMatch(z -> z.matches("  \\| 4\\d\\d,2\\d\\d Wald")), s.schirm());
        klick(text("Delete"), 0);
        // The first Delete only asks for confirmation, so the region is still there; the second
        // Delete removes it.
        assertEquals(1, Wegpunkte.INSTANZ.eigeneFormen().stream().filter(Wegpunkte.EigeneForm::region).count());
        klick(text("Delete"), 0);
        assertEquals(0, Wegpunkte.INSTANZ.eigeneFormen().stream().filter(Wegpunkte.EigeneForm::region).count());

        // Der Bestand übersteht Verlassen und Betreten, der Todespunkt mit ihm.
        s.zeilen("leave", "join srv", "tick");
        assertTrue(punkt("P01x").angeheftet());
        // Exactly one death point survives the rejoin, along with the pin and the remaining line
        // Weg.
        assertEquals(1, Wegpunkte.INSTANZ.punkte().stream().filter(Wegpunkte.Punkt::tod).count());
        assertEquals(List.of("Weg"), Wegpunkte.INSTANZ.eigeneFormen().stream().map(Wegpunkte.EigeneForm::name).toList());
    }
}
