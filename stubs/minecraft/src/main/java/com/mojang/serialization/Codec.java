/* Stand-in for DataFixerUpper's Codec: not the real thing, only what Heroic Map calls. */
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Only decoding from JSON, which is all Heroic Map asks of a codec. */
@FunctionalInterface
public interface Codec<A> {
    DataResult<A> lies(JsonElement json);

    @SuppressWarnings("unchecked")
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return input instanceof JsonElement j ? lies(j) : DataResult.error("not JSON");
    }
}
