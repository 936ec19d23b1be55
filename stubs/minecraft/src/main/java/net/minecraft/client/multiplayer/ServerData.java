/* Stand-in for Minecraft's ServerData: not the real thing, only what Heroic Map calls. */
package net.minecraft.client.multiplayer;

public final class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
