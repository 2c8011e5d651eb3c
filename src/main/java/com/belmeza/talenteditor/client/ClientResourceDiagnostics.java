/*
 * Classifies resource id text. Null or blank input is EMPTY, text that m_135820_ rejects with null
 * is INVALID, and otherwise the predicate decides between AVAILABLE and MISSING.
 */
package com.belmeza.talenteditor.client;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

final class ClientResourceDiagnostics {
    private ClientResourceDiagnostics() {
    }

    static Result inspect(String value, Predicate<ResourceLocation> available) {
        Objects.requireNonNull(available, "available");
        String raw = value == null ? "" : value.strip();
        if (raw.isBlank()) {
            return new Result(State.EMPTY, null);
        }
        ResourceLocation id = ResourceLocation.m_135820_(raw);
        if (id == null) {
            return new Result(State.INVALID, null);
        }
        return new Result(available.test(id) ? State.AVAILABLE : State.MISSING, id);
    }

    enum State {
        EMPTY,
        INVALID,
        AVAILABLE,
        MISSING
    }

    /**
     * id is null for EMPTY and INVALID, and present() is true only for AVAILABLE.
     */
    record Result(State state, ResourceLocation id) {
        boolean present() {
            return state == State.AVAILABLE;
        }
    }
}
