/* Stand-in for Fabric Loader's FabricLoader: not the real thing, only what Heroic Map calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** Knows the game folder and the one mod the runner loaded from its fabric.mod.json. */
public final class FabricLoader {
    private static final FabricLoader INSTANZ = new FabricLoader();
    private volatile Path spiel;
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANZ;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getGameDir() {
        return spiel;
    }

    public Path getConfigDir() {
        return spiel.resolve("config");
    }

    /** For the runner. */
    public void lade(Path spiel, String id, String version) throws VersionParsingException {
        this.spiel = spiel;
        mods.put(id, new ModContainer(new ModMetadata(id, SemanticVersion.parse(version))));
    }
}
