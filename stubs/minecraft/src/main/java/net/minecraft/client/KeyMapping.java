/* Stand-in for Minecraft's KeyMapping: not the real thing, only what Heroic Map calls. */
package net.minecraft.client;

import net.minecraft.resources.Identifier;

/** A key binding; a press is counted until consumeClick takes it. */
public class KeyMapping {
    private final String name;
    private final int taste;
    private final Category kategorie;
    private int klicks;

    public KeyMapping(String name, int taste, Category kategorie) {
        this.name = name;
        this.taste = taste;
        this.kategorie = kategorie;
    }

    public String getName() {
        return name;
    }

    public boolean consumeClick() {
        if (klicks == 0) return false;
        klicks--;
        return true;
    }

    public void klick() {
        klicks++;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
