/*
 * Wraps another action with optional enable and disable conditions and reports the wrapped
 * action's type id; unwrap removes the single layer of wrapping.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record ConditionalAction(
    CompiledAction delegate,
    Optional<CompiledCondition> enabledWhen,
    Optional<CompiledCondition> disabledWhen
) implements CompiledAction {
    public ConditionalAction {
        delegate = Objects.requireNonNull(delegate, "delegate");
        enabledWhen = Objects.requireNonNull(enabledWhen, "enabledWhen");
        disabledWhen = Objects.requireNonNull(disabledWhen, "disabledWhen");
        // Wrapping a ConditionalAction is refused, so a delegate is never conditional and one
        // unwrap call always reaches the plain action.
        if (delegate instanceof ConditionalAction) {
            throw new IllegalArgumentException("Nested action condition");
        }
    }

    @Override
    public ResourceLocation type() {
        return delegate.type();
    }

    /**
     * Returns the delegate for a ConditionalAction and returns any other action unchanged.
     */
    public static CompiledAction unwrap(CompiledAction action) {
        return action instanceof ConditionalAction conditional ? conditional.delegate() : action;
    }
}
