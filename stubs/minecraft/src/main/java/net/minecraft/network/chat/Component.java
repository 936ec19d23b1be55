/* Stand-in for Minecraft's Component: not the real thing, only what Heroic Map calls. */
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String schluessel) {
        return new MutableComponent(null, schluessel, new Object[0]);
    }

    static MutableComponent translatable(String schluessel, Object... args) {
        return new MutableComponent(null, schluessel, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
