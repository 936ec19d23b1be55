/* Stand-in for Minecraft's CycleButton: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** A button that steps through its values; its text is "label: value". */
public class CycleButton<T> extends AbstractButton {
    private final Component label;
    private final List<T> werte;
    private final Function<T, Component> name;
    private final OnValueChange<T> aenderung;
    private final Function<T, Tooltip> tipp;
    private int i;

    private CycleButton(int x, int y, int b, int h, Component label, List<T> werte, T start,
            Function<T, Component> name, Function<T, Tooltip> tipp, OnValueChange<T> aenderung) {
        super(x, y, b, h, label);
        this.label = label;
        this.werte = werte;
        this.name = name;
        this.tipp = tipp;
        this.aenderung = aenderung;
        this.i = Math.max(0, werte.indexOf(start));
        zeige();
    }

    private void zeige() {
        setMessage(Component.empty().append(label).append(": ").append(name.apply(getValue())));
        if (tipp != null) setTooltip(tipp.apply(getValue()));
    }

    public T getValue() {
        return werte.get(i);
    }

    @Override
    public void onPress(InputWithModifiers e) {
        // Always steps forward and wraps to the first value; Minecraft's button steps backward
        // while Shift is held.
        i = (i + 1) % werte.size();
        zeige();
        aenderung.onValueChange(this, getValue());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput ausgabe) {
    }

    public static <T> Builder<T> builder(Function<T, Component> name, T start) {
        return new Builder<>(name, start);
    }

    public static Builder<Boolean> onOffBuilder(boolean an) {
        return new Builder<Boolean>(b -> Component.translatable(b ? "options.on" : "options.off"), an).withValues(true, false);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> knopf, T wert);
    }

    public static final class Builder<T> {
        private final Function<T, Component> name;
        private final T start;
        private List<T> werte = List.of();
        private Function<T, Tooltip> tipp;

        private Builder(Function<T, Component> name, T start) {
            this.name = name;
            this.start = start;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... werte) {
            this.werte = List.of(werte);
            return this;
        }

        public Builder<T> withValues(Collection<? extends T> werte) {
            this.werte = List.copyOf(werte);
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tipp) {
            this.tipp = tipp;
            return this;
        }

        /**
         * With no values the build fails in getValue with an IndexOutOfBoundsException, where
         * Minecraft's builder throws an IllegalStateException before building.
         */
        public CycleButton<T> create(int x, int y, int b, int h, Component label, OnValueChange<T> aenderung) {
            return new CycleButton<>(x, y, b, h, label, werte, start, name, tipp, aenderung);
        }
    }
}
