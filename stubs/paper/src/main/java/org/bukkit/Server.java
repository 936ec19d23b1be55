/* Stand-in for Bukkit's Server: not Bukkit, only what Heroic Map calls. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.PluginManager;

/**
 * getWorlds returns the live list, so changing it changes the server's worlds, unlike Bukkit,
 * which hands back a new list.
 */
public final class Server {

    private final int port;
    private final List<World> welten = new CopyOnWriteArrayList<>();
    private final AsyncScheduler async = new AsyncScheduler();
    private final GlobalRegionScheduler global = new GlobalRegionScheduler();
    private final PluginManager plugins = new PluginManager();
    private final org.bukkit.plugin.messaging.Messenger boten = new org.bukkit.plugin.messaging.Messenger();

    public Server(int port, World hauptwelt) {
        this.port = port;
        welten.add(hauptwelt);
    }

    public int getPort() {
        return port;
    }

    public List<World> getWorlds() {
        return welten;
    }

    public AsyncScheduler getAsyncScheduler() {
        return async;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return global;
    }

    public org.bukkit.plugin.messaging.Messenger getMessenger() {
        return boten;
    }

    public PluginManager getPluginManager() {
        return plugins;
    }
}
