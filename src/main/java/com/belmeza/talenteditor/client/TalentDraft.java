/*
 * Holds an editable copy of one talent definition as a Gson JSON tree and offers typed draft
 * records that a form-based editor reads and writes back. Creating or parsing a draft deep-copies
 * the tree into root and splits the object entries of activeEffects into a separate effects list.
 * The effect methods address that list by raw index, while text, metadata, offer, requirements,
 * synthesis, lifecycle, presentation and triggers are read from and written into root directly.
 * Each reader checks exact key sets and known type ids and reports an editable flag or null when
 * the stored JSON does not fit its form, leaving such content to raw JSON editing. toJson copies
 * the effects list back into activeEffects, so effect edits reach the serialized output only
 * through it.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class TalentDraft {
    /**
     * toJson writes indented output through this instance, while snapshot uses the tree's compact
     * toString instead.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Type ids written into new JSON objects; the readers also accept the same id without its
     * talent_editor: prefix, either by comparing both forms directly or after normalizeLocalId
     * strips the prefix.
     */
    private static final String ATTRIBUTE_TYPE = "talent_editor:attribute_modifier";
    private static final String DYNAMIC_ATTRIBUTE_TYPE = "talent_editor:dynamic_attribute_modifier";
    private static final String CREATIVE_FLIGHT_TYPE = "talent_editor:creative_flight";
    private static final String ADD_EFFECT_TYPE = "talent_editor:add_effect";
    private static final String REMOVE_EFFECT_TYPE = "talent_editor:remove_effect";
    private static final String MODIFY_DAMAGE_TYPE = "talent_editor:modify_damage";
    private static final String CANCEL_DAMAGE_TYPE = "talent_editor:cancel_damage";
    private static final String MODIFY_ENTITY_ATTRIBUTE_TYPE = "talent_editor:modify_entity_attribute";
    private static final String DAMAGE_ENTITY_TYPE = "talent_editor:damage_entity";
    private static final String HEAL_ENTITY_TYPE = "talent_editor:heal_entity";
    private static final String EFFECT_IMMUNITY_TYPE = "talent_editor:effect_immunity";
    private static final String DRAW_REFRESH_BONUS_TYPE = "talent_editor:draw_refresh_bonus";
    private static final String QUEUE_DRAW_CONSTRAINT_TYPE = "talent_editor:queue_draw_constraint";
    private static final String PLAY_SOUND_TYPE = "talent_editor:play_sound";
    private static final String SHOW_MESSAGE_TYPE = "talent_editor:show_message";
    /**
     * Key whitelists: an action or section object fits its form only when every key it has is in
     * the matching set, so one extra key sends it to the raw JSON path, while missing keys are
     * allowed and take the readers' defaults.
     */
    private static final Set<String> EDITABLE_SOUND_KEYS = Set.of("type", "sound", "source", "volume", "pitch");
    private static final Set<String> EDITABLE_MESSAGE_KEYS = Set.of(
        "type", "mode", "text", "subtitle", "fadeInTicks", "stayTicks", "fadeOutTicks");
    /**
     * Local event ids, after normalizeLocalId, that a trigger may use and still count as
     * form-editable or visual.
     */
    private static final Set<String> EDITABLE_TRIGGER_EVENTS = Set.of(
        "damage_dealt_pre", "damage_taken_pre", "damage_dealt", "damage_taken", "interact_entity",
        "kill", "death", "item_use_finish", "interact_block", "player_tick", "player_second",
        "player_move_distance", "level_up", "draw_selected", "draw_refreshed", "counter_changed",
        "fatal_damage", "nearby_entity_death", "item_submitted"
    );
    private static final Set<String> EDITABLE_TRIGGER_KEYS = Set.of(
        "id", "event", "priority", "chance", "chanceAttribute", "chanceCounter", "chanceCategory", "chancePerPoint",
        "distanceInterval", "cooldownTicks", "activationLimit", "condition", "actions", "actionFailurePolicy",
        "failureActions"
    );
    private static final Set<String> EDITABLE_ADD_EFFECT_KEYS = Set.of(
        "type", "effect", "durationTicks", "amplifier", "target", "ambient",
        "showParticles", "showIcon", "enabledWhen", "disabledWhen"
    );
    private static final Set<String> EDITABLE_REMOVE_EFFECT_KEYS = Set.of(
        "type", "effect", "target"
    );
    private static final Set<String> EDITABLE_MODIFY_DAMAGE_KEYS = Set.of(
        "type", "operation", "amount", "minimum", "maximum"
    );
    private static final Set<String> EDITABLE_CANCEL_DAMAGE_KEYS = Set.of("type");
    private static final Set<String> EDITABLE_MODIFY_ENTITY_ATTRIBUTE_KEYS = Set.of(
        "type", "attribute", "operation", "amount", "minimum", "maximum", "target", "radius");
    private static final Set<String> EDITABLE_ENTITY_HEALTH_KEYS = Set.of("type", "target", "amount", "radius");
    private static final Set<String> EDITABLE_DRAW_CONSTRAINT_KEYS = Set.of(
        "type", "talents", "categories", "rarities", "tags", "pools", "guaranteed",
        "queueMode", "successCounter", "successIncrement", "milestoneEvery", "milestone"
    );
    private static final Set<String> EDITABLE_DRAW_MILESTONE_KEYS = Set.of(
        "talents", "categories", "rarities", "tags", "guaranteed"
    );
    private static final Set<String> EDITABLE_DYNAMIC_ATTRIBUTE_KEYS = Set.of(
        "type", "attribute", "source", "counter", "base", "scale", "minimum", "maximum",
        "operation", "modifierKey", "showInDescription", "enabledWhen", "disabledWhen"
    );
    /**
     * Local action type ids that advancedActionRows marks editable in root and trigger action
     * lists; an object of any other type yields a non-editable row.
     */
    private static final Set<String> ADVANCED_ACTION_TYPES = Set.of(
        "modify_state", "modify_damage_expression", "affect_health_expression",
        "modify_attribute_base_expression", "timed_attribute_modifier", "grant_talent",
        "revoke_talent", "give_item", "give_draw_tokens", "modify_counter", "take_item",
        "hud_resource", "player_render", "open_item_submission", "spawn_particles", "presentation_transform"
    );
    /**
     * Advanced types allowed inside activeEffects; advancedActionRows lists only these for
     * ACTIVE_EFFECTS, and hasAdvancedJsonOnlyContent flags any other non-form effect as
     * raw-JSON-only.
     */
    private static final Set<String> ACTIVE_ADVANCED_ACTION_TYPES = Set.of("hud_resource", "player_render");
    /**
     * Known root and nested keys; hasAdvancedJsonOnlyContent flags the draft when root, text,
     * offer, synthesis or lifecycle holds a key outside these sets.
     */
    private static final Set<String> VISUAL_ROOT_KEYS = Set.of(
        "schema", "enabled", "text", "rarity", "categories", "icon", "offer", "capacityCost",
        "acquireCondition", "synthesis", "activeEffects", "triggers", "lifecycle", "onAcquire", "onSynthesize", "onRemove"
    );
    private static final Set<String> VISUAL_TEXT_KEYS = Set.of("name", "description", "showGeneratedEffects");
    private static final Set<String> VISUAL_OFFER_KEYS = Set.of("enabled", "weight", "pools");
    private static final Set<String> VISUAL_SYNTHESIS_KEYS = Set.of(
        "enabled", "consumeTalents", "consumeCounters", "consumeItems"
    );
    private static final Set<String> VISUAL_LIFECYCLE_KEYS = Set.of(
        "durationTicks", "removeAfterDraws", "retainEffects", "retainCategoryContribution", "retainTriggers"
    );

    /**
     * Private deep copy of the talent document; all section methods other than the effect ones
     * read and change it in place.
     */
    private final JsonObject root;
    /**
     * Working copies of the objects in activeEffects, indexed by the rawIndex values the effect
     * methods take. Non-object entries are left out when it is filled, and it replaces root's
     * activeEffects only in toJson.
     */
    private final ArrayList<JsonObject> effects;

    /**
     * Compact serialization of root as it stands now; edits to the effects list appear here only
     * after toJson has written them into root.
     */
    String snapshot() {
        return root.toString();
    }

    /**
     * Deep-copies the input so the caller's tree is not shared, then fills effects with copies of
     * the object entries of activeEffects; a missing or non-array activeEffects gives an empty
     * list.
     */
    private TalentDraft(JsonObject root) {
        this.root = root.deepCopy();
        this.effects = new ArrayList<>();
        JsonElement source = this.root.get("activeEffects");
        if (source != null && source.isJsonArray()) {
            for (JsonElement element : source.getAsJsonArray()) {
                if (element.isJsonObject()) this.effects.add(element.getAsJsonObject().deepCopy());
            }
        }
    }

    /**
     * Builds a schema 2 document with an empty name and description, common rarity, an enabled
     * offer of weight 1.0 in the default pool and no active effects; editorOverview treats exactly
     * these offer values as unconfigured.
     */
    public static TalentDraft create() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 2);
        JsonObject text = new JsonObject();
        text.addProperty("name", "");
        text.add("description", new JsonArray());
        text.addProperty("showGeneratedEffects", true);
        root.add("text", text);
        root.addProperty("rarity", "talent_editor:common");
        JsonObject offer = new JsonObject();
        offer.addProperty("enabled", true);
        offer.addProperty("weight", 1.0D);
        JsonArray pools = new JsonArray();
        pools.add("talent_editor:default");
        offer.add("pools", pools);
        root.add("offer", offer);
        root.add("activeEffects", new JsonArray());
        return new TalentDraft(root);
    }

    /**
     * Throws IllegalArgumentException when the top-level value is not an object, such as an array
     * or number; malformed text already fails inside Gson's parser before that check.
     */
    public static TalentDraft parse(String json) {
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("Talent root must be an object");
        return new TalentDraft(parsed.getAsJsonObject());
    }

    /**
     * Builds from root only, so effects are re-read from root's activeEffects and list edits not
     * yet written back by toJson are not carried into the copy.
     */
    public TalentDraft copy() {
        return new TalentDraft(root);
    }

    /**
     * A missing section and missing keys both read as zeros and false, which is the same value
     * updateLifecycle treats as having no lifecycle at all.
     */
    public LifecycleDraft lifecycle() {
        JsonObject lifecycle = object(root, "lifecycle");
        if (lifecycle == null) {
            return new LifecycleDraft(0, 0, false, false, false);
        }
        return new LifecycleDraft(
            integer(lifecycle, "durationTicks", 0),
            integer(lifecycle, "removeAfterDraws", 0),
            booleanValue(lifecycle, "retainEffects", false),
            booleanValue(lifecycle, "retainCategoryContribution", false),
            booleanValue(lifecycle, "retainTriggers", false)
        );
    }

    /**
     * When every field is at its default the section is removed instead of written, so an
     * all-default draft round-trips to a document without a lifecycle key; otherwise all five keys
     * are rewritten.
     */
    public void updateLifecycle(LifecycleDraft draft) {
        if (draft.durationTicks() == 0 && draft.removeAfterDraws() == 0
            && !draft.retainEffects() && !draft.retainCategoryContribution()
            && !draft.retainTriggers()) {
            root.remove("lifecycle");
            return;
        }
        JsonObject lifecycle = new JsonObject();
        lifecycle.addProperty("durationTicks", draft.durationTicks());
        lifecycle.addProperty("removeAfterDraws", draft.removeAfterDraws());
        lifecycle.addProperty("retainEffects", draft.retainEffects());
        lifecycle.addProperty("retainCategoryContribution", draft.retainCategoryContribution());
        lifecycle.addProperty("retainTriggers", draft.retainTriggers());
        root.add("lifecycle", lifecycle);
    }

    /**
     * Empties root in place because the field is final, then deep-copies every top-level entry of
     * source.root. effects is rebuilt from the copied activeEffects, so it mirrors the source's
     * root and not effect edits the source has not yet written back.
     */
    public void replaceAllFrom(TalentDraft source) {
        root.entrySet().clear();
        source.root.entrySet().forEach(entry -> root.add(
            entry.getKey(), entry.getValue().deepCopy()));
        effects.clear();
        JsonElement active = root.get("activeEffects");
        if (active != null && active.isJsonArray()) {
            active.getAsJsonArray().forEach(element -> {
                if (element.isJsonObject()) effects.add(element.getAsJsonObject().deepCopy());
            });
        }
    }

    /**
     * Returns the fallback text of text.name through LocalizedTextDraft, or an empty string when
     * the text object is missing.
     */
    public String name() {
        JsonObject text = object(root, "text");
        if (text == null) return "";
        return LocalizedTextDraft.parse(text.get("name")).fallbackText();
    }

    /**
     * description may be an array, one entry per line, or a single value read as one line; a
     * missing description gives no lines and a missing text object gives a literal empty name.
     */
    public TextStylesDraft textStyles() {
        JsonObject text = object(root, "text");
        if (text == null) {
            return new TextStylesDraft(LocalizedTextDraft.literal(""), List.of());
        }
        LocalizedTextDraft name = LocalizedTextDraft.parse(text.get("name"));
        ArrayList<LocalizedTextDraft> descriptions = new ArrayList<>();
        JsonElement raw = text.get("description");
        if (raw != null && raw.isJsonArray()) {
            for (JsonElement element : raw.getAsJsonArray()) {
                descriptions.add(LocalizedTextDraft.parse(element));
            }
        } else if (raw != null) {
            descriptions.add(LocalizedTextDraft.parse(raw));
        }
        return new TextStylesDraft(name, descriptions);
    }

    /**
     * Called by toJson to store the visible name. Leaves the JSON untouched when displayName
     * equals the current fallback text, so a styled or translated name object survives a save with
     * unchanged text. Otherwise an object name keeps its other keys and only gets a new literal,
     * and any other form is replaced by a plain string.
     */
    public void prepareNameLiteral(String displayName) {
        JsonObject text = object(root, "text");
        if (text == null) {
            text = new JsonObject();
            root.add("text", text);
        }
        LocalizedTextDraft current = LocalizedTextDraft.parse(text.get("name"));
        if (displayName.equals(current.fallbackText())) return;
        if (text.get("name") != null && text.get("name").isJsonObject()) {
            text.getAsJsonObject("name").addProperty("literal", displayName);
        } else {
            text.addProperty("name", displayName);
        }
    }

    /**
     * Overwrites name and the whole description array but keeps other keys of text, such as
     * showGeneratedEffects; a missing text object is created.
     */
    public void updateTextStyles(LocalizedTextDraft name, List<LocalizedTextDraft> descriptions) {
        JsonObject text = object(root, "text");
        if (text == null) {
            text = new JsonObject();
            root.add("text", text);
        }
        text.add("name", name.toJson());
        JsonArray values = new JsonArray();
        descriptions.forEach(description -> values.add(description.toJson()));
        text.add("description", values);
    }

    /**
     * Reads the metadata section with create's defaults for anything missing: enabled true,
     * capacityCost 1, showGeneratedEffects true when text or the key is absent, and no icon for a
     * blank value.
     */
    public MetadataDraft metadata() {
        ArrayList<ResourceLocation> categories = new ArrayList<>();
        JsonElement rawCategories = root.get("categories");
        if (rawCategories != null && rawCategories.isJsonArray()) {
            for (JsonElement element : rawCategories.getAsJsonArray()) {
                // Non-primitive entries produce null and are skipped, and a thrown runtime
                // exception is swallowed so one bad category does not hide the others.
                try {
                    ResourceLocation id = element.isJsonPrimitive()
                        ? ResourceLocation.m_135820_(element.getAsString()) : null;
                    if (id != null) categories.add(id);
                } catch (RuntimeException ignored) {
                }
            }
        }
        // A blank rarity and a null lookup result both end at the common rarity on the next line.
        ResourceLocation rarity = string(root, "rarity").isBlank()
            ? null : ResourceLocation.m_135820_(string(root, "rarity"));
        if (rarity == null) rarity = new ResourceLocation("talent_editor", "common");
        String rawIcon = string(root, "icon");
        ResourceLocation icon = rawIcon.isBlank() ? null : ResourceLocation.m_135820_(rawIcon);
        JsonObject text = object(root, "text");
        return new MetadataDraft(
            booleanValue(root, "enabled", true),
            rarity,
            text == null || booleanValue(text, "showGeneratedEffects", true),
            categories,
            Optional.ofNullable(icon),
            integer(root, "capacityCost", 1)
        );
    }

    /**
     * Writes every metadata key from the arguments: categories is replaced by the given list, an
     * empty icon removes the key rather than writing an empty string, and a missing text object is
     * created to hold showGeneratedEffects.
     */
    public void updateMetadata(
        boolean enabled,
        ResourceLocation rarity,
        boolean showGeneratedEffects,
        List<ResourceLocation> categories,
        Optional<ResourceLocation> icon,
        int capacityCost
    ) {
        root.addProperty("enabled", enabled);
        root.addProperty("rarity", rarity.toString());
        JsonObject text = object(root, "text");
        if (text == null) {
            text = new JsonObject();
            root.add("text", text);
        }
        text.addProperty("showGeneratedEffects", showGeneratedEffects);
        JsonArray serializedCategories = new JsonArray();
        categories.forEach(category -> serializedCategories.add(category.toString()));
        root.add("categories", serializedCategories);
        if (icon.isPresent()) root.addProperty("icon", icon.orElseThrow().toString());
        else root.remove("icon");
        root.addProperty("capacityCost", capacityCost);
    }

    /**
     * Splits editor text into description lines using backslash escapes: a backslash followed by n
     * ends a line, two backslashes give one, and a backslash before any other character is kept
     * together with that character. For the characters a\nb\\c the result is [a, b\c]. Blank input
     * gives an empty list, while any other input gives at least one line, possibly empty.
     */
    public static List<String> parseDescriptionEditorText(String value) {
        if (value.isBlank()) return List.of();
        ArrayList<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean escaped = false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (escaped) {
                if (character == 'n') {
                    result.add(current.toString());
                    current.setLength(0);
                } else if (character == '\\') {
                    current.append('\\');
                } else {
                    current.append('\\').append(character);
                }
                escaped = false;
            } else if (character == '\\') {
                escaped = true;
            } else {
                current.append(character);
            }
        }
        // A backslash at the very end had nothing to escape, so it is kept literally.
        if (escaped) current.append('\\');
        // The last line is added even when empty, so input ending in an escaped n yields a
        // trailing empty line, e.g. a\n gives [a, ""].
        result.add(current.toString());
        return List.copyOf(result);
    }

    /**
     * Builds one row per effect, keeping its index in effects as rawIndex. Kinds are tested in a
     * fixed order and the first match wins; a matching type whose id lookup returns null falls
     * through to the later tests and so may end as a generic row. The amount column holds the
     * attribute amount, the amplifier, the refresh bonus amount or the dynamic base, depending on
     * which flag is set.
     */
    public List<EffectRow> effectRows() {
        ArrayList<EffectRow> rows = new ArrayList<>();
        for (int index = 0; index < effects.size(); index++) {
            JsonObject effect = effects.get(index);
            ResourceLocation attribute;
            ResourceLocation effectId;
            // The assignment inside the condition keeps the parsed id for the row only when the
            // lookup succeeds.
            if (isAttributeEffect(effect)
                && (attribute = ResourceLocation.m_135820_(string(effect, "attribute"))) != null) {
                rows.add(new EffectRow(index, true, false, false, false, false, false,
                    attribute.toString(), decimal(effect, "amount", 0.0D), operation(effect), ""));
            } else if (isEffectImmunity(effect)
                && (effectId = ResourceLocation.m_135820_(string(effect, "effect"))) != null) {
                rows.add(new EffectRow(index, false, true, false, false, false, false,
                    effectId.toString(), 0.0D, "", ""));
            } else if (isMaintainedEffect(effect)
                && (effectId = ResourceLocation.m_135820_(string(effect, "effect"))) != null) {
                rows.add(new EffectRow(index, false, false, true, false, false, false,
                    effectId.toString(), integer(effect, "amplifier", 0), "", ""));
            } else if (isDrawRefreshBonus(effect)) {
                rows.add(new EffectRow(index, false, false, false, true, false, false,
                    DRAW_REFRESH_BONUS_TYPE, integer(effect, "amount", 1), "", ""));
            } else if (isDynamicAttribute(effect)
                && (attribute = ResourceLocation.m_135820_(string(effect, "attribute"))) != null) {
                rows.add(new EffectRow(index, false, false, false, false, true, false,
                    attribute.toString(), decimal(effect, "base", 0.0D), operation(effect),
                    string(effect, "source")));
            } else if (isCreativeFlight(effect)) {
                rows.add(new EffectRow(index, false, false, false, false, false, true,
                    CREATIVE_FLIGHT_TYPE, 0.0D, "", ""));
            } else {
                // Generic row: every flag is false and idOrType carries the raw type string, which
                // hasAdvancedJsonOnlyContent checks against the active advanced types.
                rows.add(new EffectRow(index, false, false, false, false, false, false,
                    type(effect), 0.0D, "", ""));
            }
        }
        return List.copyOf(rows);
    }

    /**
     * Appends one row per trigger after the effect rows, keyed by eventSelectionKey so trigger 1
     * gets -3, with the trigger id as idOrType and its event in the dynamicSource column; every
     * flag is false.
     */
    public List<EffectRow> allEffectRows() {
        ArrayList<EffectRow> rows = new ArrayList<>(effectRows());
        for (TriggerRow trigger : triggerRows()) {
            rows.add(new EffectRow(eventSelectionKey(trigger.rawIndex()),
                false, false, false, false, false, false,
                trigger.id(), 0.0D, "", trigger.event()));
        }
        return List.copyOf(rows);
    }

    /**
     * Rows the basic effects section edits: attribute modifiers, immunities and maintained
     * effects, in effects order.
     */
    public List<EffectRow> basicEffectRows() {
        return effectRows().stream()
            .filter(row -> row.editableAttribute() || row.editableImmunity()
                || row.editableMaintainedEffect())
            .toList();
    }

    /**
     * Rows the special effects section edits: dynamic attributes, draw refresh bonuses and
     * creative flight.
     */
    public List<EffectRow> specialEffectRows() {
        return effectRows().stream()
            .filter(row -> row.editableDynamicAttribute()
                || row.editableDrawRefreshBonus() || row.editableCreativeFlight())
            .toList();
    }

    /**
     * True only for a trigger row key whose decoded trigger index parses as form-editable; effect
     * row keys of zero or more return false.
     */
    public boolean isEditableEventEffect(EffectRow row) {
        if (!isEventEffect(row)) return false;
        int rawIndex = eventRawIndex(row);
        return triggerRows().stream()
            .anyMatch(trigger -> trigger.rawIndex() == rawIndex && trigger.editable());
    }

    /**
     * A key of -1 belongs to neither kind: effect rows use 0 and up, trigger rows -2 and below.
     */
    public static boolean isEventEffect(EffectRow row) {
        return row != null && row.rawIndex() <= -2;
    }

    /**
     * Inverse of eventSelectionKey: key -2 gives trigger 0 and -5 gives trigger 3; throws for
     * effect row keys.
     */
    public static int eventRawIndex(EffectRow row) {
        if (!isEventEffect(row)) throw new IllegalArgumentException("Not an event effect row");
        return -row.rawIndex() - 2;
    }

    // Trigger rows are keyed as -index - 2 so they never collide with non-negative active effect indices.
    public static int eventSelectionKey(int rawIndex) {
        // Rejecting negatives keeps every trigger key at -2 or below, which isEventEffect depends
        // on.
        if (rawIndex < 0) throw new IllegalArgumentException("Negative trigger index");
        return -rawIndex - 2;
    }

    /**
     * Appends an additive attribute modifier of amount 1.0 and returns its index in effects, which
     * the later update and remove calls take.
     */
    public int addAttribute(ResourceLocation attribute) {
        JsonObject effect = new JsonObject();
        effect.addProperty("type", ATTRIBUTE_TYPE);
        effect.addProperty("attribute", attribute.toString());
        effect.addProperty("amount", 1.0D);
        effect.addProperty("operation", "addition");
        effects.add(effect);
        return effects.size() - 1;
    }

    /**
     * Appends an immunity entry holding only type and effect and returns its index.
     */
    public int addEffectImmunity(ResourceLocation effect) {
        JsonObject action = new JsonObject();
        action.addProperty("type", EFFECT_IMMUNITY_TYPE);
        action.addProperty("effect", effect.toString());
        effects.add(action);
        return effects.size() - 1;
    }

    /**
     * Appends an add_effect on self with amplifier 0, a 60-tick duration, ambient on, particles
     * off and the icon shown. Its keys stay within EDITABLE_ADD_EFFECT_KEYS and its target is
     * self, which isMaintainedEffect requires to list it as a maintained effect.
     */
    public int addMaintainedEffect(ResourceLocation effect) {
        JsonObject action = new JsonObject();
        action.addProperty("type", ADD_EFFECT_TYPE);
        action.addProperty("effect", effect.toString());
        action.addProperty("durationTicks", 60);
        action.addProperty("amplifier", 0);
        action.addProperty("target", "self");
        action.addProperty("ambient", true);
        action.addProperty("showParticles", false);
        action.addProperty("showIcon", true);
        effects.add(action);
        return effects.size() - 1;
    }

    /**
     * Appends a draw refresh bonus of 1 and returns its index.
     */
    public int addDrawRefreshBonus() {
        JsonObject action = new JsonObject();
        action.addProperty("type", DRAW_REFRESH_BONUS_TYPE);
        action.addProperty("amount", 1);
        effects.add(action);
        return effects.size() - 1;
    }

    /**
     * Appends a dynamic modifier driven by health_percent with base 0, scale 1 and bounds of minus
     * and plus 1e12. modifierKey comes from nextModifierKey, so it differs from every key already
     * in effects.
     */
    public int addDynamicAttribute(ResourceLocation attribute) {
        JsonObject action = new JsonObject();
        action.addProperty("type", DYNAMIC_ATTRIBUTE_TYPE);
        action.addProperty("attribute", attribute.toString());
        action.addProperty("source", "health_percent");
        action.addProperty("base", 0.0D);
        action.addProperty("scale", 1.0D);
        action.addProperty("minimum", -1000000000000.0D);
        action.addProperty("maximum", 1000000000000.0D);
        action.addProperty("operation", "addition");
        action.addProperty("modifierKey", nextModifierKey());
        action.addProperty("showInDescription", true);
        effects.add(action);
        return effects.size() - 1;
    }

    /**
     * Reads a dynamic attribute into a draft with the same defaults addDynamicAttribute writes.
     * counter is present only for a non-blank value the lookup accepts. Throws for an index out of
     * range, an entry that is not a dynamic attribute, or an attribute id whose lookup returns
     * null.
     */
    public DynamicAttributeDraft dynamicAttribute(int rawIndex) {
        JsonObject action = effect(rawIndex);
        if (!isDynamicAttribute(action)) {
            throw new IllegalArgumentException("Effect is not a dynamic attribute");
        }
        ResourceLocation attribute = ResourceLocation.m_135820_(string(action, "attribute"));
        ResourceLocation counter = string(action, "counter").isBlank()
            ? null : ResourceLocation.m_135820_(string(action, "counter"));
        if (attribute == null) throw new IllegalArgumentException("Dynamic attribute id is invalid");
        return new DynamicAttributeDraft(attribute, string(action, "source"),
            Optional.ofNullable(counter), decimal(action, "base", 0.0D),
            decimal(action, "scale", 1.0D), decimal(action, "minimum", -1000000000000.0D),
            decimal(action, "maximum", 1000000000000.0D), operation(action),
            string(action, "modifierKey"), booleanValue(action, "showInDescription", true));
    }

    /**
     * Writes every draft field into the existing object in place. For source counter the draft
     * must hold a counter, since orElseThrow fails otherwise; for any other source the counter key
     * is removed, keeping isDynamicAttribute's rule that counter is set exactly when the source is
     * counter.
     */
    public void updateDynamicAttribute(int rawIndex, DynamicAttributeDraft value) {
        JsonObject action = effect(rawIndex);
        if (!isDynamicAttribute(action)) {
            throw new IllegalArgumentException("Effect is not a dynamic attribute");
        }
        action.addProperty("attribute", value.attribute().toString());
        action.addProperty("source", value.source());
        if (value.source().equals("counter")) {
            action.addProperty("counter", value.counter().orElseThrow().toString());
        } else {
            action.remove("counter");
        }
        action.addProperty("base", value.base());
        action.addProperty("scale", value.scale());
        action.addProperty("minimum", value.minimum());
        action.addProperty("maximum", value.maximum());
        action.addProperty("operation", value.operation());
        action.addProperty("modifierKey", value.modifierKey());
        action.addProperty("showInDescription", value.showInDescription());
    }

    /**
     * Adds at most one creative flight entry: an existing one is found first and its index is
     * returned with nothing added.
     */
    public int addCreativeFlight() {
        for (int index = 0; index < effects.size(); index++) {
            if (isCreativeFlight(effects.get(index))) return index;
        }
        JsonObject action = new JsonObject();
        action.addProperty("type", CREATIVE_FLIGHT_TYPE);
        effects.add(action);
        return effects.size() - 1;
    }

    public boolean hasCreativeFlight() {
        return effects.stream().anyMatch(TalentDraft::isCreativeFlight);
    }

    /**
     * Walks from the end so a removal does not shift the indices still to be visited; every
     * matching entry is removed.
     */
    public void removeCreativeFlight() {
        for (int index = effects.size() - 1; index >= 0; index--) {
            if (isCreativeFlight(effects.get(index))) effects.remove(index);
        }
    }

    /**
     * A missing offer object reads as disabled with weight 1.0 and no pools, and inside an
     * existing object a missing enabled key also reads as false. Pool entries that are not
     * primitives or fail the id lookup are skipped.
     */
    public OfferDraft offer() {
        JsonObject offer = object(root, "offer");
        if (offer == null) return new OfferDraft(false, 1.0D, List.of());
        boolean enabled = booleanValue(offer, "enabled", false);
        double weight = decimal(offer, "weight", 1.0D);
        ArrayList<ResourceLocation> pools = new ArrayList<>();
        JsonElement rawPools = offer.get("pools");
        if (rawPools != null && rawPools.isJsonArray()) {
            for (JsonElement element : rawPools.getAsJsonArray()) {
                try {
                    ResourceLocation id = element.isJsonPrimitive()
                        ? ResourceLocation.m_135820_(element.getAsString()) : null;
                    if (id != null) pools.add(id);
                } catch (RuntimeException ignored) {
                }
            }
        }
        return new OfferDraft(enabled, weight, pools);
    }

    /**
     * editorOverview needs this because offer() cannot tell a missing section from one that is
     * explicitly disabled.
     */
    public boolean hasOfferDefinition() {
        return root.has("offer") && root.get("offer").isJsonObject();
    }

    /**
     * Summarizes every editor section as configured, a count and an advancedOnly flag by calling
     * the section readers, so it reflects root and effects at call time. configured means the
     * section differs from what create produces or holds entries.
     */
    public EditorOverview editorOverview() {
        LinkedHashMap<EditorSection, EditorSectionState> states = new LinkedHashMap<>();
        TextStylesDraft text = textStyles();
        // A name counts as styled when it has a translation key, a color, bold or italic; plain
        // literal text alone does not mark the section configured.
        boolean styledName = !text.name().translation().isBlank()
            || text.name().color().isPresent() || text.name().bold() || text.name().italic();
        states.put(EditorSection.TEXT, new EditorSectionState(styledName || !text.descriptions().isEmpty(),
            text.descriptions().size(), false));

        MetadataDraft metadata = metadata();
        // Counts metadata fields that differ from create's defaults; a non-common rarity plus an
        // icon gives 2.
        int metadataChanges = 0;
        if (!metadata.enabled()) metadataChanges++;
        if (!metadata.rarity().equals(new ResourceLocation("talent_editor", "common"))) metadataChanges++;
        if (!metadata.showGeneratedEffects()) metadataChanges++;
        if (!metadata.categories().isEmpty()) metadataChanges++;
        if (metadata.icon().isPresent()) metadataChanges++;
        if (metadata.capacityCost() != 1) metadataChanges++;
        states.put(EditorSection.METADATA, new EditorSectionState(metadataChanges > 0, metadataChanges, false));

        // Only presentation-type actions in onAcquire and onSynthesize are counted here;
        // presentation actions in onRemove are counted nowhere, since putActionState subtracts
        // them as well.
        int presentationCount = presentationActionCount("onAcquire") + presentationActionCount("onSynthesize");
        states.put(EditorSection.PRESENTATION, new EditorSectionState(presentationCount > 0, presentationCount, false));

        OfferDraft offer = offer();
        List<ResourceLocation> defaultPools = List.of(new ResourceLocation("talent_editor", "default"));
        // The offer is default only when it exists, is enabled, has a weight of exactly 1.0 and
        // lists exactly the default pool; the count is the number of pools either way.
        boolean defaultOffer = hasOfferDefinition() && offer.enabled()
            && Double.compare(offer.weight(), 1.0D) == 0 && offer.pools().equals(defaultPools);
        states.put(EditorSection.OFFER, new EditorSectionState(!defaultOffer, offer.pools().size(), false));

        RequirementsDraft requirements = requirements();
        // advancedOnly is set when an acquireCondition exists but does not fit the requirement
        // form.
        states.put(EditorSection.REQUIREMENTS, new EditorSectionState(
            root.has("acquireCondition"), requirements.rows().size(),
            root.has("acquireCondition") && !requirements.editable()));

        SynthesisDraft synthesis = synthesis();
        int synthesisCosts = synthesis.consumeTalents().size() + synthesis.consumeCounters().size()
            + synthesis.consumeItems().size();
        states.put(EditorSection.SYNTHESIS, new EditorSectionState(
            synthesis.enabled() || synthesisCosts > 0, synthesisCosts, false));

        LifecycleDraft lifecycle = lifecycle();
        // Any positive limit or retain flag counts as configured, but the count covers only the
        // two limits, so retain flags alone give configured with count 0.
        boolean lifecycleConfigured = lifecycle.durationTicks() > 0 || lifecycle.removeAfterDraws() > 0
            || lifecycle.retainEffects() || lifecycle.retainCategoryContribution()
            || lifecycle.retainTriggers();
        states.put(EditorSection.LIFECYCLE, new EditorSectionState(lifecycleConfigured,
            (lifecycle.durationTicks() > 0 ? 1 : 0) + (lifecycle.removeAfterDraws() > 0 ? 1 : 0), false));

        List<EffectRow> basic = basicEffectRows();
        List<EffectRow> special = specialEffectRows();
        // Passing -1 is acceptable because ACTIVE_EFFECTS lists from the effects list and ignores
        // the trigger index.
        List<AdvancedActionRow> activeInterfaces = advancedActionRows(
            AdvancedActionLocation.ACTIVE_EFFECTS, -1);
        states.put(EditorSection.BASIC_EFFECTS, new EditorSectionState(!basic.isEmpty(), basic.size(), false));
        states.put(EditorSection.SPECIAL_EFFECTS, new EditorSectionState(!special.isEmpty(), special.size(), false));
        states.put(EditorSection.ACTIVE_INTERFACES, new EditorSectionState(
            !activeInterfaces.isEmpty(), activeInterfaces.size(),
            activeInterfaces.stream().anyMatch(row -> !row.editable())));

        // Unsupported triggers, non-object entries included, mark the section advancedOnly and
        // still count toward its size.
        List<TriggerRow> triggers = triggerRows();
        states.put(EditorSection.TRIGGERS, new EditorSectionState(!triggers.isEmpty(), triggers.size(),
            triggers.stream().anyMatch(row -> !row.editable())));
        putActionState(states, EditorSection.ON_ACQUIRE_ACTIONS, AdvancedActionLocation.ON_ACQUIRE);
        putActionState(states, EditorSection.ON_SYNTHESIZE_ACTIONS, AdvancedActionLocation.ON_SYNTHESIZE);
        putActionState(states, EditorSection.ON_REMOVE_ACTIONS, AdvancedActionLocation.ON_REMOVE);

        // RAW_JSON is configured, counted as 1 and advancedOnly together whenever some content
        // falls outside every form.
        boolean advancedJson = hasAdvancedJsonOnlyContent();
        states.put(EditorSection.RAW_JSON, new EditorSectionState(
            advancedJson, advancedJson ? 1 : 0, advancedJson));
        return new EditorOverview(states);
    }

    /**
     * Counts behavior actions in one root action list by subtracting presentation rows, and raises
     * advancedOnly only for a non-editable row that is not presentation. For [play_sound,
     * give_item, an unknown type] the count is 2 and advancedOnly is true.
     */
    private void putActionState(
        Map<EditorSection, EditorSectionState> states, EditorSection section,
        AdvancedActionLocation location) {
        List<AdvancedActionRow> rows = advancedActionRows(location, -1);
        long presentationRows = rows.stream().filter(row -> isPresentationAction(row.type())).count();
        int behaviorCount = (int)Math.max(0L, rows.size() - presentationRows);
        states.put(section, new EditorSectionState(behaviorCount > 0, behaviorCount,
            rows.stream().anyMatch(row -> !row.editable() && !isPresentationAction(row.type()))));
    }

    /**
     * Counts object entries of a root field whose normalized type is a presentation action; a
     * missing or non-array field counts 0.
     */
    private int presentationActionCount(String field) {
        JsonElement raw = root.get(field);
        if (raw == null || !raw.isJsonArray()) return 0;
        int count = 0;
        for (JsonElement element : raw.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            String actionType = normalizeLocalId(type(element.getAsJsonObject()));
            if (isPresentationAction(actionType)) count++;
        }
        return count;
    }

    /**
     * Takes local ids, so callers normalize first: talent_editor:play_sound matches only after its
     * prefix is stripped.
     */
    private static boolean isPresentationAction(String type) {
        return type.equals("play_sound") || type.equals("show_message")
            || type.equals("spawn_particles") || type.equals("presentation_transform");
    }

    /**
     * Lists presentation actions of one phase with their indices in the whole action array, so
     * interleaved behavior actions keep their positions.
     */
    public List<AdvancedActionRow> presentationCues(PresentationPhase phase) {
        AdvancedActionLocation location = phase == PresentationPhase.ACQUIRE
            ? AdvancedActionLocation.ON_ACQUIRE : AdvancedActionLocation.ON_SYNTHESIZE;
        return advancedActionRows(location, -1).stream()
            .filter(row -> isPresentationAction(row.type()))
            .toList();
    }

    /**
     * Moves a cue by direction among the cues only, swapping it with the nearest cue that way in
     * the raw array. With [sound, give_item, message], moving the sound at 0 by +1 swaps it with
     * the message at 2 and leaves give_item in place. A rawIndex that is not a cue, or a move past
     * either end, does nothing.
     */
    public void movePresentationCue(PresentationPhase phase, int rawIndex, int direction) {
        List<AdvancedActionRow> cues = presentationCues(phase);
        int selected = -1;
        for (int index = 0; index < cues.size(); index++) {
            if (cues.get(index).rawIndex() == rawIndex) {
                selected = index;
                break;
            }
        }
        if (selected < 0 || selected + direction < 0 || selected + direction >= cues.size()) return;
        int other = cues.get(selected + direction).rawIndex();
        swapAdvancedActions(phase == PresentationPhase.ACQUIRE
            ? AdvancedActionLocation.ON_ACQUIRE : AdvancedActionLocation.ON_SYNTHESIZE, -1, rawIndex, other);
    }

    /**
     * Swaps two entries of a location's array in place; out-of-range indices do nothing, and a
     * missing array reads as a detached empty one.
     */
    public void swapAdvancedActions(
        AdvancedActionLocation location, int triggerRawIndex, int firstIndex, int secondIndex) {
        JsonArray actions = advancedActionArray(location, triggerRawIndex, false);
        if (firstIndex < 0 || secondIndex < 0
            || firstIndex >= actions.size() || secondIndex >= actions.size()) return;
        JsonElement swap = actions.get(firstIndex);
        actions.set(firstIndex, actions.get(secondIndex));
        actions.set(secondIndex, swap);
    }

    /**
     * True when some content is outside what the forms show: unknown root or section keys, a
     * requirement the form cannot read, an active effect that is neither a form effect nor an
     * active advanced type, a trigger outside the visual rules, or a non-editable root action
     * other than play_sound and show_message. Checks run in that order and the first hit returns.
     */
    private boolean hasAdvancedJsonOnlyContent() {
        if (!VISUAL_ROOT_KEYS.containsAll(root.keySet())) return true;
        if (hasUnknownKeys(object(root, "text"), VISUAL_TEXT_KEYS)
            || hasUnknownKeys(object(root, "offer"), VISUAL_OFFER_KEYS)
            || hasUnknownKeys(object(root, "synthesis"), VISUAL_SYNTHESIS_KEYS)
            || hasUnknownKeys(object(root, "lifecycle"), VISUAL_LIFECYCLE_KEYS)) {
            return true;
        }
        if (root.has("acquireCondition") && !requirements().editable()) return true;
        // effectRows reads the effects list, not root's activeEffects, so entries added since the
        // last toJson are checked too.
        for (EffectRow row : effectRows()) {
            if (row.editableAttribute() || row.editableImmunity()
                || row.editableMaintainedEffect() || row.editableDrawRefreshBonus()
                || row.editableDynamicAttribute() || row.editableCreativeFlight()) {
                continue;
            }
            String actionType = normalizeLocalId(row.idOrType());
            if (!ACTIVE_ADVANCED_ACTION_TYPES.contains(actionType)) return true;
        }

        JsonElement rawTriggers = root.get("triggers");
        if (rawTriggers != null) {
            // A triggers value that is not an array cannot be listed by any form.
            if (!rawTriggers.isJsonArray()) return true;
            for (JsonElement trigger : rawTriggers.getAsJsonArray()) {
                if (!trigger.isJsonObject() || !isVisualTrigger(trigger.getAsJsonObject())) return true;
            }
        }
        for (AdvancedActionLocation location : List.of(AdvancedActionLocation.ON_ACQUIRE,
            AdvancedActionLocation.ON_SYNTHESIZE, AdvancedActionLocation.ON_REMOVE)) {
            for (AdvancedActionRow row : advancedActionRows(location, -1)) {
                if (!row.editable() && !row.type().equals("play_sound")
                    && !row.type().equals("show_message")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A trigger is visual when its keys, id and event pass the trigger form's checks, its
     * condition is an expression_compare with only its four keys or a filter with exactly its
     * keys, and each primary and failure action is form-editable or an advanced type. Unlike
     * parseEditableTrigger it accepts expression conditions and advanced actions and does not
     * check chance sources or the 256-action cap.
     */
    private boolean isVisualTrigger(JsonObject trigger) {
        if (!EDITABLE_TRIGGER_KEYS.containsAll(trigger.keySet())
            || string(trigger, "id").isBlank()
            || !EDITABLE_TRIGGER_EVENTS.contains(normalizeLocalId(string(trigger, "event")))) {
            return false;
        }
        JsonElement conditionValue = trigger.get("condition");
        if (conditionValue != null) {
            if (!conditionValue.isJsonObject()) return false;
            JsonObject condition = conditionValue.getAsJsonObject();
            String conditionType = normalizeLocalId(string(condition, "type"));
            if (conditionType.equals("expression_compare")) {
                if (!Set.of("type", "left", "operator", "right").containsAll(condition.keySet())) return false;
            } else {
                TriggerFilter filter = TriggerFilter.fromSerialized(conditionType);
                if (filter == null) return false;
                Set<String> expectedKeys = filter.requiresValue()
                    ? Set.of("type", filter.field()) : Set.of("type");
                // Exact key equality: a filter needing a value must have both type and its field,
                // and a filter without one only type.
                if (!condition.keySet().equals(expectedKeys)) return false;
            }
        }
        JsonElement actions = trigger.get("actions");
        // A trigger needs at least one primary action to be visual.
        if (actions == null || !actions.isJsonArray() || actions.getAsJsonArray().isEmpty()) return false;
        if (!visualActionArray(actions.getAsJsonArray())) return false;
        JsonElement failureActions = trigger.get("failureActions");
        // failureActions may be absent, but if present it must be an array of visual actions; an
        // empty array passes.
        return failureActions == null || (failureActions.isJsonArray()
            && visualActionArray(failureActions.getAsJsonArray()));
    }

    /**
     * Every element must be an object whose type parses as a form action or is an advanced type;
     * an empty array passes.
     */
    private boolean visualActionArray(JsonArray actions) {
        for (JsonElement actionValue : actions) {
            if (!actionValue.isJsonObject()) return false;
            JsonObject action = actionValue.getAsJsonObject();
            String actionType = normalizeLocalId(type(action));
            if (parseEditableTriggerAction(action) == null
                && !ADVANCED_ACTION_TYPES.contains(actionType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing section has no unknown keys.
     */
    private static boolean hasUnknownKeys(JsonObject value, Set<String> known) {
        return value != null && !known.containsAll(value.keySet());
    }

    /**
     * Sets enabled, weight and pools in place; other keys already in offer are kept, and a missing
     * offer is created.
     */
    public void updateOffer(boolean enabled, double weight, List<ResourceLocation> pools) {
        JsonObject offer = object(root, "offer");
        if (offer == null) {
            offer = new JsonObject();
            root.add("offer", offer);
        }
        offer.addProperty("enabled", enabled);
        offer.addProperty("weight", weight);
        JsonArray serializedPools = new JsonArray();
        pools.forEach(pool -> serializedPools.add(pool.toString()));
        offer.add("pools", serializedPools);
    }

    /**
     * No condition reads as editable and empty, and a non-object as not editable. A group whose
     * only keys are type and children, with type all or any, is editable only when every child
     * parses, and one bad child makes the whole result non-editable with no rows. Any other object
     * is tried as a single requirement and shown as an all group of one.
     */
    public RequirementsDraft requirements() {
        JsonElement raw = root.get("acquireCondition");
        if (raw == null) return new RequirementsDraft(true, RequirementMode.ALL, List.of());
        if (!raw.isJsonObject()) return new RequirementsDraft(false, RequirementMode.ALL, List.of());
        JsonObject condition = raw.getAsJsonObject();
        RequirementMode mode = RequirementMode.fromType(string(condition, "type"));
        // A group with extra keys fails here and is tried as a single requirement, which then
        // fails as well because all and any are not requirement types.
        if (mode != null && condition.keySet().equals(Set.of("type", "children"))) {
            JsonElement rawChildren = condition.get("children");
            if (rawChildren == null || !rawChildren.isJsonArray()) {
                return new RequirementsDraft(false, mode, List.of());
            }
            ArrayList<RequirementRow> rows = new ArrayList<>();
            for (JsonElement child : rawChildren.getAsJsonArray()) {
                if (!child.isJsonObject()) return new RequirementsDraft(false, mode, List.of());
                RequirementRow row = parseRequirement(child.getAsJsonObject());
                if (row == null) return new RequirementsDraft(false, mode, List.of());
                rows.add(row);
            }
            return new RequirementsDraft(true, mode, rows);
        }
        RequirementRow single = parseRequirement(condition);
        return single == null ? new RequirementsDraft(false, RequirementMode.ALL, List.of())
            : new RequirementsDraft(true, RequirementMode.ALL, List.of(single));
    }

    /**
     * An empty list removes the condition. Otherwise a group is written even for one row, so a
     * bare single requirement read by requirements() is saved back wrapped in an all or any group.
     */
    public void updateRequirements(RequirementMode mode, List<RequirementRow> rows) {
        if (rows.isEmpty()) {
            root.remove("acquireCondition");
            return;
        }
        JsonObject group = new JsonObject();
        group.addProperty("type", mode.serializedName());
        JsonArray children = new JsonArray();
        for (RequirementRow row : rows) {
            JsonObject child = new JsonObject();
            child.addProperty("type", row.type().serializedName());
            // The target goes under the type's own key, e.g. talent for TALENT and category for
            // both category types.
            child.addProperty(row.type().targetKey(), row.target().toString());
            // The amount is written as value for counters and as count for items and categories,
            // and not at all for TALENT; ATTRIBUTE writes its operator and double value instead.
            if (row.type() == RequirementType.COUNTER
                || row.type() == RequirementType.COUNTER_CATEGORY) {
                child.addProperty("value", row.amount());
            }
            if (row.type() == RequirementType.ITEM
                || row.type() == RequirementType.CATEGORY) {
                child.addProperty("count", row.amount());
            }
            if (row.type() == RequirementType.ATTRIBUTE) {
                child.addProperty("operator", row.operator());
                child.addProperty("value", row.attributeValue());
            }
            children.add(child);
        }
        group.add("children", children);
        root.add("acquireCondition", group);
    }

    /**
     * A missing synthesis object reads as disabled with no costs. Talent ids that fail parsing are
     * skipped; counters keep positive long values and items positive values that fit an int, in
     * file order.
     */
    public SynthesisDraft synthesis() {
        JsonObject synthesis = object(root, "synthesis");
        if (synthesis == null) {
            return new SynthesisDraft(false, List.of(), Map.of(), Map.of());
        }
        ArrayList<ResourceLocation> talents = new ArrayList<>();
        JsonElement rawTalents = synthesis.get("consumeTalents");
        if (rawTalents != null && rawTalents.isJsonArray()) {
            for (JsonElement element : rawTalents.getAsJsonArray()) {
                try {
                    ResourceLocation id = element.isJsonPrimitive()
                        ? ResourceLocation.m_135820_(element.getAsString()) : null;
                    if (id != null) talents.add(id);
                } catch (RuntimeException ignored) {
                }
            }
        }
        return new SynthesisDraft(
            booleanValue(synthesis, "enabled", false), talents,
            resourceLongMap(synthesis, "consumeCounters"),
            resourceIntMap(synthesis, "consumeItems")
        );
    }

    /**
     * Rewrites all four keys from the arguments, so costs absent from the maps are dropped, while
     * other keys in synthesis are kept.
     */
    public void updateSynthesis(
        boolean enabled,
        List<ResourceLocation> talents,
        Map<ResourceLocation, Long> counters,
        Map<ResourceLocation, Integer> items
    ) {
        JsonObject synthesis = object(root, "synthesis");
        if (synthesis == null) {
            synthesis = new JsonObject();
            root.add("synthesis", synthesis);
        }
        synthesis.addProperty("enabled", enabled);
        JsonArray serializedTalents = new JsonArray();
        talents.forEach(id -> serializedTalents.add(id.toString()));
        synthesis.add("consumeTalents", serializedTalents);
        JsonObject serializedCounters = new JsonObject();
        counters.forEach((id, count) -> serializedCounters.addProperty(id.toString(), count));
        synthesis.add("consumeCounters", serializedCounters);
        JsonObject serializedItems = new JsonObject();
        items.forEach((id, count) -> serializedItems.addProperty(id.toString(), count));
        synthesis.add("consumeItems", serializedItems);
    }

    /**
     * Reads a phase's action list into the presentation form. A missing field gives the defaults.
     * A non-array, more than 256 entries, a non-object entry, a second sound or message, keys
     * outside a whitelist, a message without text, or a sound whose lookup is null gives
     * unsupported. Actions of other types are skipped, so behavior actions may share the list.
     */
    public PresentationDraft presentation(PresentationPhase phase) {
        JsonElement raw = root.get(phase.field());
        if (raw == null) return PresentationDraft.defaults();
        if (!raw.isJsonArray() || raw.getAsJsonArray().size() > 256) {
            return PresentationDraft.unsupported();
        }

        boolean soundEnabled = false;
        ResourceLocation sound = new ResourceLocation("minecraft", "entity.player.levelup");
        String soundSource = "players";
        double volume = 1.0D;
        double pitch = 1.0D;
        boolean messageEnabled = false;
        String mode = "chat";
        LocalizedTextDraft text = LocalizedTextDraft.literal("");
        boolean subtitleEnabled = false;
        LocalizedTextDraft subtitle = LocalizedTextDraft.literal("");
        int fadeInTicks = 10;
        int stayTicks = 70;
        int fadeOutTicks = 20;

        for (JsonElement element : raw.getAsJsonArray()) {
            if (!element.isJsonObject()) return PresentationDraft.unsupported();
            JsonObject action = element.getAsJsonObject();
            String type = normalizeLocalId(string(action, "type"));
            // Types compare after prefix stripping, so play_sound and talent_editor:play_sound
            // both match.
            if (type.equals(normalizeLocalId(PLAY_SOUND_TYPE))) {
                // A second sound fails because the form holds only one.
                if (soundEnabled || !EDITABLE_SOUND_KEYS.containsAll(action.keySet())) {
                    return PresentationDraft.unsupported();
                }
                sound = ResourceLocation.m_135820_(string(action, "sound"));
                if (sound == null) return PresentationDraft.unsupported();
                soundEnabled = true;
                soundSource = string(action, "source");
                // A blank or missing source falls back to players, as a blank mode below falls
                // back to chat.
                if (soundSource.isBlank()) soundSource = "players";
                volume = decimal(action, "volume", 1.0D);
                pitch = decimal(action, "pitch", 1.0D);
            } else if (type.equals(normalizeLocalId(SHOW_MESSAGE_TYPE))) {
                if (messageEnabled || !EDITABLE_MESSAGE_KEYS.containsAll(action.keySet())
                    || !action.has("text")) {
                    return PresentationDraft.unsupported();
                }
                messageEnabled = true;
                mode = string(action, "mode");
                if (mode.isBlank()) mode = "chat";
                text = LocalizedTextDraft.parse(action.get("text"));
                // The subtitle is enabled by the key's presence alone, whatever its value.
                subtitleEnabled = action.has("subtitle");
                if (subtitleEnabled) subtitle = LocalizedTextDraft.parse(action.get("subtitle"));
                fadeInTicks = integer(action, "fadeInTicks", 10);
                stayTicks = integer(action, "stayTicks", 70);
                fadeOutTicks = integer(action, "fadeOutTicks", 20);
            }
        }
        return new PresentationDraft(true, soundEnabled, sound, soundSource, volume, pitch,
            messageEnabled, mode, text, subtitleEnabled, subtitle, fadeInTicks, stayTicks, fadeOutTicks);
    }

    /**
     * Rebuilds the phase list: existing object actions other than sound and message are kept in
     * order, then the draft's sound and message are appended in that order. For [give_item,
     * play_sound] with both enabled the result is [give_item, play_sound, show_message].
     * Non-object entries are dropped, an empty result removes the field, and a draft marked not
     * editable throws.
     */
    public void updatePresentation(PresentationPhase phase, PresentationDraft draft) {
        if (!draft.editable()) {
            throw new IllegalArgumentException("Presentation action list is not editable");
        }
        JsonArray actions = new JsonArray();
        JsonElement current = root.get(phase.field());
        if (current != null && current.isJsonArray()) {
            for (JsonElement element : current.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                String type = normalizeLocalId(string(element.getAsJsonObject(), "type"));
                if (type.equals(normalizeLocalId(PLAY_SOUND_TYPE))
                    || type.equals(normalizeLocalId(SHOW_MESSAGE_TYPE))) {
                    continue;
                }
                actions.add(element.deepCopy());
            }
        }
        if (draft.soundEnabled()) {
            JsonObject sound = new JsonObject();
            sound.addProperty("type", PLAY_SOUND_TYPE);
            sound.addProperty("sound", draft.sound().toString());
            sound.addProperty("source", draft.soundSource());
            sound.addProperty("volume", draft.volume());
            sound.addProperty("pitch", draft.pitch());
            actions.add(sound);
        }
        if (draft.messageEnabled()) {
            JsonObject message = new JsonObject();
            message.addProperty("type", SHOW_MESSAGE_TYPE);
            message.addProperty("mode", draft.mode());
            message.add("text", draft.text().toJson());
            if (draft.subtitleEnabled()) message.add("subtitle", draft.subtitle().toJson());
            message.addProperty("fadeInTicks", draft.fadeInTicks());
            message.addProperty("stayTicks", draft.stayTicks());
            message.addProperty("fadeOutTicks", draft.fadeOutTicks());
            actions.add(message);
        }
        if (actions.isEmpty()) root.remove(phase.field());
        else root.add(phase.field(), actions);
    }

    /**
     * One row per trigger element at its array index; non-object entries and triggers that fail
     * parseEditableTrigger become unsupported rows, whose blank id or event show as ?.
     */
    public List<TriggerRow> triggerRows() {
        JsonElement source = root.get("triggers");
        if (source == null || !source.isJsonArray()) return List.of();
        ArrayList<TriggerRow> rows = new ArrayList<>();
        JsonArray triggers = source.getAsJsonArray();
        for (int index = 0; index < triggers.size(); index++) {
            JsonElement value = triggers.get(index);
            if (!value.isJsonObject()) {
                rows.add(TriggerRow.unsupported(index, "?", "?"));
                continue;
            }
            JsonObject trigger = value.getAsJsonObject();
            String id = string(trigger, "id");
            String event = normalizeLocalId(string(trigger, "event"));
            TriggerRow editable = parseEditableTrigger(index, trigger, id, event);
            rows.add(editable == null ? TriggerRow.unsupported(index, id, event) : editable);
        }
        return List.copyOf(rows);
    }

    /**
     * Lighter listing for the advanced trigger view: every object trigger counts as editable,
     * expressionCondition marks an expression_compare condition, and a missing or non-array action
     * list counts 0.
     */
    public List<AdvancedTriggerRow> advancedTriggerRows() {
        JsonElement source = root.get("triggers");
        if (source == null || !source.isJsonArray()) return List.of();
        ArrayList<AdvancedTriggerRow> rows = new ArrayList<>();
        JsonArray triggers = source.getAsJsonArray();
        for (int index = 0; index < triggers.size(); index++) {
            JsonElement value = triggers.get(index);
            if (!value.isJsonObject()) {
                rows.add(new AdvancedTriggerRow(index, "?", "?", false, false, 0, 0));
                continue;
            }
            JsonObject trigger = value.getAsJsonObject();
            JsonObject condition = object(trigger, "condition");
            boolean expression = condition != null
                && normalizeLocalId(string(condition, "type")).equals("expression_compare");
            rows.add(new AdvancedTriggerRow(index,
                string(trigger, "id").isBlank() ? "?" : string(trigger, "id"),
                normalizeLocalId(string(trigger, "event")), true, expression,
                actionArray(trigger, "actions").size(),
                actionArray(trigger, "failureActions").size()));
        }
        return List.copyOf(rows);
    }

    /**
     * No condition gives expression and hadCondition both false, a non-expression condition gives
     * false and true, and both return operands 0 with operator gte. For an expression, blank
     * operands become 0 and a blank operator gte. Throws for an invalid trigger index.
     */
    public ExpressionConditionDraft triggerExpressionCondition(int rawIndex) {
        JsonObject trigger = triggerObject(rawIndex);
        JsonObject condition = object(trigger, "condition");
        if (condition == null) return new ExpressionConditionDraft(false, false, "0", "gte", "0");
        if (!normalizeLocalId(string(condition, "type")).equals("expression_compare")) {
            return new ExpressionConditionDraft(false, true, "0", "gte", "0");
        }
        String operator = string(condition, "operator");
        if (operator.isBlank()) operator = "gte";
        return new ExpressionConditionDraft(true, true,
            stringOr(condition, "left", "0"), operator, stringOr(condition, "right", "0"));
    }

    /**
     * Replaces whatever condition the trigger had, filter or expression, with an
     * expression_compare holding the three strings as given; throws for an invalid trigger index.
     */
    public void updateTriggerExpressionCondition(
        int rawIndex, String left, String operator, String right) {
        JsonObject condition = new JsonObject();
        condition.addProperty("type", "talent_editor:expression_compare");
        condition.addProperty("left", left);
        condition.addProperty("operator", operator);
        condition.addProperty("right", right);
        triggerObject(rawIndex).add("condition", condition);
    }

    /**
     * Removes a condition of any kind; throws for an invalid trigger index.
     */
    public void clearTriggerCondition(int rawIndex) {
        triggerObject(rawIndex).remove("condition");
    }

    /**
     * For ACTIVE_EFFECTS, lists only the hud_resource and player_render entries of effects with
     * their indices there, each editable, and ignores triggerRawIndex. Other locations list every
     * array element with its array index; non-objects and blank types show as ?, and only an
     * object of an advanced type is editable. Trigger-scoped locations throw for an invalid
     * trigger index.
     */
    public List<AdvancedActionRow> advancedActionRows(
        AdvancedActionLocation location, int triggerRawIndex) {
        ArrayList<AdvancedActionRow> rows = new ArrayList<>();
        if (location == AdvancedActionLocation.ACTIVE_EFFECTS) {
            for (int index = 0; index < effects.size(); index++) {
                String actionType = normalizeLocalId(type(effects.get(index)));
                if (ACTIVE_ADVANCED_ACTION_TYPES.contains(actionType)) {
                    rows.add(new AdvancedActionRow(index, actionType, true));
                }
            }
            return List.copyOf(rows);
        }
        // With create false a missing array yields a detached empty one, so listing never adds a
        // field to the document.
        JsonArray actions = advancedActionArray(location, triggerRawIndex, false);
        for (int index = 0; index < actions.size(); index++) {
            JsonElement value = actions.get(index);
            String actionType = value.isJsonObject()
                ? normalizeLocalId(type(value.getAsJsonObject())) : "?";
            rows.add(new AdvancedActionRow(
                index, actionType.isBlank() ? "?" : actionType,
                value.isJsonObject() && ADVANCED_ACTION_TYPES.contains(actionType)));
        }
        return List.copyOf(rows);
    }

    /**
     * Collects each state id named by a modify_state or hud_resource object anywhere in root,
     * nested actions included, deduplicated and sorted by id string. It scans root, so effect
     * entries added since the last toJson are not seen.
     */
    public List<ResourceLocation> numericStateIds() {
        LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
        collectNumericStateIds(root, result);
        return result.stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList();
    }

    /**
     * Recurses through arrays and object values and stops at primitives; an object's own state is
     * recorded before its children are visited.
     */
    private static void collectNumericStateIds(JsonElement element, Set<ResourceLocation> result) {
        if (element == null) return;
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(child -> collectNumericStateIds(child, result));
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        String actionType = normalizeLocalId(string(object, "type"));
        if (actionType.equals("modify_state") || actionType.equals("hud_resource")) {
            ResourceLocation state = ResourceLocation.m_135820_(string(object, "state"));
            if (state != null) result.add(state);
        }
        object.entrySet().forEach(entry -> collectNumericStateIds(entry.getValue(), result));
    }

    /**
     * Returns a deep copy, so changes to the result take effect only through putAdvancedAction.
     * Throws for an index outside the list or, outside activeEffects, for a non-object element.
     */
    public JsonObject advancedAction(
        AdvancedActionLocation location, int triggerRawIndex, int actionIndex) {
        if (location == AdvancedActionLocation.ACTIVE_EFFECTS) {
            if (actionIndex < 0 || actionIndex >= effects.size()) {
                throw new IllegalArgumentException("Invalid active effect index " + actionIndex);
            }
            return effects.get(actionIndex).deepCopy();
        }
        JsonArray actions = advancedActionArray(location, triggerRawIndex, false);
        if (actionIndex < 0 || actionIndex >= actions.size() || !actions.get(actionIndex).isJsonObject()) {
            throw new IllegalArgumentException("Invalid advanced action index " + actionIndex);
        }
        return actions.get(actionIndex).getAsJsonObject().deepCopy();
    }

    /**
     * Index -1 or the list size appends, an existing index replaces, and anything else throws; the
     * action is deep-copied in. For other locations a missing array is created and attached first,
     * though a trigger-scoped location still needs an existing trigger.
     */
    public void putAdvancedAction(
        AdvancedActionLocation location, int triggerRawIndex, int actionIndex, JsonObject action) {
        if (location == AdvancedActionLocation.ACTIVE_EFFECTS) {
            if (actionIndex == effects.size() || actionIndex == -1) effects.add(action.deepCopy());
            else if (actionIndex >= 0 && actionIndex < effects.size()) effects.set(actionIndex, action.deepCopy());
            else throw new IllegalArgumentException("Invalid active effect index " + actionIndex);
            return;
        }
        JsonArray actions = advancedActionArray(location, triggerRawIndex, true);
        if (actionIndex == actions.size() || actionIndex == -1) actions.add(action.deepCopy());
        else if (actionIndex >= 0 && actionIndex < actions.size()) actions.set(actionIndex, action.deepCopy());
        else throw new IllegalArgumentException("Invalid advanced action index " + actionIndex);
    }

    /**
     * A trigger's primary list may not drop to zero, so removing its only action throws
     * IllegalStateException. Removing the last entry of any other root or failure list removes the
     * field itself. Removal from ACTIVE_EFFECTS shifts later effect indices down by one.
     */
    public void removeAdvancedAction(
        AdvancedActionLocation location, int triggerRawIndex, int actionIndex) {
        if (location == AdvancedActionLocation.ACTIVE_EFFECTS) {
            if (actionIndex < 0 || actionIndex >= effects.size()) {
                throw new IllegalArgumentException("Invalid active effect index " + actionIndex);
            }
            effects.remove(actionIndex);
            return;
        }
        JsonArray actions = advancedActionArray(location, triggerRawIndex, false);
        if (actionIndex < 0 || actionIndex >= actions.size()) {
            throw new IllegalArgumentException("Invalid advanced action index " + actionIndex);
        }
        if (location == AdvancedActionLocation.TRIGGER_ACTIONS && actions.size() <= 1) {
            throw new IllegalStateException("A trigger requires at least one primary action");
        }
        actions.remove(actionIndex);
        cleanupEmptyActionArray(location, triggerRawIndex, actions);
    }

    /**
     * Swaps the action with its neighbor offset steps away; a target outside the list does
     * nothing. For ACTIVE_EFFECTS the offset counts among listed advanced entries only: with
     * effects [hud_resource, attribute, player_render], moving index 0 by +1 swaps it with index 2
     * and leaves the attribute in place.
     */
    public void moveAdvancedAction(
        AdvancedActionLocation location, int triggerRawIndex, int actionIndex, int offset) {
        if (location == AdvancedActionLocation.ACTIVE_EFFECTS) {
            List<AdvancedActionRow> rows = advancedActionRows(location, triggerRawIndex);
            int visibleIndex = -1;
            for (int index = 0; index < rows.size(); index++) {
                if (rows.get(index).rawIndex() == actionIndex) {
                    visibleIndex = index;
                    break;
                }
            }
            int destinationIndex = visibleIndex + offset;
            if (visibleIndex < 0 || destinationIndex < 0 || destinationIndex >= rows.size()) return;
            int destination = rows.get(destinationIndex).rawIndex();
            JsonObject moving = effects.get(actionIndex);
            effects.set(actionIndex, effects.get(destination));
            effects.set(destination, moving);
            return;
        }
        JsonArray actions = advancedActionArray(location, triggerRawIndex, false);
        int destination = actionIndex + offset;
        if (actionIndex < 0 || actionIndex >= actions.size()
            || destination < 0 || destination >= actions.size()) {
            return;
        }
        JsonElement moving = actions.get(actionIndex);
        JsonElement displaced = actions.get(destination);
        actions.set(destination, moving);
        actions.set(actionIndex, displaced);
    }

    /**
     * Resolves a location to an owner and field: trigger-scoped ones use actions or failureActions
     * of the indexed trigger, others a root field. With create true a missing or non-array value
     * is replaced by a new attached array; with create false a new unattached array is returned
     * instead.
     */
    private JsonArray advancedActionArray(
        AdvancedActionLocation location, int triggerRawIndex, boolean create) {
        JsonObject owner;
        String field;
        if (location.triggerScoped()) {
            owner = triggerObject(triggerRawIndex);
            field = location == AdvancedActionLocation.TRIGGER_ACTIONS ? "actions" : "failureActions";
        } else {
            owner = root;
            field = location.rootField();
        }
        JsonElement current = owner.get(field);
        if (current != null && current.isJsonArray()) return current.getAsJsonArray();
        if (!create) return new JsonArray();
        JsonArray created = new JsonArray();
        owner.add(field, created);
        return created;
    }

    /**
     * Runs after a removal: an emptied failureActions or root list is removed, while a trigger's
     * primary actions are left in place.
     */
    private void cleanupEmptyActionArray(
        AdvancedActionLocation location, int triggerRawIndex, JsonArray actions) {
        if (!actions.isEmpty() || location == AdvancedActionLocation.TRIGGER_ACTIONS) return;
        if (location.triggerScoped()) triggerObject(triggerRawIndex).remove("failureActions");
        else root.remove(location.rootField());
    }

    /**
     * Throws IllegalArgumentException unless triggers is an array and the index points at an
     * object inside it.
     */
    private JsonObject triggerObject(int rawIndex) {
        JsonElement source = root.get("triggers");
        if (source == null || !source.isJsonArray()
            || rawIndex < 0 || rawIndex >= source.getAsJsonArray().size()
            || !source.getAsJsonArray().get(rawIndex).isJsonObject()) {
            throw new IllegalArgumentException("Invalid trigger index " + rawIndex);
        }
        return source.getAsJsonArray().get(rawIndex).getAsJsonObject();
    }

    /**
     * Read-only access: a missing or non-array field gives a fresh empty array that is not
     * attached to the owner.
     */
    private static JsonArray actionArray(JsonObject owner, String field) {
        JsonElement current = owner.get(field);
        return current != null && current.isJsonArray() ? current.getAsJsonArray() : new JsonArray();
    }

    /**
     * Treats a blank value as missing, so a left operand of only spaces becomes the fallback.
     */
    private static String stringOr(JsonObject object, String key, String fallback) {
        String value = string(object, key);
        return value.isBlank() ? fallback : value;
    }

    /**
     * Appends a default trigger that adds speed to the event entity on damage_dealt and returns
     * its index. The id comes from the current count, so with two triggers it is effect_3;
     * existing ids are not checked.
     */
    public int addEffectTrigger() {
        JsonArray triggers = triggerArray();
        int index = triggers.size();
        updateEffectTrigger(index, new TriggerDraft(
            "effect_" + (index + 1), "damage_dealt", 0, 1.0D, 0,
            TriggerAction.ADD_EFFECT, new ResourceLocation("minecraft", "speed"), 100, 0,
            "event_entity", false, true, true, TriggerFilter.NONE, null,
            "add", 0.0D, 0.0D, 1000000000.0D));
        return index;
    }

    /**
     * Builds a fresh trigger object from the draft and puts it at rawIndex: the array size
     * appends, an existing index replaces, anything else throws. Because the object is rebuilt,
     * keys the draft does not model are dropped from a replaced trigger.
     */
    public void updateEffectTrigger(int rawIndex, TriggerDraft draft) {
        JsonObject trigger = new JsonObject();
        trigger.addProperty("id", draft.id());
        trigger.addProperty("event", draft.event());
        trigger.addProperty("priority", draft.priority());
        trigger.addProperty("chance", draft.chance());
        if (draft.chanceAttribute() != null) {
            trigger.addProperty("chanceAttribute", draft.chanceAttribute().toString());
        }
        if (draft.chanceCounter() != null) {
            trigger.addProperty("chanceCounter", draft.chanceCounter().toString());
        }
        if (draft.chanceCategory() != null) {
            trigger.addProperty("chanceCategory", draft.chanceCategory().toString());
        }
        // chancePerPoint is written whenever a chance source exists, even at 0, and also when it
        // is nonzero without one.
        if (draft.chanceAttribute() != null || draft.chanceCounter() != null
            || draft.chanceCategory() != null || draft.chancePerPoint() != 0.0D) {
            trigger.addProperty("chancePerPoint", draft.chancePerPoint());
        }
        // distanceInterval is kept for the movement event and whenever it differs from 1.0, the
        // value the reader assumes when it is missing.
        if (draft.event().equals("player_move_distance") || draft.distanceInterval() != 1.0D) {
            trigger.addProperty("distanceInterval", draft.distanceInterval());
        }
        trigger.addProperty("cooldownTicks", draft.cooldownTicks());
        trigger.addProperty("activationLimit", draft.activationLimit());
        trigger.addProperty("actionFailurePolicy", draft.actionFailurePolicy());
        // A filter that needs a value but has none is not written, so the trigger is saved without
        // a condition.
        if (draft.filter() != TriggerFilter.NONE
            && (!draft.filter().requiresValue() || draft.filterValue() != null)) {
            JsonObject condition = new JsonObject();
            condition.addProperty("type", draft.filter().serializedName());
            if (draft.filter().requiresValue()) {
                condition.addProperty(draft.filter().field(), draft.filterValue().toString());
            }
            trigger.add("condition", condition);
        }
        JsonArray actions = new JsonArray();
        for (TriggerActionDraft draftAction : draft.actions()) {
            actions.add(serializeTriggerAction(draftAction));
        }
        trigger.add("actions", actions);
        // An empty failure list is not written, matching the reader, which treats a missing key as
        // empty.
        if (!draft.failureActions().isEmpty()) {
            JsonArray failureActions = new JsonArray();
            for (TriggerActionDraft draftAction : draft.failureActions()) {
                failureActions.add(serializeTriggerAction(draftAction));
            }
            trigger.add("failureActions", failureActions);
        }

        // The triggers array is created here if missing, so appending to a document without
        // triggers works.
        JsonArray triggers = triggerArray();
        if (rawIndex == triggers.size()) {
            triggers.add(trigger);
        } else if (rawIndex >= 0 && rawIndex < triggers.size()) {
            triggers.set(rawIndex, trigger);
        } else {
            throw new IllegalArgumentException("Invalid trigger index " + rawIndex);
        }
    }

    /**
     * Only a trigger the form can parse may be removed this way, and the lookup throws for an
     * unknown index. Removal shifts later triggers down by one, so keys built with
     * eventSelectionKey must be recomputed.
     */
    public void removeEffectTrigger(int rawIndex) {
        TriggerRow row = triggerRows().stream()
            .filter(value -> value.rawIndex() == rawIndex)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Invalid trigger index " + rawIndex));
        if (!row.editable()) {
            throw new IllegalArgumentException("Trigger is not editable by the effect form");
        }
        root.getAsJsonArray("triggers").remove(rawIndex);
    }

    /**
     * Serializes one form action with only the keys its type uses. A queue draw constraint writes
     * its search value as a one-element array under the target's field, an optional one-element
     * pools array, and a milestone only when a success counter, a positive milestoneEvery and a
     * milestone value are all set. Entity attribute actions take the attribute from the effect
     * field and reuse the damage fields.
     */
    private static JsonObject serializeTriggerAction(TriggerActionDraft draftAction) {
        JsonObject action = new JsonObject();
        action.addProperty("type", draftAction.action().serializedName());
        if (draftAction.action() == TriggerAction.QUEUE_DRAW_CONSTRAINT) {
            JsonArray targets = new JsonArray();
            targets.add(draftAction.searchValue().toString());
            action.add(draftAction.searchTarget().field(), targets);
            if (draftAction.searchPool() != null) {
                JsonArray pools = new JsonArray();
                pools.add(draftAction.searchPool().toString());
                action.add("pools", pools);
            }
            action.addProperty("guaranteed", draftAction.searchGuaranteed());
            action.addProperty("queueMode", draftAction.searchQueueMode());
            if (draftAction.searchSuccessCounter() != null) {
                action.addProperty("successCounter", draftAction.searchSuccessCounter().toString());
                action.addProperty("successIncrement", draftAction.searchSuccessIncrement());
                if (draftAction.searchMilestoneEvery() > 0 && draftAction.searchMilestoneValue() != null) {
                    action.addProperty("milestoneEvery", draftAction.searchMilestoneEvery());
                    JsonObject milestone = new JsonObject();
                    JsonArray milestoneTargets = new JsonArray();
                    milestoneTargets.add(draftAction.searchMilestoneValue().toString());
                    milestone.add(draftAction.searchMilestoneTarget().field(), milestoneTargets);
                    milestone.addProperty("guaranteed", draftAction.searchMilestoneGuaranteed());
                    action.add("milestone", milestone);
                }
            }
        } else if (draftAction.action() == TriggerAction.MODIFY_DAMAGE) {
            action.addProperty("operation", draftAction.damageOperation());
            action.addProperty("amount", draftAction.damageAmount());
            action.addProperty("minimum", draftAction.damageMinimum());
            action.addProperty("maximum", draftAction.damageMaximum());
        } else if (draftAction.action() == TriggerAction.MODIFY_ENTITY_ATTRIBUTE) {
            action.addProperty("attribute", draftAction.effect().toString());
            action.addProperty("target", draftAction.target());
            action.addProperty("operation", draftAction.damageOperation());
            action.addProperty("amount", draftAction.damageAmount());
            action.addProperty("minimum", draftAction.damageMinimum());
            action.addProperty("maximum", draftAction.damageMaximum());
            action.addProperty("radius", draftAction.entityRadius());
        } else if (draftAction.action() == TriggerAction.DAMAGE_ENTITY
            || draftAction.action() == TriggerAction.HEAL_ENTITY) {
            action.addProperty("target", draftAction.target());
            action.addProperty("amount", draftAction.damageAmount());
            action.addProperty("radius", draftAction.entityRadius());
        } else if (draftAction.action() != TriggerAction.CANCEL_DAMAGE) {
            action.addProperty("effect", draftAction.effect().toString());
            action.addProperty("target", draftAction.target());
            if (draftAction.action() == TriggerAction.ADD_EFFECT) {
                action.addProperty("durationTicks", draftAction.durationTicks());
                action.addProperty("amplifier", draftAction.amplifier());
                action.addProperty("ambient", draftAction.ambient());
                action.addProperty("showParticles", draftAction.showParticles());
                action.addProperty("showIcon", draftAction.showIcon());
            }
        }
        return action;
    }

    /**
     * Returns a form-editable row, or null at the first failed check: known keys only, a non-blank
     * id, a known event, a filter condition with exactly its keys and a valid value, 1 to 256
     * primary actions and up to 256 failure actions that each parse, a continue or stop policy,
     * and at most one valid chance source.
     */
    private TriggerRow parseEditableTrigger(
        int index, JsonObject trigger, String id, String event) {
        if (!EDITABLE_TRIGGER_KEYS.containsAll(trigger.keySet())
            || id.isBlank() || !EDITABLE_TRIGGER_EVENTS.contains(event)) {
            return null;
        }
        TriggerFilter filter = TriggerFilter.NONE;
        ResourceLocation filterValue = null;
        if (trigger.has("condition")) {
            if (!trigger.get("condition").isJsonObject()) return null;
            JsonObject condition = trigger.getAsJsonObject("condition");
            // An empty or non-string type matches NONE, whose serialized name is empty; with key
            // set {type} such a condition parses as no filter.
            filter = TriggerFilter.fromSerialized(normalizeLocalId(string(condition, "type")));
            if (filter == null) return null;
            Set<String> expectedKeys = filter.requiresValue()
                ? Set.of("type", filter.field())
                : Set.of("type");
            if (!condition.keySet().equals(expectedKeys)) return null;
            if (filter.requiresValue()) {
                filterValue = ResourceLocation.m_135820_(string(condition, filter.field()));
                if (filterValue == null) return null;
            }
        }
        JsonElement actionsValue = trigger.get("actions");
        if (actionsValue == null || !actionsValue.isJsonArray()
            || actionsValue.getAsJsonArray().isEmpty()
            || actionsValue.getAsJsonArray().size() > 256) {
            return null;
        }

        ArrayList<TriggerActionDraft> actions = new ArrayList<>();
        for (JsonElement actionElement : actionsValue.getAsJsonArray()) {
            if (!actionElement.isJsonObject()) return null;
            TriggerActionDraft parsed = parseEditableTriggerAction(actionElement.getAsJsonObject());
            if (parsed == null) return null;
            actions.add(parsed);
        }

        String actionFailurePolicy = string(trigger, "actionFailurePolicy");
        // A missing policy reads as continue, the same default TriggerDraft applies.
        if (actionFailurePolicy.isBlank()) actionFailurePolicy = "continue";
        if (!Set.of("continue", "stop").contains(actionFailurePolicy)) return null;
        ArrayList<TriggerActionDraft> failureActions = new ArrayList<>();
        if (trigger.has("failureActions")) {
            if (!trigger.get("failureActions").isJsonArray()
                || trigger.getAsJsonArray("failureActions").size() > 256) {
                return null;
            }
            for (JsonElement actionElement : trigger.getAsJsonArray("failureActions")) {
                if (!actionElement.isJsonObject()) return null;
                TriggerActionDraft parsed = parseEditableTriggerAction(actionElement.getAsJsonObject());
                if (parsed == null) return null;
                failureActions.add(parsed);
            }
        }

        ResourceLocation chanceAttribute = trigger.has("chanceAttribute")
            ? ResourceLocation.m_135820_(string(trigger, "chanceAttribute")) : null;
        if (trigger.has("chanceAttribute") && chanceAttribute == null) return null;
        ResourceLocation chanceCounter = trigger.has("chanceCounter")
            ? ResourceLocation.m_135820_(string(trigger, "chanceCounter")) : null;
        ResourceLocation chanceCategory = trigger.has("chanceCategory")
            ? ResourceLocation.m_135820_(string(trigger, "chanceCategory")) : null;
        // Each present chance key must parse, and at most one source may be set: a trigger with
        // both chanceAttribute and chanceCounter returns null.
        if ((trigger.has("chanceCounter") && chanceCounter == null)
            || (trigger.has("chanceCategory") && chanceCategory == null)
            || (chanceAttribute != null ? 1 : 0) + (chanceCounter != null ? 1 : 0)
                + (chanceCategory != null ? 1 : 0) > 1) {
            return null;
        }
        // Missing numbers read as priority 0, chance 1.0, no cooldown or activation limit,
        // chancePerPoint 0 and distanceInterval 1.0.
        return new TriggerRow(index, true, new TriggerDraft(
            id, event, integer(trigger, "priority", 0), decimal(trigger, "chance", 1.0D),
            integer(trigger, "cooldownTicks", 0), integer(trigger, "activationLimit", 0),
            chanceAttribute, chanceCounter, chanceCategory, decimal(trigger, "chancePerPoint", 0.0D),
            decimal(trigger, "distanceInterval", 1.0D), filter, filterValue, actions,
            actionFailurePolicy, failureActions), id, event);
    }

    /**
     * Parses one action object into a form draft or returns null. Its normalized type must be a
     * TriggerAction and its keys must lie inside that type's whitelist; each type then has its own
     * value checks below.
     */
    private TriggerActionDraft parseEditableTriggerAction(JsonObject action) {
        TriggerAction triggerAction = TriggerAction.fromSerialized(normalizeLocalId(string(action, "type")));
        if (triggerAction == null) return null;
        // Exhaustive over TriggerAction, so a new constant needs a case here.
        Set<String> allowedActionKeys = switch (triggerAction) {
            case ADD_EFFECT -> EDITABLE_ADD_EFFECT_KEYS;
            case REMOVE_EFFECT -> EDITABLE_REMOVE_EFFECT_KEYS;
            case MODIFY_DAMAGE -> EDITABLE_MODIFY_DAMAGE_KEYS;
            case CANCEL_DAMAGE -> EDITABLE_CANCEL_DAMAGE_KEYS;
            case QUEUE_DRAW_CONSTRAINT -> EDITABLE_DRAW_CONSTRAINT_KEYS;
            case MODIFY_ENTITY_ATTRIBUTE -> EDITABLE_MODIFY_ENTITY_ATTRIBUTE_KEYS;
            case DAMAGE_ENTITY, HEAL_ENTITY -> EDITABLE_ENTITY_HEALTH_KEYS;
        };
        if (!allowedActionKeys.containsAll(action.keySet())) return null;

        // Queue draw constraint: exactly one of talents, categories, rarities or tags must hold
        // exactly one valid id; two filled fields or two values in one field return null.
        if (triggerAction == TriggerAction.QUEUE_DRAW_CONSTRAINT) {
            DrawSearchTarget searchTarget = null;
            ResourceLocation searchValue = null;
            for (DrawSearchTarget candidate : DrawSearchTarget.values()) {
                // resourceList gives an empty list for a non-array or any unparseable entry, so
                // such a field counts as absent.
                List<ResourceLocation> values = resourceList(action, candidate.field());
                if (values.isEmpty()) continue;
                if (searchTarget != null || values.size() != 1) return null;
                searchTarget = candidate;
                searchValue = values.get(0);
            }
            List<ResourceLocation> pools = resourceList(action, "pools");
            // The form supports at most one pool.
            if (searchTarget == null || searchValue == null || pools.size() > 1) return null;
            String queueMode = string(action, "queueMode");
            if (queueMode.isBlank()) queueMode = "append";
            if (!Set.of("append", "dedupe", "replace").contains(queueMode)) return null;
            ResourceLocation successCounter = action.has("successCounter")
                ? ResourceLocation.m_135820_(string(action, "successCounter")) : null;
            if (action.has("successCounter") && successCounter == null) return null;
            // successIncrement defaults to 1 with a success counter and to 0 without one.
            long successIncrement = longInteger(action, "successIncrement",
                successCounter == null ? 0L : 1L);
            int milestoneEvery = integer(action, "milestoneEvery", 0);
            DrawSearchTarget milestoneTarget = DrawSearchTarget.TAG;
            ResourceLocation milestoneValue = null;
            // The milestone's guaranteed value falls back to the outer guaranteed and then to 1.
            int milestoneGuaranteed = integer(action, "guaranteed", 1);
            // A milestone needs a success counter, milestoneEvery of at least 1 and an object with
            // one single-valued target, and milestoneEvery without a milestone is rejected, so
            // form drafts carry the two only together.
            if (action.has("milestone")) {
                if (successCounter == null || milestoneEvery < 1
                    || !action.get("milestone").isJsonObject()) {
                    return null;
                }
                JsonObject milestone = action.getAsJsonObject("milestone");
                if (!EDITABLE_DRAW_MILESTONE_KEYS.containsAll(milestone.keySet())) return null;
                DrawSearchTarget found = null;
                for (DrawSearchTarget candidate : DrawSearchTarget.values()) {
                    List<ResourceLocation> values = resourceList(milestone, candidate.field());
                    if (values.isEmpty()) continue;
                    if (found != null || values.size() != 1) return null;
                    found = candidate;
                    milestoneValue = values.get(0);
                }
                if (found == null || milestoneValue == null) return null;
                milestoneTarget = found;
                milestoneGuaranteed = integer(milestone, "guaranteed",
                    integer(action, "guaranteed", 1));
            } else if (milestoneEvery != 0) {
                return null;
            }
            // successIncrement or milestone without a success counter cannot be represented by the
            // form.
            if (successCounter == null
                && (action.has("successIncrement") || action.has("milestone"))) {
                return null;
            }
            // Effect, duration, target and damage fields are not read for this type and take the
            // fixed values shown.
            return new TriggerActionDraft(triggerAction,
                new ResourceLocation("minecraft", "speed"), 100, 0, "self",
                false, true, true, "add", 0.0D, 0.0D, 1000000000.0D,
                searchTarget, searchValue, pools.isEmpty() ? null : pools.get(0),
                integer(action, "guaranteed", 1), queueMode,
                successCounter, successIncrement, milestoneEvery,
                milestoneTarget, milestoneValue, milestoneGuaranteed);
        }
        // Entity attribute: the attribute must parse, the operation must be add or multiply with
        // blank rejected, and the target one of the extended targets; missing bounds default to
        // minus and plus 1e9 and the radius to 4.
        if (triggerAction == TriggerAction.MODIFY_ENTITY_ATTRIBUTE) {
            ResourceLocation attribute = ResourceLocation.m_135820_(string(action, "attribute"));
            String operation = string(action, "operation");
            String target = string(action, "target");
            if (attribute == null || (!operation.equals("add") && !operation.equals("multiply"))
                || !isExtendedTarget(target)) {
                return null;
            }
            return new TriggerActionDraft(triggerAction, attribute, 100, 0, target,
                false, true, true, operation, decimal(action, "amount", 0.0D),
                decimal(action, "minimum", -1000000000.0D),
                decimal(action, "maximum", 1000000000.0D), decimal(action, "radius", 4.0D));
        }
        // Damage or heal: only the target is checked; amount defaults to 2 and radius to 4.
        if (triggerAction == TriggerAction.DAMAGE_ENTITY
            || triggerAction == TriggerAction.HEAL_ENTITY) {
            String target = string(action, "target");
            if (!isExtendedTarget(target)) return null;
            return new TriggerActionDraft(triggerAction, new ResourceLocation("minecraft", "speed"),
                100, 0, target, false, true, true, "add",
                decimal(action, "amount", 2.0D), 0.0D, 1000000000.0D,
                decimal(action, "radius", 4.0D));
        }
        // Remaining types: MODIFY_DAMAGE requires add or multiply, CANCEL_DAMAGE needs nothing
        // more, and ADD_EFFECT and REMOVE_EFFECT need a parsable effect with a target of self or
        // event_entity only, narrower than the extended targets.
        ResourceLocation effect = new ResourceLocation("minecraft", "speed");
        String target = "self";
        String damageOperation = string(action, "operation");
        if (triggerAction == TriggerAction.MODIFY_DAMAGE) {
            if (!damageOperation.equals("add") && !damageOperation.equals("multiply")) return null;
        } else if (triggerAction != TriggerAction.CANCEL_DAMAGE) {
            effect = ResourceLocation.m_135820_(string(action, "effect"));
            target = string(action, "target");
            if (effect == null || !(target.equals("self") || target.equals("event_entity"))) return null;
        }
        // A blank operation is stored as add, and the minimum defaults to 0 here rather than the
        // -1e9 of the entity attribute branch.
        return new TriggerActionDraft(triggerAction, effect,
            integer(action, "durationTicks", 100), integer(action, "amplifier", 0), target,
            booleanValue(action, "ambient", false), booleanValue(action, "showParticles", true),
            booleanValue(action, "showIcon", true), damageOperation.isBlank() ? "add" : damageOperation,
            decimal(action, "amount", 0.0D), decimal(action, "minimum", 0.0D),
            decimal(action, "maximum", 1000000000.0D));
    }

    /**
     * Targets accepted by entity attribute, damage and heal actions.
     */
    private static boolean isExtendedTarget(String target) {
        return Set.of("self", "event_entity", "damage_source", "nearby").contains(target);
    }

    /**
     * Returns the live triggers array, replacing a missing or non-array value with a new empty one
     * attached to root.
     */
    private JsonArray triggerArray() {
        JsonElement current = root.get("triggers");
        if (current != null && current.isJsonArray()) return current.getAsJsonArray();
        JsonArray created = new JsonArray();
        root.add("triggers", created);
        return created;
    }

    /**
     * Copies only the triggers field from another draft as a deep copy; a source without triggers
     * removes them here.
     */
    public void replaceTriggersFrom(TalentDraft source) {
        JsonElement triggers = source.root.get("triggers");
        if (triggers == null) root.remove("triggers");
        else root.add("triggers", triggers.deepCopy());
    }

    /**
     * Strips only the talent_editor: prefix, so talent_editor:kill becomes kill while
     * minecraft:kill is returned unchanged.
     */
    private static String normalizeLocalId(String raw) {
        String prefix = "talent_editor:";
        return raw.startsWith(prefix) ? raw.substring(prefix.length()) : raw;
    }

    /**
     * Updates amount and operation in place; throws for a bad index or another effect kind.
     */
    public void updateAttribute(int rawIndex, double amount, String operation) {
        JsonObject effect = effect(rawIndex);
        if (!isAttributeEffect(effect)) {
            throw new IllegalArgumentException("Effect is not an attribute modifier");
        }
        effect.addProperty("amount", amount);
        effect.addProperty("operation", operation);
    }

    /**
     * Updates only the amplifier of a maintained effect; throws for a bad index or another effect
     * kind.
     */
    public void updateMaintainedEffectAmplifier(int rawIndex, int amplifier) {
        JsonObject effect = effect(rawIndex);
        if (!isMaintainedEffect(effect)) {
            throw new IllegalArgumentException("Effect is not maintained");
        }
        effect.addProperty("amplifier", amplifier);
    }

    /**
     * Updates the bonus amount in place; throws for a bad index or another effect kind.
     */
    public void updateDrawRefreshBonus(int rawIndex, int amount) {
        JsonObject effect = effect(rawIndex);
        if (!isDrawRefreshBonus(effect)) {
            throw new IllegalArgumentException("Effect is not a refresh bonus");
        }
        effect.addProperty("amount", amount);
    }

    /**
     * Removes by index, shifting later effect indices down by one; throws unless the entry is an
     * attribute modifier.
     */
    public void removeAttribute(int rawIndex) {
        JsonObject effect = effect(rawIndex);
        if (!isAttributeEffect(effect)) {
            throw new IllegalArgumentException("Effect is not an attribute modifier");
        }
        effects.remove(rawIndex);
    }

    /**
     * Removes any of the six form-editable kinds and refuses advanced or unknown entries; later
     * indices shift down by one.
     */
    public void removeEditableActiveEffect(int rawIndex) {
        JsonObject effect = effect(rawIndex);
        if (!isAttributeEffect(effect) && !isEffectImmunity(effect)
            && !isMaintainedEffect(effect) && !isDrawRefreshBonus(effect)
            && !isDynamicAttribute(effect) && !isCreativeFlight(effect)) {
            throw new IllegalArgumentException("Effect is not editable");
        }
        effects.remove(rawIndex);
    }

    /**
     * Produces the saved JSON and also changes this draft: the name literal is updated first, then
     * root's activeEffects is replaced by deep copies of the effects list, after which snapshot
     * and copy include the effect edits.
     */
    public String toJson(String displayName) {
        prepareNameLiteral(displayName);
        JsonArray serializedEffects = new JsonArray();
        effects.forEach(effect -> serializedEffects.add(effect.deepCopy()));
        root.add("activeEffects", serializedEffects);
        return GSON.toJson(root);
    }

    private List<String> descriptionLines() {
        JsonObject text = object(root, "text");
        if (text == null) return List.of();
        JsonElement raw = text.get("description");
        if (raw == null) return List.of();
        ArrayList<String> result = new ArrayList<>();
        if (raw.isJsonArray()) {
            for (JsonElement element : raw.getAsJsonArray()) {
                result.add(localizedFallback(element));
            }
        } else {
            result.add(localizedFallback(raw));
        }
        return List.copyOf(result);
    }

    private static String descriptionEditorText(List<String> descriptions) {
        return descriptions.stream()
            .map(value -> value.replace("\\", "\\\\").replace("\n", "\\n"))
            .reduce((left, right) -> left + "\\n" + right)
            .orElse("");
    }

    private static String localizedFallback(JsonElement element) {
        return LocalizedTextDraft.parse(element).fallbackText();
    }

    /**
     * Bounds check shared by the effect update and remove methods; throws IllegalArgumentException
     * naming the index.
     */
    private JsonObject effect(int rawIndex) {
        if (rawIndex < 0 || rawIndex >= effects.size()) {
            throw new IllegalArgumentException("Invalid effect index " + rawIndex);
        }
        return effects.get(rawIndex);
    }

    /**
     * Accepts the type with or without the talent_editor: prefix and checks no other keys.
     */
    private static boolean isAttributeEffect(JsonObject effect) {
        String type = type(effect);
        return type.equals("attribute_modifier") || type.equals(ATTRIBUTE_TYPE);
    }

    private static boolean isEffectImmunity(JsonObject effect) {
        String type = type(effect);
        return type.equals("effect_immunity") || type.equals(EFFECT_IMMUNITY_TYPE);
    }

    /**
     * An add_effect counts as maintained only when it targets self and has no keys outside the add
     * effect whitelist; one aimed at event_entity becomes a generic row.
     */
    private static boolean isMaintainedEffect(JsonObject effect) {
        String value = type(effect);
        return (value.equals("add_effect") || value.equals(ADD_EFFECT_TYPE))
            && string(effect, "target").equals("self")
            && EDITABLE_ADD_EFFECT_KEYS.containsAll(effect.keySet());
    }

    /**
     * The allowed keys include pools, so a bonus limited to pools is still editable.
     */
    private static boolean isDrawRefreshBonus(JsonObject effect) {
        String value = type(effect);
        return (value.equals("draw_refresh_bonus") || value.equals(DRAW_REFRESH_BONUS_TYPE))
            && Set.of("type", "amount", "pools").containsAll(effect.keySet());
    }

    /**
     * Also requires a known source and a counter exactly when the source is counter: source
     * counter without a counter key fails, and so does health_percent with one.
     */
    private static boolean isDynamicAttribute(JsonObject effect) {
        String value = type(effect);
        String source = string(effect, "source");
        boolean sourceValid = Set.of("counter", "health_percent", "hunger_percent")
            .contains(source);
        boolean counterValid = source.equals("counter") == !string(effect, "counter").isBlank();
        return (value.equals("dynamic_attribute_modifier")
            || value.equals(DYNAMIC_ATTRIBUTE_TYPE))
            && EDITABLE_DYNAMIC_ATTRIBUTE_KEYS.containsAll(effect.keySet())
            && sourceValid && counterValid;
    }

    /**
     * Only type, enabledWhen and disabledWhen may be present.
     */
    private static boolean isCreativeFlight(JsonObject effect) {
        String value = type(effect);
        return (value.equals("creative_flight") || value.equals(CREATIVE_FLIGHT_TYPE))
            && Set.of("type", "enabledWhen", "disabledWhen").containsAll(effect.keySet());
    }

    /**
     * Picks the first dynamic_N, counting N from 1, that no effect uses: dynamic_2 when only
     * dynamic_1 and dynamic_3 are taken. Throws after 10,000 candidates.
     */
    private String nextModifierKey() {
        Set<String> used = new HashSet<>();
        effects.forEach(effect -> {
            String key = string(effect, "modifierKey");
            if (!key.isBlank()) used.add(key);
        });
        for (int index = 1; index <= 10_000; index++) {
            String candidate = "dynamic_" + index;
            if (!used.contains(candidate)) return candidate;
        }
        throw new IllegalStateException("Too many dynamic attribute keys");
    }

    private static String type(JsonObject effect) {
        return string(effect, "type");
    }

    /**
     * A blank operation reads as addition, the value addAttribute writes.
     */
    private static String operation(JsonObject effect) {
        String value = string(effect, "operation");
        return value.isBlank() ? "addition" : value;
    }

    /**
     * Null for a missing key and for any non-object value.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Missing keys, JSON null, arrays and objects all read as an empty string, so callers test
     * isBlank rather than null.
     */
    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * A missing key returns the fallback, and so does a value Gson cannot read as a double, such
     * as an object, instead of throwing.
     */
    private static double decimal(JsonObject object, String key, double fallback) {
        JsonElement element = object.get(key);
        try {
            return element == null ? fallback : element.getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule as decimal, reading an int.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        try {
            return element == null ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule, reading a long; a key holding JSON null also ends at the fallback
     * through the caught exception.
     */
    private static long longInteger(JsonObject object, String key, long fallback) {
        try {
            return object.has(key) ? object.get(key).getAsLong() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule, reading a boolean.
     */
    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        try {
            return element == null ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Its keys must equal the type's allowed set exactly, so a missing or extra key fails. The
     * target must parse, counters need a digit-only value and items and categories a digit-only
     * count, and attribute comparisons need a known operator and a finite value within minus and
     * plus 1e9.
     */
    private static RequirementRow parseRequirement(JsonObject object) {
        RequirementType type = RequirementType.fromType(string(object, "type"));
        if (type == null || !object.keySet().equals(type.allowedKeys())) return null;
        ResourceLocation target = ResourceLocation.m_135820_(string(object, type.targetKey()));
        if (target == null) return null;
        // Exhaustive switch; -1 marks a failed read and is rejected right after.
        long amount = switch (type) {
            case TALENT -> 1L;
            case COUNTER, COUNTER_CATEGORY -> longValue(object, "value", -1L);
            case ITEM, CATEGORY -> longValue(object, "count", -1L);
            case ATTRIBUTE -> 1L;
        };
        if (amount < 0L) return null;
        if (type != RequirementType.ATTRIBUTE) {
            return new RequirementRow(type, target, amount);
        }
        String operator = string(object, "operator");
        if (!Set.of("lt", "lte", "eq", "neq", "gte", "gt").contains(operator)) return null;
        try {
            double value = object.get("value").getAsDouble();
            if (!Double.isFinite(value) || value < -1_000_000_000.0D || value > 1_000_000_000.0D) {
                return null;
            }
            return new RequirementRow(type, target, amount, operator, value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Accepts only values whose text is all digits: 12 reads as 12, while -3, 1.5 or 1e3 return
     * the fallback. Digit strings too long for a long fail in getAsLong and return the fallback
     * too.
     */
    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement element = object.get(key);
        try {
            if (element == null || !element.isJsonPrimitive()
                || !element.getAsString().matches("[0-9]+")) {
                return fallback;
            }
            return element.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Entries whose key is not a valid id, or whose value is zero, negative or not a long, are
     * dropped. The result keeps the file's order.
     */
    private static Map<ResourceLocation, Long> resourceLongMap(JsonObject parent, String key) {
        JsonObject source = object(parent, key);
        if (source == null) return Map.of();
        LinkedHashMap<ResourceLocation, Long> result = new LinkedHashMap<>();
        source.entrySet().forEach(entry -> {
            ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());
            try {
                long value = entry.getValue().getAsLong();
                if (id != null && value > 0L) result.put(id, value);
            } catch (RuntimeException ignored) {
            }
        });
        return Collections.unmodifiableMap(result);
    }

    /**
     * Narrows resourceLongMap results to int, dropping any value above Integer.MAX_VALUE such as
     * 3000000000.
     */
    private static Map<ResourceLocation, Integer> resourceIntMap(JsonObject parent, String key) {
        LinkedHashMap<ResourceLocation, Integer> result = new LinkedHashMap<>();
        resourceLongMap(parent, key).forEach((id, value) -> {
            if (value <= Integer.MAX_VALUE) result.put(id, value.intValue());
        });
        return Collections.unmodifiableMap(result);
    }

    /**
     * All or nothing: a missing key, a non-array, or any entry that is not a primitive or fails
     * the lookup gives an empty list.
     */
    private static List<ResourceLocation> resourceList(JsonObject parent, String key) {
        JsonElement raw = parent.get(key);
        if (raw == null) return List.of();
        if (!raw.isJsonArray()) return List.of();
        ArrayList<ResourceLocation> result = new ArrayList<>();
        for (JsonElement element : raw.getAsJsonArray()) {
            if (!element.isJsonPrimitive()) return List.of();
            ResourceLocation value = ResourceLocation.m_135820_(element.getAsString());
            if (value == null) return List.of();
            result.add(value);
        }
        return List.copyOf(result);
    }

    /**
     * Group modes for acquireCondition; serializedName is written as the group's type.
     */
    public enum RequirementMode {
        ALL("all"),
        ANY("any");

        private final String serializedName;

        RequirementMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Accepts the name with or without the talent_editor: prefix; any other value returns
         * null.
         */
        private static RequirementMode fromType(String raw) {
            String normalized = raw.startsWith("talent_editor:")
                ? raw.substring("talent_editor".length() + 1) : raw;
            for (RequirementMode value : values()) {
                if (value.serializedName.equals(normalized)) return value;
            }
            return null;
        }
    }

    /**
     * Requirement kinds, each with its serialized type, the key holding its target id, and the
     * exact key set parseRequirement demands.
     */
    public enum RequirementType {
        TALENT("has_talent", "talent", Set.of("type", "talent")),
        COUNTER("counter_at_least", "counter", Set.of("type", "counter", "value")),
        COUNTER_CATEGORY("counter_category_total_at_least", "category",
            Set.of("type", "category", "value")),
        CATEGORY("category_count_at_least", "category", Set.of("type", "category", "count")),
        ITEM("has_item", "item", Set.of("type", "item", "count")),
        ATTRIBUTE("attribute_compare", "attribute",
            Set.of("type", "attribute", "operator", "value"));

        private final String serializedName;
        private final String targetKey;
        private final Set<String> allowedKeys;

        RequirementType(String serializedName, String targetKey, Set<String> allowedKeys) {
            this.serializedName = serializedName;
            this.targetKey = targetKey;
            this.allowedKeys = allowedKeys;
        }

        public String serializedName() {
            return serializedName;
        }

        public String targetKey() {
            return targetKey;
        }

        private Set<String> allowedKeys() {
            return allowedKeys;
        }

        private static RequirementType fromType(String raw) {
            String normalized = raw.startsWith("talent_editor:")
                ? raw.substring("talent_editor".length() + 1) : raw;
            for (RequirementType value : values()) {
                if (value.serializedName.equals(normalized)) return value;
            }
            return null;
        }
    }

    /**
     * amount holds the counter value or the item or category count, while operator and
     * attributeValue matter only for ATTRIBUTE.
     */
    public record RequirementRow(
        RequirementType type, ResourceLocation target, long amount, String operator,
        double attributeValue
    ) {
        /**
         * Non-attribute form: operator gte and attributeValue equal to amount, which
         * updateRequirements ignores for these types.
         */
        public RequirementRow(RequirementType type, ResourceLocation target, long amount) {
            this(type, target, amount, "gte", amount);
        }
    }

    /**
     * editable false tells the form the condition cannot be shown; rows is copied.
     */
    public record RequirementsDraft(
        boolean editable, RequirementMode mode, List<RequirementRow> rows
    ) {
        public RequirementsDraft {
            rows = List.copyOf(rows);
        }
    }

    public record SynthesisDraft(
        boolean enabled,
        List<ResourceLocation> consumeTalents,
        Map<ResourceLocation, Long> consumeCounters,
        Map<ResourceLocation, Integer> consumeItems
    ) {
        /**
         * Copies the inputs into unmodifiable collections that keep map order.
         */
        public SynthesisDraft {
            consumeTalents = List.copyOf(consumeTalents);
            consumeCounters = Collections.unmodifiableMap(new LinkedHashMap<>(consumeCounters));
            consumeItems = Collections.unmodifiableMap(new LinkedHashMap<>(consumeItems));
        }
    }

    /**
     * Each phase names the root action list its presentation cues live in.
     */
    public enum PresentationPhase {
        ACQUIRE("onAcquire"),
        SYNTHESIZE("onSynthesize");

        private final String field;

        PresentationPhase(String field) {
            this.field = field;
        }

        public String field() {
            return field;
        }
    }

    /**
     * Form view of one phase's single sound and single message; editable false means the list has
     * a shape the form cannot show, and updatePresentation refuses such a draft.
     */
    public record PresentationDraft(
        boolean editable, boolean soundEnabled, ResourceLocation sound, String soundSource,
        double volume, double pitch, boolean messageEnabled, String mode,
        LocalizedTextDraft text, boolean subtitleEnabled, LocalizedTextDraft subtitle,
        int fadeInTicks, int stayTicks, int fadeOutTicks
    ) {
        /**
         * Level-up sound from the players source at volume and pitch 1, chat mode, and title
         * timings of 10, 70 and 20 ticks, with sound and message both off.
         */
        static PresentationDraft defaults() {
            return new PresentationDraft(true, false,
                new ResourceLocation("minecraft", "entity.player.levelup"), "players",
                1.0D, 1.0D, false, "chat", LocalizedTextDraft.literal(""),
                false, LocalizedTextDraft.literal(""), 10, 70, 20);
        }

        /**
         * The defaults with editable cleared.
         */
        static PresentationDraft unsupported() {
            PresentationDraft defaults = defaults();
            return new PresentationDraft(false, defaults.soundEnabled(), defaults.sound(),
                defaults.soundSource(), defaults.volume(), defaults.pitch(),
                defaults.messageEnabled(), defaults.mode(), defaults.text(),
                defaults.subtitleEnabled(), defaults.subtitle(), defaults.fadeInTicks(),
                defaults.stayTicks(), defaults.fadeOutTicks());
        }
    }

    /**
     * Action types the trigger form handles; serializedName is the full prefixed id.
     */
    public enum TriggerAction {
        ADD_EFFECT(ADD_EFFECT_TYPE),
        REMOVE_EFFECT(REMOVE_EFFECT_TYPE),
        MODIFY_DAMAGE(MODIFY_DAMAGE_TYPE),
        CANCEL_DAMAGE(CANCEL_DAMAGE_TYPE),
        MODIFY_ENTITY_ATTRIBUTE(MODIFY_ENTITY_ATTRIBUTE_TYPE),
        DAMAGE_ENTITY(DAMAGE_ENTITY_TYPE),
        HEAL_ENTITY(HEAL_ENTITY_TYPE),
        QUEUE_DRAW_CONSTRAINT(QUEUE_DRAW_CONSTRAINT_TYPE);

        private final String serializedName;

        TriggerAction(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Compares with the unprefixed id, so the caller passes a normalized type; unknown types
         * return null.
         */
        static TriggerAction fromSerialized(String value) {
            for (TriggerAction action : values()) {
                if (normalizeLocalId(action.serializedName).equals(value)) return action;
            }
            return null;
        }
    }

    /**
     * Fields a draw constraint can search by; field is the JSON key holding the ids.
     */
    public enum DrawSearchTarget {
        TALENT("talents"),
        CATEGORY("categories"),
        RARITY("rarities"),
        TAG("tags");

        private final String field;

        DrawSearchTarget(String field) {
            this.field = field;
        }

        public String field() {
            return field;
        }
    }

    /**
     * Trigger condition filters; field names the key holding the filter value, and an empty field
     * means the filter takes none.
     */
    public enum TriggerFilter {
        NONE("", ""),
        ENTITY_TYPE("event_entity_type", "entityType"),
        ENTITY_TAG("event_entity_tag", "tag"),
        ENTITY_EFFECT("event_entity_effect", "effect"),
        DAMAGE_TAG("damage_type_tag", "tag"),
        EVENT_TALENT("event_talent", "talent"),
        EVENT_TALENT_CATEGORY("event_talent_category", "category"),
        EVENT_TALENT_RARITY("event_talent_rarity", "rarity"),
        ITEM("event_item", "item"),
        ITEM_TAG("event_item_tag", "tag"),
        ITEM_EDIBLE("event_item_edible", ""),
        BLOCK("event_block", "block"),
        BLOCK_TAG("event_block_tag", "tag"),
        CURIOS_EQUIPPED("curios_equipped", "item");

        private final String serializedName;
        private final String field;

        TriggerFilter(String serializedName, String field) {
            this.serializedName = serializedName;
            this.field = field;
        }

        public String serializedName() {
            return serializedName;
        }

        public String field() {
            return field;
        }

        public boolean requiresValue() {
            return !field.isBlank();
        }

        /**
         * Matches serialized names exactly, and these are unprefixed, so callers normalize first.
         */
        static TriggerFilter fromSerialized(String value) {
            for (TriggerFilter filter : values()) {
                if (filter.serializedName.equals(value)) return filter;
            }
            return null;
        }
    }

    /**
     * One trigger action in form shape. Fields a type does not use still hold values; effect
     * carries the attribute id for entity attribute actions, and the damage fields carry
     * operation, amount and bounds for damage and entity attribute actions.
     */
    public record TriggerActionDraft(
        TriggerAction action, ResourceLocation effect, int durationTicks,
        int amplifier, String target, boolean ambient, boolean showParticles,
        boolean showIcon, String damageOperation, double damageAmount, double damageMinimum,
        double damageMaximum, DrawSearchTarget searchTarget, ResourceLocation searchValue,
        ResourceLocation searchPool, int searchGuaranteed, String searchQueueMode,
        ResourceLocation searchSuccessCounter, long searchSuccessIncrement,
        int searchMilestoneEvery, DrawSearchTarget searchMilestoneTarget,
        ResourceLocation searchMilestoneValue, int searchMilestoneGuaranteed,
        double entityRadius
    ) {
        /**
         * A null queue mode becomes append and a null milestone target TAG.
         */
        public TriggerActionDraft {
            searchQueueMode = searchQueueMode == null ? "append" : searchQueueMode;
            searchMilestoneTarget = searchMilestoneTarget == null
                ? DrawSearchTarget.TAG : searchMilestoneTarget;
        }

        /**
         * Overload without a radius, which is set to 4.
         */
        public TriggerActionDraft(
            TriggerAction action, ResourceLocation effect, int durationTicks,
            int amplifier, String target, boolean ambient, boolean showParticles,
            boolean showIcon, String damageOperation, double damageAmount, double damageMinimum,
            double damageMaximum, DrawSearchTarget searchTarget, ResourceLocation searchValue,
            ResourceLocation searchPool, int searchGuaranteed, String searchQueueMode,
            ResourceLocation searchSuccessCounter, long searchSuccessIncrement,
            int searchMilestoneEvery, DrawSearchTarget searchMilestoneTarget,
            ResourceLocation searchMilestoneValue, int searchMilestoneGuaranteed
        ) {
            this(action, effect, durationTicks, amplifier, target, ambient, showParticles,
                showIcon, damageOperation, damageAmount, damageMinimum, damageMaximum,
                searchTarget, searchValue, searchPool, searchGuaranteed, searchQueueMode,
                searchSuccessCounter, searchSuccessIncrement, searchMilestoneEvery,
                searchMilestoneTarget, searchMilestoneValue, searchMilestoneGuaranteed, 4.0D);
        }

        /**
         * Non-queue overload: the search fields take TALENT with a custom:target_talent value, no
         * pool, guaranteed 1, append, no counter or milestone, and radius 4.
         */
        public TriggerActionDraft(
            TriggerAction action, ResourceLocation effect, int durationTicks,
            int amplifier, String target, boolean ambient, boolean showParticles,
            boolean showIcon, String damageOperation, double damageAmount, double damageMinimum,
            double damageMaximum
        ) {
            this(action, effect, durationTicks, amplifier, target, ambient, showParticles,
                showIcon, damageOperation, damageAmount, damageMinimum, damageMaximum,
                DrawSearchTarget.TALENT, new ResourceLocation("custom", "target_talent"),
                null, 1, "append", null, 0L, 0,
                DrawSearchTarget.TAG, null, 1, 4.0D);
        }

        /**
         * Same as the overload above, but with the radius given.
         */
        public TriggerActionDraft(
            TriggerAction action, ResourceLocation effect, int durationTicks,
            int amplifier, String target, boolean ambient, boolean showParticles,
            boolean showIcon, String damageOperation, double damageAmount, double damageMinimum,
            double damageMaximum, double entityRadius
        ) {
            this(action, effect, durationTicks, amplifier, target, ambient, showParticles,
                showIcon, damageOperation, damageAmount, damageMinimum, damageMaximum,
                DrawSearchTarget.TALENT, new ResourceLocation("custom", "target_talent"),
                null, 1, "append", null, 0L, 0,
                DrawSearchTarget.TAG, null, 1, entityRadius);
        }

        /**
         * Default action for a new trigger: speed on the event entity for 100 ticks at amplifier
         * 0, not ambient, with particles and icon shown.
         */
        public static TriggerActionDraft defaults() {
            return new TriggerActionDraft(TriggerAction.ADD_EFFECT,
                new ResourceLocation("minecraft", "speed"), 100, 0, "event_entity",
                false, true, true, "add", 0.0D, 0.0D, 1000000000.0D);
        }
    }

    public record TriggerDraft(
        String id,
        String event,
        int priority,
        double chance,
        int cooldownTicks,
        int activationLimit,
        ResourceLocation chanceAttribute,
        ResourceLocation chanceCounter,
        ResourceLocation chanceCategory,
        double chancePerPoint,
        double distanceInterval,
        TriggerFilter filter,
        ResourceLocation filterValue,
        List<TriggerActionDraft> actions,
        String actionFailurePolicy,
        List<TriggerActionDraft> failureActions
    ) {
        /**
         * Actions must be non-empty, which the single-action accessors below depend on. A null
         * policy becomes continue and any value other than continue or stop throws; both action
         * lists are copied.
         */
        public TriggerDraft {
            actions = List.copyOf(actions);
            if (actions.isEmpty()) {
                throw new IllegalArgumentException("A trigger requires at least one action");
            }
            actionFailurePolicy = actionFailurePolicy == null ? "continue" : actionFailurePolicy;
            if (!Set.of("continue", "stop").contains(actionFailurePolicy)) {
                throw new IllegalArgumentException("Invalid action failure policy");
            }
            failureActions = List.copyOf(failureActions);
        }

        /**
         * Overload without policy or failure actions: continue and an empty failure list.
         */
        public TriggerDraft(
            String id,
            String event,
            int priority,
            double chance,
            int cooldownTicks,
            int activationLimit,
            ResourceLocation chanceAttribute,
            ResourceLocation chanceCounter,
            ResourceLocation chanceCategory,
            double chancePerPoint,
            double distanceInterval,
            TriggerFilter filter,
            ResourceLocation filterValue,
            List<TriggerActionDraft> actions
        ) {
            this(id, event, priority, chance, cooldownTicks, activationLimit,
                chanceAttribute, chanceCounter, chanceCategory, chancePerPoint, distanceInterval,
                filter, filterValue, actions, "continue", List.of());
        }
        /**
         * Overload with only an attribute chance source: no counter or category source and a
         * distanceInterval of 1.0.
         */
        public TriggerDraft(
            String id,
            String event,
            int priority,
            double chance,
            int cooldownTicks,
            int activationLimit,
            ResourceLocation chanceAttribute,
            double chancePerPoint,
            TriggerFilter filter,
            ResourceLocation filterValue,
            List<TriggerActionDraft> actions
        ) {
            this(id, event, priority, chance, cooldownTicks, activationLimit,
                chanceAttribute, null, null, chancePerPoint, 1.0D, filter, filterValue, actions,
                "continue", List.of());
        }

        /**
         * Single-action overload used by addEffectTrigger: activation limit 0, no chance source,
         * chancePerPoint 0 and distanceInterval 1.0.
         */
        public TriggerDraft(
            String id,
            String event,
            int priority,
            double chance,
            int cooldownTicks,
            TriggerAction action,
            ResourceLocation effect,
            int durationTicks,
            int amplifier,
            String target,
            boolean ambient,
            boolean showParticles,
            boolean showIcon,
            TriggerFilter filter,
            ResourceLocation filterValue,
            String damageOperation,
            double damageAmount,
            double damageMinimum,
            double damageMaximum
        ) {
            this(id, event, priority, chance, cooldownTicks, 0, null, null, null, 0.0D, 1.0D,
                filter, filterValue, List.of(new TriggerActionDraft(
                action, effect, durationTicks, amplifier, target, ambient, showParticles, showIcon,
                damageOperation, damageAmount, damageMinimum, damageMaximum)), "continue", List.of());
        }

        /**
         * The accessors below read the first action only; later actions are reached through
         * actions().
         */
        private TriggerActionDraft firstAction() {
            return actions.get(0);
        }

        public TriggerAction action() {
            return firstAction().action();
        }

        public ResourceLocation effect() {
            return firstAction().effect();
        }

        public int durationTicks() {
            return firstAction().durationTicks();
        }

        public int amplifier() {
            return firstAction().amplifier();
        }

        public String target() {
            return firstAction().target();
        }

        public boolean ambient() {
            return firstAction().ambient();
        }

        public boolean showParticles() {
            return firstAction().showParticles();
        }

        public boolean showIcon() {
            return firstAction().showIcon();
        }

        public String damageOperation() {
            return firstAction().damageOperation();
        }

        public double damageAmount() {
            return firstAction().damageAmount();
        }

        public double damageMinimum() {
            return firstAction().damageMinimum();
        }

        public double damageMaximum() {
            return firstAction().damageMaximum();
        }
    }

    /**
     * draft is null when editable is false.
     */
    public record TriggerRow(int rawIndex, boolean editable, TriggerDraft draft, String id, String event) {
        /**
         * Blank ids and events are shown as ?.
         */
        static TriggerRow unsupported(int index, String id, String event) {
            return new TriggerRow(index, false, null, id.isBlank() ? "?" : id, event.isBlank() ? "?" : event);
        }
    }

    /**
     * Row for the advanced trigger list; the counts cover primary and failure actions.
     */
    public record AdvancedTriggerRow(
        int rawIndex,
        String id,
        String event,
        boolean editable,
        boolean expressionCondition,
        int actionCount,
        int failureActionCount
    ) {
    }

    /**
     * expression is true for an expression_compare condition, hadCondition for any condition
     * object.
     */
    public record ExpressionConditionDraft(
        boolean expression,
        boolean hadCondition,
        String left,
        String operator,
        String right
    ) {
    }

    /**
     * Where an action list lives: a root field, or for trigger-scoped values the actions or
     * failureActions of a trigger chosen by index, with an empty rootField.
     */
    public enum AdvancedActionLocation {
        ACTIVE_EFFECTS("activeEffects", false),
        ON_ACQUIRE("onAcquire", false),
        ON_SYNTHESIZE("onSynthesize", false),
        ON_REMOVE("onRemove", false),
        TRIGGER_ACTIONS("", true),
        TRIGGER_FAILURE_ACTIONS("", true);

        private final String rootField;
        private final boolean triggerScoped;

        AdvancedActionLocation(String rootField, boolean triggerScoped) {
            this.rootField = rootField;
            this.triggerScoped = triggerScoped;
        }

        public String rootField() {
            return rootField;
        }

        public boolean triggerScoped() {
            return triggerScoped;
        }
    }

    /**
     * rawIndex is the position in effects for ACTIVE_EFFECTS and in the JSON array otherwise.
     */
    public record AdvancedActionRow(int rawIndex, String type, boolean editable) {
    }

    /**
     * All zeros and false mean no lifecycle section.
     */
    public record LifecycleDraft(
        int durationTicks,
        int removeAfterDraws,
        boolean retainEffects,
        boolean retainCategoryContribution,
        boolean retainTriggers
    ) {
    }

    public record DynamicAttributeDraft(
        ResourceLocation attribute,
        String source,
        Optional<ResourceLocation> counter,
        double base,
        double scale,
        double minimum,
        double maximum,
        String operation,
        String modifierKey,
        boolean showInDescription
    ) {
        /**
         * A null counter becomes empty.
         */
        public DynamicAttributeDraft {
            counter = counter == null ? Optional.empty() : counter;
        }
    }

    public enum EditorSection {
        TEXT,
        METADATA,
        PRESENTATION,
        OFFER,
        REQUIREMENTS,
        SYNTHESIS,
        LIFECYCLE,
        BASIC_EFFECTS,
        SPECIAL_EFFECTS,
        ACTIVE_INTERFACES,
        TRIGGERS,
        ON_ACQUIRE_ACTIONS,
        ON_SYNTHESIZE_ACTIONS,
        ON_REMOVE_ACTIONS,
        RAW_JSON
    }

    /**
     * configured marks non-default content, count the entries shown, and advancedOnly content the
     * form cannot edit.
     */
    public record EditorSectionState(boolean configured, int count, boolean advancedOnly) {
    }

    /**
     * The map is copied; section returns an unconfigured zero state for a section missing from it.
     */
    public record EditorOverview(Map<EditorSection, EditorSectionState> sections) {
        public EditorOverview {
            sections = Map.copyOf(sections);
        }

        public EditorSectionState section(EditorSection section) {
            return sections.getOrDefault(section, new EditorSectionState(false, 0, false));
        }
    }

    /**
     * rawIndex is the effects index or, at -2 or below, a trigger key. At most one editable flag
     * is set; amount and operation depend on that flag, and dynamicSource holds the dynamic source
     * or, for trigger rows, the event.
     */
    public record EffectRow(
        int rawIndex,
        boolean editableAttribute,
        boolean editableImmunity,
        boolean editableMaintainedEffect,
        boolean editableDrawRefreshBonus,
        boolean editableDynamicAttribute,
        boolean editableCreativeFlight,
        String idOrType,
        double amount,
        String operation,
        String dynamicSource
    ) {}

    public record TextStylesDraft(
        LocalizedTextDraft name,
        List<LocalizedTextDraft> descriptions
    ) {
        public TextStylesDraft {
            descriptions = List.copyOf(descriptions);
        }
    }

    /**
     * The pools list is copied.
     */
    public record OfferDraft(boolean enabled, double weight, List<ResourceLocation> pools) {
        public OfferDraft {
            pools = List.copyOf(pools);
        }
    }

    public record MetadataDraft(
        boolean enabled,
        ResourceLocation rarity,
        boolean showGeneratedEffects,
        List<ResourceLocation> categories,
        Optional<ResourceLocation> icon,
        int capacityCost
    ) {
        /**
         * Categories are copied and a null icon becomes empty.
         */
        public MetadataDraft {
            categories = List.copyOf(categories);
            icon = icon == null ? Optional.empty() : icon;
        }
    }
}
