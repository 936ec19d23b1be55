/* Stand-in for Bukkit's PluginManager: not Bukkit, only what Heroic Map calls. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * registerEvents ignores its plugin, so listeners stay after disablePlugin, unlike Bukkit, which
 * unregisters a disabled plugin's handlers; each callEvent matches handlers by parameter type,
 * with no priority order.
 */
public final class PluginManager {

    private final List<Listener> hoerer = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> an = new ConcurrentHashMap<>();

    public void registerEvents(Listener l, Plugin plugin) {
        hoerer.add(l);
    }

    public boolean isPluginEnabled(String name) {
        return an.containsKey(name);
    }

    public Plugin getPlugin(String name) {
        return an.get(name);
    }

    public Plugin[] getPlugins() {
        return an.values().toArray(Plugin[]::new);
    }

    /** Disables a plugin and tells the listeners. */
    public void disablePlugin(Plugin plugin) {
        if (an.remove(plugin.getName()) == null) return;
        if (plugin instanceof org.bukkit.plugin.java.JavaPlugin j) j.onDisable();
        callEvent(new org.bukkit.event.server.PluginDisableEvent(plugin));
    }

    /** For the runner: marks a plugin as enabled or not. */
    public void setzeAn(Plugin plugin, boolean ein) {
        if (ein) an.put(plugin.getName(), plugin);
        else an.remove(plugin.getName());
    }

    /** Hands the event to every handler method that takes its type. */
    public void callEvent(Object ereignis) {
        for (Listener l : hoerer) {
            for (Method m : l.getClass().getDeclaredMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(ereignis)) {
                    try {
                        m.setAccessible(true);
                        m.invoke(l, ereignis);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
