/* Stand-in for Minecraft's EditBox: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String wert = "";
    private int laenge = 32;
    private Component hinweis;
    private Consumer<String> antwort;

    public EditBox(Font font, int x, int y, int b, int h, Component text) {
        super(x, y, b, h, text);
    }

    public void setMaxLength(int laenge) {
        this.laenge = laenge;
    }

    public void setValue(String neu) {
        wert = neu.length() > laenge ? neu.substring(0, laenge) : neu;
        if (antwort != null) antwort.accept(wert);
    }

    public String getValue() {
        return wert;
    }

    public void setHint(Component hinweis) {
        this.hinweis = hinweis;
    }

    public void setResponder(Consumer<String> antwort) {
        this.antwort = antwort;
    }

    /** Typing at the end of the text. */
    public void insertText(String text) {
        // Always appends and filters nothing; Minecraft's box inserts at the cursor, replaces a
        // selection and drops characters not allowed in chat.
        setValue(wert + text);
    }

    @Override
    public void onClick(MouseButtonEvent e, boolean doppelt) {
        setFocused(true);
    }

    /** Backspace (259) takes the last character. */
    @Override
    public boolean keyPressed(KeyEvent e) {
        // Only backspace is handled here; Minecraft's box also handles delete, arrows, home, end
        // and clipboard keys.
        if (!isFocused() || e.key() != 259 || wert.isEmpty()) return false;
        setValue(wert.substring(0, wert.length() - 1));
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent e) {
        if (!isFocused()) return false;
        insertText(Character.toString(e.codepoint()));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        Font f = Minecraft.getInstance().font;
        if (!wert.isEmpty()) g.text(f, wert, getX() + 4, getY() + 6, 0xFFFFFFFF, true);
        else if (hinweis != null && !isFocused()) g.text(f, hinweis, getX() + 4, getY() + 6, 0xFF808080, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput ausgabe) {
    }
}
