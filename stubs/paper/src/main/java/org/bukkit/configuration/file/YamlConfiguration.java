/*
 * Stand-in for Bukkit's YamlConfiguration: not Bukkit, only what Heroic Map calls. It parses through
 * SnakeYAML; keys of nested maps are joined with '.', lists are values and not descended into.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Paths are looked up in the raw SnakeYAML maps, so a key that YAML reads as a number, such as 1:,
 * is listed by getKeys as "1" but never found by get, unlike Bukkit, which turns every key into a
 * string; an empty path also gives null here, where Bukkit returns the section itself.
 */
public class YamlConfiguration {

    private Map<?, ?> wurzel = Map.of();

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object o;
        try {
            o = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (o != null && !(o instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        wurzel = o == null ? Map.of() : (Map<?, ?>) o;
    }

    /** Like Bukkit: a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File datei) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.loadFromString(Files.readString(datei.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            // leer
        }
        return c;
    }

    public Object get(String pfad) {
        Object o = wurzel;
        for (String teil : pfad.split("\\.")) {
            if (!(o instanceof Map<?, ?> m)) return null;
            o = m.get(teil);
        }
        return o;
    }

    public String getString(String pfad) {
        return getString(pfad, null);
    }

    public String getString(String pfad, String sonst) {
        Object o = get(pfad);
        return o == null || o instanceof Map ? sonst : o.toString();
    }

    public boolean getBoolean(String pfad) {
        return getBoolean(pfad, false);
    }

    public boolean getBoolean(String pfad, boolean sonst) {
        return get(pfad) instanceof Boolean b ? b : sonst;
    }

    public boolean isBoolean(String pfad) {
        return get(pfad) instanceof Boolean;
    }

    public int getInt(String pfad, int sonst) {
        return get(pfad) instanceof Number n ? n.intValue() : sonst;
    }

    public boolean isConfigurationSection(String pfad) {
        return get(pfad) instanceof Map;
    }

    public List<String> getStringList(String pfad) {
        ArrayList<String> raus = new ArrayList<>();
        if (get(pfad) instanceof List<?> l) {
            l.stream().filter(x -> x != null && !(x instanceof Map) && !(x instanceof List)).forEach(x -> raus.add(x.toString()));
        }
        return raus;
    }

    public List<Map<?, ?>> getMapList(String pfad) {
        ArrayList<Map<?, ?>> raus = new ArrayList<>();
        if (get(pfad) instanceof List<?> l) {
            l.stream().filter(x -> x instanceof Map).forEach(x -> raus.add(new LinkedHashMap<>((Map<?, ?>) x)));
        }
        return raus;
    }

    public Set<String> getKeys(boolean tief) {
        LinkedHashSet<String> raus = new LinkedHashSet<>();
        schluessel(wurzel, "", tief, raus);
        return raus;
    }

    private static void schluessel(Map<?, ?> m, String vor, boolean tief, Set<String> raus) {
        m.forEach((k, v) -> {
            String pfad = vor + k;
            raus.add(pfad);
            if (tief && v instanceof Map<?, ?> unter) schluessel(unter, pfad + ".", true, raus);
        });
    }
}
