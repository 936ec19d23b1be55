/* Stand-in for Bukkit's JavaPlugin: not Bukkit, only what Heroic Map calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File ordner;
    private String name;
    private Logger log;

    /** For the runner: what the server hands a plugin before onEnable. */
    public final void init(Server server, File ordner, String name) {
        this.server = server;
        this.ordner = ordner;
        this.name = name;
        this.log = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** The executor of the plugin's own commands from plugin.yml. */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return ordner;
    }

    public final Logger getLogger() {
        return log;
    }

    public final InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** Copies config.yml from the jar unless the data folder holds one. */
    public final void saveDefaultConfig() {
        File ziel = new File(ordner, "config.yml");
        if (ziel.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            Files.createDirectories(ordner.toPath());
            Files.copy(in, ziel.toPath());
        } catch (IOException e) {
            log.severe("config.yml not saved: " + e);
        }
    }
}
