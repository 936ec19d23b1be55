/* Stand-in for Minecraft's Resource: not the real thing, only what Heroic Map calls. */
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

public record Resource(String quelle, Supplier<InputStream> inhalt) {
    public InputStream open() {
        return inhalt.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
