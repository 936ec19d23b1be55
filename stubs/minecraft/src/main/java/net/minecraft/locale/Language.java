/* Stand-in for Minecraft's Language: not the real thing, only what Heroic Map calls. */
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The game's language: en_us of every namespace on the class path, the game's own first. */
public final class Language {
    private static volatile Map<String, String> texte;

    private Language() {}

    public static String get(String schluessel) {
        if (texte == null) {
            lade();
        }
        return texte.getOrDefault(schluessel, schluessel);
    }

    private static synchronized void lade() {
        if (texte != null) return;
        Map<String, String> t = new HashMap<>();
        try {
            ClassLoader l = net.minecraft.client.Minecraft.getInstance().lader();
            for (String ns : List.of("minecraft", "heroicmap")) {
                var u = l.getResourceAsStream("assets/" + ns + "/lang/en_us.json");
                if (u == null) continue;
                try (var in = new InputStreamReader(u, StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> t.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        texte = t;
    }
}
