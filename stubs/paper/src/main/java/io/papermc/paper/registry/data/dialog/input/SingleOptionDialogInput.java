/* Stand-in for Paper's dialog API: not Paper, only what Heroic Map calls. */
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * Keeps the key, label and options it is given; width is ignored here, unlike Paper, where it sets
 * the input's width.
 */
public final class SingleOptionDialogInput implements DialogInput {

    private final String key;
    private final Component label;
    private final List<OptionEntry> entries;

    private SingleOptionDialogInput(String key, Component label, List<OptionEntry> entries) {
        this.key = key;
        this.label = label;
        this.entries = entries;
    }

    @Override
    public String key() {
        return key;
    }

    public Component label() {
        return label;
    }

    public List<OptionEntry> entries() {
        return entries;
    }

    public record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) {
            return new OptionEntry(id, display, initial);
        }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;

        Builder(String key, Component label, List<OptionEntry> entries) {
            this.key = key;
            this.label = label;
            this.entries = entries;
        }

        public Builder width(int width) {
            return this;
        }

        public SingleOptionDialogInput build() {
            return new SingleOptionDialogInput(key, label, entries);
        }
    }
}
