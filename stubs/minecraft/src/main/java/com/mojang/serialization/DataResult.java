/* Stand-in for DataFixerUpper's DataResult: not the real thing, only what Heroic Map calls. */
package com.mojang.serialization;

import java.util.Optional;

public record DataResult<R>(Optional<R> result, String fehler) {
    public static <R> DataResult<R> success(R r) {
        return new DataResult<>(Optional.of(r), null);
    }

    public static <R> DataResult<R> error(String fehler) {
        return new DataResult<>(Optional.empty(), fehler);
    }
}
