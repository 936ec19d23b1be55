/* Stand-in for Bukkit's World: not Bukkit, only what Heroic Map calls. */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.UUID;

public final class World {

    private final String name;
    private final File ordner;
    private final boolean autoSave = true;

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

    public enum Environment { NORMAL, NETHER, THE_END }

    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    /** The world's UID from uid.dat in its folder, written there on first use, as the server does. */
    public synchronized UUID getUID() {
        File datei = new File(ordner, "uid.dat");
        try {
            if (datei.length() == 16) {
                ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(datei.toPath()));
                return new UUID(b.getLong(), b.getLong());
            }
            UUID neu = UUID.randomUUID();
            Files.write(datei.toPath(), ByteBuffer.allocate(16).putLong(neu.getMostSignificantBits())
                    .putLong(neu.getLeastSignificantBits()).array());
            return neu;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public boolean isAutoSave() {
        return autoSave;
    }
}
