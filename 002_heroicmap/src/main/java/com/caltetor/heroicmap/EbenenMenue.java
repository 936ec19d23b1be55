/*
 * Screen that turns an own layer into a text code on the clipboard, reads such a code back in as a
 * new layer, and arranges the combined order of server and own layers. init builds one row of
 * buttons per entry of the effective order from Ebenenreihe. extractRenderState draws the names
 * for that same order at matching heights. Each action changes shared state in Wegpunkte or
 * Ebenenreihe and then calls rebuildWidgets, so the rows and the text field show the new state.
 */
package com.caltetor.heroicmap;

import java.util.HashSet;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Die Ebenen: eigene als Text kopieren und aus Text einfügen ({@link EbenenCode}), und die Reihe
 * der Ebenen des Servers und der eigenen hinauf und hinab ({@link Ebenenreihe}), je Welt gemerkt.
 */
final class EbenenMenue extends Screen {

    /**
     * The screen that onClose returns to.
     */
    private final Screen zurueck;
    private EditBox code;
    /**
     * Outlives rebuildWidgets: each init creates a fresh EditBox and refills it from here, and the
     * responder keeps the two in step while typing.
     */
    private String text = "";
    /**
     * Null until the first copy or paste, and then shown at the bottom of the screen.
     */
    private Component meldung;

    EbenenMenue(Screen zurueck) {
        super(Component.translatable("heroicmap.ebenen.titel"));
        this.zurueck = zurueck;
    }

    private static List<Integer> eigene() {
        // Ids of the own layers, in the order Wegpunkte lists them; they are merged with the
        // server layers by Ebenenreihe.wirksam.
        return Wegpunkte.INSTANZ.ebenen().stream().map(Wegpunkte.EigeneEbene::id).toList();
    }

    @Override
    protected void init() {
        // The same centred column as the settings screen. For example, a width of 400 gives b =
        // 240 and x = 80.
        int[] s = Einstellungen.spalte(width, height);
        int x = s[0];
        int b = s[1];
        code = addRenderableWidget(new EditBox(font, x, 30, b, 20, Component.translatable("heroicmap.ebenen.code")));
        code.setMaxLength(EbenenCode.MAX_TEXT);
        code.setValue(text);
        code.setResponder(t -> text = t);
        addRenderableWidget(Button.builder(Component.translatable("heroicmap.ebenen.einfuegen"), k -> fuegeEin())
                .bounds(x, 54, b, 20).build());
        // The button lambdas capture this list, so ↑ and ↓ act on the order as it was built; the
        // rebuild after each action fetches it anew.
        List<Ebenenreihe.Schicht> reihe = Ebenenreihe.INSTANZ.wirksam(Ebenen.server(), eigene());
        int y = 84;
        for (Ebenenreihe.Schicht sch : reihe) {
            int hier = y;
            // Only own layers get a copy button, because the code is written from the Wegpunkte
            // layer with the id sch.eigen().
            if (sch.server() == null) {
                addRenderableWidget(Button.builder(Component.translatable("heroicmap.ebenen.kopieren"), k -> {
                    text = EbenenCode.schreibe(Wegpunkte.INSTANZ, sch.eigen());
                    minecraft.keyboardHandler.setClipboard(text);
                    meldung = Component.translatable("heroicmap.ebenen.kopiert");
                    // Rebuilds so that the new EditBox shows the copied code held in text.
                    rebuildWidgets();
                }).bounds(x + b - 104, hier, 60, 20).build());
            }
            // ◉ marks a shown layer and ○ a hidden one; schalte flips it. With b = 240, the toggle
            // sits at offset 114, copy at 136, ↑ at 198 and ↓ at 220, ending flush with the
            // column.
            addRenderableWidget(Button.builder(Component.literal(Ebenenreihe.INSTANZ.gezeigt(sch) ? "◉" : "○"), k -> {
                Ebenenreihe.INSTANZ.schalte(sch);
                rebuildWidgets();
            }).bounds(x + b - 126, hier, 20, 20).build());
            addRenderableWidget(Button.builder(Component.literal("↑"), k -> verschiebe(reihe, sch, -1)).bounds(x + b - 42, hier, 20, 20).build());
            addRenderableWidget(Button.builder(Component.literal("↓"), k -> verschiebe(reihe, sch, 1)).bounds(x + b - 20, hier, 20, 20).build());
            // Rows are 22 apart. extractRenderState starts names at 90, six pixels below the first
            // row at 84, so each name lines up with its 20-pixel buttons.
            y += 22;
        }
        // Reset and Done share the line under the last row, each b / 2 - 2 wide with a 4-pixel
        // gap.
        addRenderableWidget(Button.builder(Component.translatable("heroicmap.ebenen.zuruecksetzen"), k -> {
            Ebenenreihe.INSTANZ.zuruecksetzen();
            rebuildWidgets();
        }).bounds(x, y + 4, b / 2 - 2, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, k -> onClose()).bounds(x + b / 2 + 2, y + 4, b / 2 - 2, 20).build());
    }

    private void verschiebe(List<Ebenenreihe.Schicht> reihe, Ebenenreihe.Schicht s, int schritt) {
        // Passes the order as built, the set of its currently shown layers, the layer and the step
        // (-1 up, 1 down).
        Ebenenreihe.INSTANZ.verschiebe(reihe, new HashSet<>(reihe.stream().filter(Ebenenreihe.INSTANZ::gezeigt).toList()), s, schritt);
        rebuildWidgets();
    }

    private void fuegeEin() {
        // The result carries either an error key or the read content.
        EbenenCode.Gelesen g = EbenenCode.lies(text);
        if (g.fehler() != null) {
            // The error key is appended to the translation key, so each kind of error gets its own
            // message.
            meldung = Component.translatable("heroicmap.ebenen.fehler." + g.fehler());
        } else {
            Wegpunkte.INSTANZ.fuegeEin(g.inhalt());
            meldung = Component.translatable("heroicmap.ebenen.eingefuegt", g.inhalt().name());
            // Cleared only on success, so a code that failed to read stays in the field for
            // editing.
            text = "";
        }
        rebuildWidgets();
    }

    /** Der Name einer Schicht der Reihe. */
    private static String name(Ebenenreihe.Schicht s) {
        if (s.server() != null) return s.server();
        // Own layers get their name from VerwaltungsPanel, looked up by id in Wegpunkte.
        return VerwaltungsPanel.name(Wegpunkte.INSTANZ.ebene(s.eigen()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
        g.fill(0, 0, width, height, 0xFF101010);
        int[] s = Einstellungen.spalte(width, height);
        g.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        int y = 90;
        for (Ebenenreihe.Schicht sch : Ebenenreihe.INSTANZ.wirksam(Ebenen.server(), eigene())) {
            // ⇄ marks a server layer and ◆ an own one.
            g.text(font, Component.literal((sch.server() != null ? "⇄ " : "◆ ") + name(sch)), s[0], y, 0xFFFFFFFF, true);
            y += 22;
        }
        if (meldung != null) g.centeredText(font, meldung, width / 2, height - 20, 0xFFFFFF80);
        // Called after the background and names, so the widgets are drawn on top of them.
        super.extractRenderState(g, mausX, mausY, delta);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(zurueck);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
