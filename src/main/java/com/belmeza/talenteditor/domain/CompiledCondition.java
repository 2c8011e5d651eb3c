/*
 * Defines the closed set of compiled condition nodes, which form a tree. All, Any and Not hold
 * child conditions; the other records are leaves naming a talent, counter, category, item,
 * attribute, event entity, damage tag, block or expression comparison. Each record keeps a static
 * TYPE id under the talent_editor namespace and returns it from type(). Every compact constructor
 * rejects null for each reference component, so a built tree has no null links. The records only
 * carry data and contain no evaluation logic.
 */
package com.belmeza.talenteditor.domain;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public sealed interface CompiledCondition permits
    CompiledCondition.Always,
    CompiledCondition.All,
    CompiledCondition.Any,
    CompiledCondition.Not,
    CompiledCondition.HasTalent,
    CompiledCondition.CounterAtLeast,
    CompiledCondition.CategoryCountAtLeast,
    CompiledCondition.CounterCategoryTotalAtLeast,
    CompiledCondition.HasItem,
    CompiledCondition.AttributeCompare,
    CompiledCondition.EventEntityType,
    CompiledCondition.EventEntityTag,
    CompiledCondition.EventEntityEffect,
    CompiledCondition.DamageTypeTag,
    CompiledCondition.EventTalent,
    CompiledCondition.EventTalentCategory,
    CompiledCondition.EventTalentRarity,
    CompiledCondition.EventItem,
    CompiledCondition.EventItemTag,
    CompiledCondition.EventItemEdible,
    CompiledCondition.EventBlock,
    CompiledCondition.EventBlockTag,
    CompiledCondition.CuriosEquipped,
    CompiledCondition.ExpressionCompare {
    /**
     * Each implementation returns its own static TYPE constant, which lets callers dispatch on the
     * id as well as on the record class.
     */
    ResourceLocation type();

    /**
     * Carries a fixed boolean; its only component is a primitive, so it needs no constructor
     * checks.
     */
    record Always(boolean value) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "always");
        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Holds a list of child conditions under the all id; children may themselves be composite, so
     * trees of any depth can be built.
     */
    record All(List<CompiledCondition> children) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "all");

        public All {
            // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null
            // list or a null child, so later edits to the caller's list cannot reach this node; an
            // empty list is accepted.
            children = List.copyOf(children);
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Holds a list of child conditions under the any id, with the same copying rules as All.
     */
    record Any(List<CompiledCondition> children) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "any");

        public Any {
            // As in All, the copy is unmodifiable and rejects nulls, and an empty list is allowed.
            children = List.copyOf(children);
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Wraps exactly one child condition under the not id; nothing limits how deeply Not nodes
     * nest.
     */
    record Not(CompiledCondition child) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "not");

        public Not {
            child = Objects.requireNonNull(child, "child");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding one talent id under has_talent.
     */
    record HasTalent(ResourceLocation talent) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "has_talent");

        public HasTalent {
            talent = Objects.requireNonNull(talent, "talent");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Pairs a counter id with a long threshold; the threshold is not range-checked, so zero or
     * negative values are kept as given.
     */
    record CounterAtLeast(ResourceLocation counter, long value) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "counter_at_least");

        public CounterAtLeast {
            counter = Objects.requireNonNull(counter, "counter");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Pairs a category id with an int count; only the category is null-checked, and the count is
     * stored unchecked.
     */
    record CategoryCountAtLeast(ResourceLocation category, int count) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "category_count_at_least"
        );

        public CategoryCountAtLeast {
            category = Objects.requireNonNull(category, "category");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Pairs a category id with a long threshold under counter_category_total_at_least; the
     * threshold is stored unchecked.
     */
    record CounterCategoryTotalAtLeast(ResourceLocation category, long value)
        implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "counter_category_total_at_least"
        );

        public CounterCategoryTotalAtLeast {
            category = Objects.requireNonNull(category, "category");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Pairs an item id with an int count; zero and negative counts are accepted.
     */
    record HasItem(ResourceLocation item, int count) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "has_item");

        public HasItem {
            item = Objects.requireNonNull(item, "item");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding one entity type id for the event's entity.
     */
    record EventEntityType(ResourceLocation entityType) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_entity_type"
        );

        public EventEntityType {
            entityType = Objects.requireNonNull(entityType, "entityType");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding one entity tag id.
     */
    record EventEntityTag(ResourceLocation tag) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_entity_tag"
        );

        public EventEntityTag {
            tag = Objects.requireNonNull(tag, "tag");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding one effect id checked against the event's entity.
     */
    record EventEntityEffect(ResourceLocation effect) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_entity_effect"
        );

        public EventEntityEffect {
            effect = Objects.requireNonNull(effect, "effect");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding one damage type tag id.
     */
    record DamageTypeTag(ResourceLocation tag) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "damage_type_tag"
        );

        public DamageTypeTag {
            tag = Objects.requireNonNull(tag, "tag");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding the talent id that the event refers to.
     */
    record EventTalent(ResourceLocation talent) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_talent"
        );

        public EventTalent {
            talent = Objects.requireNonNull(talent, "talent");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding a talent category id.
     */
    record EventTalentCategory(ResourceLocation category) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_talent_category"
        );

        public EventTalentCategory {
            category = Objects.requireNonNull(category, "category");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding a talent rarity id.
     */
    record EventTalentRarity(ResourceLocation rarity) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_talent_rarity"
        );

        public EventTalentRarity {
            rarity = Objects.requireNonNull(rarity, "rarity");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding one item id for the event's item.
     */
    record EventItem(ResourceLocation item) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_item"
        );

        public EventItem {
            item = Objects.requireNonNull(item, "item");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding an item tag id.
     */
    record EventItemTag(ResourceLocation tag) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_item_tag"
        );

        public EventItemTag {
            tag = Objects.requireNonNull(tag, "tag");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Has no components, so all instances are equal and share one TYPE; no constructor checks are
     * needed.
     */
    record EventItemEdible() implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_item_edible"
        );

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding one block id.
     */
    record EventBlock(ResourceLocation block) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_block"
        );

        public EventBlock {
            block = Objects.requireNonNull(block, "block");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding a block tag id.
     */
    record EventBlockTag(ResourceLocation tag) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "event_block_tag"
        );

        public EventBlockTag {
            tag = Objects.requireNonNull(tag, "tag");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Leaf holding an item id under curios_equipped.
     */
    record CuriosEquipped(ResourceLocation item) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "curios_equipped"
        );

        public CuriosEquipped {
            item = Objects.requireNonNull(item, "item");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Pairs an attribute id and a ComparisonOperator with a constant double threshold.
     */
    record AttributeCompare(ResourceLocation attribute, ComparisonOperator operator, double value)
        implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "attribute_compare"
        );

        public AttributeCompare {
            attribute = Objects.requireNonNull(attribute, "attribute");
            operator = Objects.requireNonNull(operator, "operator");
            // NaN and infinities are rejected, so the constant threshold is a real number and the
            // 1e-9 tolerance of EQ and NEQ applies normally.
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("value must be finite");
            }
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }

    /**
     * Compares two NumericExpression values with a ComparisonOperator. Both sides are expressions
     * rather than numbers, so unlike AttributeCompare there is no finiteness check at
     * construction.
     */
    record ExpressionCompare(
        NumericExpression left,
        ComparisonOperator operator,
        NumericExpression right
    ) implements CompiledCondition {
        public static final ResourceLocation TYPE = new ResourceLocation(
            "talent_editor",
            "expression_compare"
        );

        public ExpressionCompare {
            left = Objects.requireNonNull(left, "left");
            operator = Objects.requireNonNull(operator, "operator");
            right = Objects.requireNonNull(right, "right");
        }

        @Override
        public ResourceLocation type() {
            return TYPE;
        }
    }
}
