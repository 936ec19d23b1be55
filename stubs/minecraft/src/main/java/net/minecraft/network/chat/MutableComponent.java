/* Stand-in for Minecraft's MutableComponent: not the real thing, only what Heroic Map calls. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** A literal or translatable text with appended parts; translations resolve through en_us. */
public final class MutableComponent implements Component {
    private final String text;
    private final String schluessel;
    private final Object[] args;
    private final List<Component> danach = new ArrayList<>();

    MutableComponent(String text, String schluessel, Object[] args) {
        this.text = text;
        this.schluessel = schluessel;
        this.args = args;
    }

    /** Colours draw nothing in the stand-in. */
    public MutableComponent withStyle(ChatFormatting stil) {
        return this;
    }

    public MutableComponent append(Component c) {
        danach.add(c);
        return this;
    }

    public MutableComponent append(String s) {
        return append(Component.literal(s));
    }

    /** The translation key, or null for a literal. */
    public String schluessel() {
        return schluessel;
    }

    @Override
    public String getString() {
        // Without arguments a translation stays as it is written, %s included.
        StringBuilder b = new StringBuilder(text != null ? text : args.length == 0 ? Language.get(schluessel) : formatiere(Language.get(schluessel), args));
        danach.forEach(c -> b.append(c.getString()));
        return b.toString();
    }

    /** %s takes the next argument, %1$s the first; %% is a percent sign. */
    static String formatiere(String vorlage, Object[] args) {
        StringBuilder b = new StringBuilder();
        int naechster = 0;
        for (int i = 0; i < vorlage.length(); i++) {
            char c = vorlage.charAt(i);
            if (c != '%' || i + 1 >= vorlage.length()) {
                b.append(c);
                continue;
            }
            int j = i + 1;
            while (j < vorlage.length() && Character.isDigit(vorlage.charAt(j))) j++;
            if (vorlage.charAt(j) == '%') {
                b.append('%');
                i = j;
                continue;
            }
            int n = naechster;
            if (j > i + 1 && j < vorlage.length() && vorlage.charAt(j) == '$') {
                n = Integer.parseInt(vorlage.substring(i + 1, j)) - 1;
                j++;
            } else {
                naechster++;
            }
            if (j < vorlage.length() && (vorlage.charAt(j) == 's' || vorlage.charAt(j) == 'd')) {
                Object a = n < args.length ? args[n] : "";
                b.append(a instanceof Component k ? k.getString() : String.valueOf(a));
                i = j;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
