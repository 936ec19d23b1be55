/* Stand-in for DataFixerUpper's DynamicOps: not the real thing, only what Heroic Map calls. */
package com.mojang.serialization;

public interface DynamicOps<T> {
}
