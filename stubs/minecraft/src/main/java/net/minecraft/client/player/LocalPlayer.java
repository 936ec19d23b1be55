/* Stand-in for Minecraft's LocalPlayer: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.player;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class LocalPlayer extends Entity {
    private final Consumer<String> chat;
    private volatile boolean tot;

    public LocalPlayer(Consumer<String> chat) {
        this.chat = chat;
    }

    public void sendSystemMessage(Component text) {
        chat.accept(text.getString());
    }

    public boolean isDeadOrDying() {
        return tot;
    }

    public void setTot(boolean tot) {
        this.tot = tot;
    }
}
