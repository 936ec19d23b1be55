/*
 * Settings screen laid out in one centred column: cycle buttons for the minimap's round or square
 * shape and its relief style, buttons that open the display screen and the map list, and Done.
 * Each change goes straight into the shared Minimap instance. removed writes that instance to the
 * settings file whenever this screen is left. spalte also gives other screens their column. Symbol
 * is a small 20-pixel button that flips the minimap's effects and keeps its tooltip in step with
 * the current state.
 */
package com.caltetor.heroicmap;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Die Einstellungen der Karte in einer Spalte: Form der Minimap und Relief, dazu die Anzeige der
 * Minimap und die Liste der Karten.
 */
final class Einstellungen extends Screen {

    /**
     * The screen that onClose goes back to; the sub-screens get this screen as theirs.
     */
    private final Screen zurueck;

    Einstellungen(Screen zurueck) {
        super(Component.translatable("heroicmap.einstellungen.titel"));
        this.zurueck = zurueck;
    }

    /** Die Spalte der Einstellungen: {x, Breite}, mittig, höchstens 240 breit. */
    static int[] spalte(int breite, int hoehe) {
        // Caps the width at 240 and keeps a 10-pixel margin on each side of narrow screens. For
        // example, breite 200 gives {10, 180}, and breite 1000 gives {380, 240}.
        int b = Math.min(240, breite - 20);
        return new int[] {(breite - b) / 2, b};
    }

    @Override
    protected void init() {
        Minimap m = Minimap.INSTANZ;
        int[] s = spalte(width, height);
        int y = 40;
        // Cycles through false, then true, starting from the current shape; each click stores the
        // new value with setzeRund.
        addRenderableWidget(CycleButton.builder((Boolean rund) -> Component.translatable(rund ? "heroicmap.form.rund" : "heroicmap.form.eckig"), m.rund())
                .withValues(List.of(false, true))
                .create(s[0], y, s[1], 20, Component.translatable("heroicmap.form"), (b, rund) -> m.setzeRund(rund)));
        y += 24;
        // Cycles through every Relief.Art, labelled by the translation key built from its name.
        addRenderableWidget(CycleButton.builder((Relief.Art a) -> Component.translatable("heroicmap.relief." + a.name), m.relief())
                .withValues(Relief.Art.values())
                .create(s[0], y, s[1], 20, Component.translatable("heroicmap.relief"), (b, a) -> {
                    m.setzeRelief(a);
                    // Clears the tile cache, because Kacheln recolours each tile by the chosen
                    // relief when it loads; without this, tiles already cached would keep the old
                    // colouring.
                    Karte.KACHELN.leeren();
                }));
        y += 24;
        addRenderableWidget(Button.builder(Component.translatable("heroicmap.anzeige.titel"),
                b -> minecraft.gui.setScreen(new Anzeige(this))).bounds(s[0], y, s[1], 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.translatable("heroicmap.liste.titel"),
                b -> minecraft.gui.setScreen(new Kartenliste(this))).bounds(s[0], y, s[1], 20).build());
        // A 28-pixel step instead of 24 leaves a gap above Done.
        y += 28;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).bounds(s[0], y, s[1], 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
        super.extractRenderState(g, mausX, mausY, delta);
        // Drawn after super so the title lies over what super draws.
        g.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
    }

    @Override
    public void removed() {
        // Screen.removed runs whenever this screen is replaced, including when Anzeige or
        // Kartenliste opens, so the settings file is written each time the screen is left.
        Minimap.INSTANZ.schreibe(HeroicMap.einstellungen());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(zurueck);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Ein Symbol, das ein Klick weiterschaltet; EFFEKTE schaltet die Wirkungen neben der Minimap. */
    static final class Symbol extends AbstractButton {

        /** Was ein Symbol schaltet. */
        enum Art {
            /**
             * The only kind so far; onPress and the drawing always use the effects state.
             */
            EFFEKTE
        }

        /**
         * Shorthand so callers can write Symbol.EFFEKTE.
         */
        static final Art EFFEKTE = Art.EFFEKTE;

        private final Art art;

        Symbol(Art art) {
            // Starts at 0, 0 with a size of 20 by 20; the caller positions it. The label key comes
            // from the kind's lower-case name, so EFFEKTE gives "heroicmap.symbol.effekte".
            super(0, 0, 20, 20, Component.translatable("heroicmap.symbol." + art.name().toLowerCase(Locale.ROOT)));
            this.art = art;
            // Sets the tooltip once at creation; onPress refreshes it.
            tooltip();
        }

        private void tooltip() {
            boolean an = Minimap.INSTANZ.effekte();
            // Passes the label, the current state and the state a click would switch to.
            setTooltip(Tooltip.create(Component.translatable("heroicmap.menue.symbol.klick", getMessage(),
                    Component.translatable(an ? "options.on" : "options.off"), Component.translatable(an ? "options.off" : "options.on"))));
        }

        @Override
        public void onPress(InputWithModifiers e) {
            Minimap.INSTANZ.setzeEffekte(!Minimap.INSTANZ.effekte());
            // The tooltip names the current and next state, so it must be rebuilt after each flip.
            tooltip();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mausX, int mausY, float delta) {
            extractDefaultSprite(g);
            // ✦ means effects are on and · means off; y + 6 centres the text in the 20-pixel
            // height.
            g.centeredText(Minecraft.getInstance().font, Component.literal(Minimap.INSTANZ.effekte() ? "✦" : "·"),
                    getX() + width / 2, getY() + 6, 0xFFFFFFFF);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput ausgabe) {
            // Narrated like an ordinary button, from its message.
            defaultButtonNarrationText(ausgabe);
        }
    }
}
