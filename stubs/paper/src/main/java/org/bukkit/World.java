/* Stand-in for Bukkit's World: not Bukkit, only what Heroic Map calls. */
package org.bukkit;

import java.io.File;

public final class World {

    private final String name;
    private final File ordner;
    private volatile boolean autoSave = true;

    public World(String name, File ordner) {
        this.name = name;
        this.ordner = ordner;
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return ordner;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean an) {
        autoSave = an;
    }
}
