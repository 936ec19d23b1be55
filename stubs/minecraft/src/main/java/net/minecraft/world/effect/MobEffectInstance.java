/* Stand-in for Minecraft's MobEffectInstance: not the real thing, only what Heroic Map calls. */
package net.minecraft.world.effect;

public final class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final String beschreibung;
    private final int verstaerkung;
    private int dauer;

    /** For the runner: an effect by its description key, for ticks (or INFINITE_DURATION), at a level from 0. */
    public MobEffectInstance(String beschreibung, int dauer, int verstaerkung) {
        this.beschreibung = beschreibung;
        this.dauer = dauer;
        this.verstaerkung = verstaerkung;
    }

    public String getDescriptionId() {
        return beschreibung;
    }

    public int getDuration() {
        return dauer;
    }

    public int getAmplifier() {
        return verstaerkung;
    }

    public boolean isInfiniteDuration() {
        return dauer == INFINITE_DURATION;
    }

    /** For the runner: one tick less; false once it has run out. */
    public boolean tick() {
        if (!isInfiniteDuration()) dauer--;
        return isInfiniteDuration() || dauer > 0;
    }
}
