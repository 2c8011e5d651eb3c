// Stand-in for DFU's Codec: only decoding, from a gson JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonElement;

@FunctionalInterface
public interface Codec<A> {
    /** Stand-in for DFU's parse(JsonOps.INSTANCE, json).getOrThrow: the decoded value; JsonParseException on bad input. */
    A parse(JsonElement json);
}
