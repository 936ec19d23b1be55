/* Stand-in for Minecraft's LocalPlayer: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.player;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class LocalPlayer extends Entity {
    private final Consumer<String> chat;
    private volatile boolean tot;
    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> effekte = new java.util.concurrent.CopyOnWriteArrayList<>();

    public LocalPlayer(Consumer<String> chat) {
        this.chat = chat;
    }

    public void sendSystemMessage(Component text) {
        chat.accept(text.getString());
    }

    public boolean isDeadOrDying() {
        return tot;
    }

    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() {
        return java.util.List.copyOf(effekte);
    }

    /** For the runner: gives the player an effect, in place of one with the same key. */
    public void addEffect(net.minecraft.world.effect.MobEffectInstance e) {
        effekte.removeIf(x -> x.getDescriptionId().equals(e.getDescriptionId()));
        effekte.add(e);
    }

    /** For the runner: a tick of the effects; those that ran out go. */
    public void tickEffects() {
        effekte.removeIf(e -> !e.tick());
    }

    public void setTot(boolean tot) {
        this.tot = tot;
    }
}
