/* Stand-in for DataFixerUpper's JsonOps: not the real thing, only what Heroic Map calls. */
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}
}
