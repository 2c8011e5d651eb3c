/*
 * Describes how living entities are picked: a target, a radius of 0.5 to 64, a relation, an order
 * and a limit of 1 to 256, all checked here.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

public record EntitySelectorSpec(LivingEntityTarget target, double radius, EntityRelation relation, EntityOrder order, int limit) {
    public EntitySelectorSpec(LivingEntityTarget target, double radius, EntityRelation relation, EntityOrder order, int limit) {
        target = Objects.requireNonNull(target, "target"); relation = Objects.requireNonNull(relation, "relation"); order = Objects.requireNonNull(order, "order");
        // isFinite catches NaN, which would fail neither range comparison.
        if (!Double.isFinite(radius) || radius < 0.5D || radius > 64.0D) throw new IllegalArgumentException("radius must be 0.5..64");
        if (limit < 1 || limit > 256) throw new IllegalArgumentException("limit must be 1..256");
        this.target = target; this.radius = radius; this.relation = relation; this.order = order; this.limit = limit;
    }
}
