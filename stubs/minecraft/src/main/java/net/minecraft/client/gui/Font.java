/* Stand-in for Minecraft's Font: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Every character is 6 pixels wide, a line 9 high. */
public final class Font {
    public final int lineHeight = 9;

    public int width(String s) {
        return 6 * s.length();
    }

    public int width(FormattedText t) {
        return width(t.getString());
    }

    public String plainSubstrByWidth(String s, int breite) {
        return s.substring(0, Math.max(0, Math.min(s.length(), breite / 6)));
    }

    /** Breaks the text at spaces into lines no wider than the width. */
    public List<FormattedCharSequence> split(FormattedText text, int breite) {
        List<FormattedCharSequence> aus = new ArrayList<>();
        for (String absatz : text.getString().split("\n", -1)) {
            StringBuilder zeile = new StringBuilder();
            for (String wort : absatz.split(" ")) {
                if (zeile.length() > 0 && width(zeile + " " + wort) > breite) {
                    aus.add(new FormattedCharSequence(zeile.toString()));
                    zeile.setLength(0);
                }
                if (zeile.length() > 0) zeile.append(' ');
                zeile.append(wort);
            }
            aus.add(new FormattedCharSequence(zeile.toString()));
        }
        return aus;
    }
}
