/* Stand-in for Minecraft's ClientPacketListener: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Consumer;

/** The connection to the server: commands go out, the server's command tree is known. */
public final class ClientPacketListener {
    private final CommandDispatcher<Object> befehle = new CommandDispatcher<>();
    private final Consumer<String> senden;

    public ClientPacketListener(ServerData server, boolean tp, Consumer<String> senden) {
        this.senden = senden;
        if (tp) befehle.getRoot().addChild(new CommandNode<>("tp"));
    }

    public void sendCommand(String befehl) {
        senden.accept(befehl);
    }

    public CommandDispatcher<Object> getCommands() {
        return befehle;
    }
}
