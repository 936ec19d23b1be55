/*
 * Writes the files that the web map reads below the tile folder: each one through a sibling file
 * that is then moved over it, so a reader never sees half a file. It remembers what it wrote and
 * skips a write whose content is already there.
 */
package com.caltetor.heroicmap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Schreibt unter einen Ordner der Kacheln.
 */
final class EbenenSchreiber {

    private final Path ordner;
    private final Map<Path, String> geschrieben = new ConcurrentHashMap<>();

    /** @param unter der Unterordner der Kacheln, in den er schreibt; leer heisst die Kacheln selbst */
    EbenenSchreiber(Path wurzel, String unter) {
        this.ordner = wurzel.resolve(unter).toAbsolutePath().normalize();
    }

    /** Schreibt die Datei; wenn es zurückkehrt, liegt sie da. */
    void schreibe(Path datei, byte[] inhalt) throws IOException {
        Path ziel = datei.toAbsolutePath().normalize();
        if (!ziel.startsWith(ordner) || ziel.equals(ordner)) {
            throw new IOException(datei + " liegt nicht unter " + ordner);
        }
        String stand = Ebenen.sha256(inhalt);
        if (stand.equals(geschrieben.get(ziel)) && Files.isRegularFile(ziel)) {
            return;
        }
        Files.createDirectories(ziel.getParent());
        Path neu = ziel.resolveSibling("." + ziel.getFileName() + ".neu");
        Files.write(neu, inhalt);
        Files.move(neu, ziel, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        geschrieben.put(ziel, stand);
    }

    /** Vergisst eine Datei, die ein anderer gelöscht hat. */
    void vergiss(Path datei) throws IOException {
        geschrieben.remove(datei.toAbsolutePath().normalize());
    }
}
