package com.belmeza.talenteditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Editable configured item definition that preserves fields the editor does not expose. Keys,
 * defaults and bounds follow TalentCompiler.compileConfiguredItem.
 */
public final class ConfiguredItemDraft {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String TYPE_PREFIX = "talent_editor:";
    private static final Set<String> USE_KEYS = Set.of("enabled", "cooldownTicks", "consumeCount", "actions");
    private static final Set<String> ADD_EFFECT_KEYS = Set.of(
            "type", "effect", "durationTicks", "amplifier", "target", "ambient", "showParticles", "showIcon");
    private static final Set<String> REMOVE_EFFECT_KEYS = Set.of("type", "effect", "target");
    private static final Set<String> SOUND_KEYS = Set.of("type", "sound", "source", "volume", "pitch");
    private static final Set<String> MESSAGE_KEYS = Set.of(
            "type", "mode", "text", "subtitle", "fadeInTicks", "stayTicks", "fadeOutTicks");
    private final JsonObject root;

    /**
     * Compact form of the current root. The replace methods and toJson write into root, so the
     * snapshot follows every applied edit.
     */
    String snapshot() { return root.toString(); }

    /**
     * Deep copy, so later edits never reach the caller's JsonObject.
     */
    private ConfiguredItemDraft(JsonObject root) { this.root = root.deepCopy(); }

    /** Creates a complete configured item definition filled with the compiler's defaults. */
    public static ConfiguredItemDraft create() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 2);
        root.addProperty("enabled", true);
        root.addProperty("name", "");
        root.add("description", new JsonArray());
        root.addProperty("customModelData", 0);
        root.addProperty("glint", false);
        root.addProperty("curiosEquippable", true);
        root.addProperty("mainhandOnly", false);
        // Without a "use" key the item has no right-click use, the same as a disabled one.
        for (String field : List.of("curiosSlots", "requiredMods", "attributeModifiers", "triggers", "loot")) {
            root.add(field, new JsonArray());
        }
        return new ConfiguredItemDraft(root);
    }

    public static ConfiguredItemDraft parse(String json) {
        JsonElement parsed = JsonParser.parseString(json);
        // Arrays and primitives are rejected here. Malformed text already throws from JsonParser.
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("Configured item root must be an object");
        return new ConfiguredItemDraft(parsed.getAsJsonObject());
    }

    /** Returns literal text when present, otherwise the translation key. */
    public String name() { return LocalizedTextDraft.parse(root.get("name")).fallbackText(); }
    public boolean enabled() { return bool(root, "enabled", true); }
    public boolean glint() { return bool(root, "glint", false); }
    public boolean curiosEquippable() { return bool(root, "curiosEquippable", true); }
    public boolean mainhandOnly() { return bool(root, "mainhandOnly", false); }
    public List<String> curiosSlots() { return strings(root, "curiosSlots"); }
    public int customModelData() { return integer(root, "customModelData", 0); }

    /** The required mods joined with ", ", the form the edit screen splits on commas again. */
    public String requiredMods() { return String.join(", ", strings(root, "requiredMods")); }

    /**
     * One-line editor form of the description, read back by TalentDraft.parseDescriptionEditorText:
     * backslashes are doubled, then each line break becomes the two characters \n.
     */
    public String descriptionEditorText() {
        return descriptionLines().stream()
                .map(value -> value.replace("\\", "\\\\").replace("\n", "\\n"))
                .reduce((left, right) -> left + "\\n" + right)
                .orElse("");
    }

    /** Deep copies of the trigger objects. Non-object entries are skipped. */
    public List<JsonObject> triggers() {
        ArrayList<JsonObject> result = new ArrayList<>();
        for (JsonElement element : array(root, "triggers")) {
            if (element.isJsonObject()) result.add(element.getAsJsonObject().deepCopy());
        }
        return List.copyOf(result);
    }

    public void replaceTriggers(List<JsonObject> triggers) {
        JsonArray array = new JsonArray();
        triggers.forEach(trigger -> array.add(trigger.deepCopy()));
        root.add("triggers", array);
    }

    /**
     * Non-object entries are skipped. A modifier without modifierKey gets the compiler's default
     * "modifier_" plus its array index, which replaceAttributeModifiers then writes explicitly.
     */
    public List<AttributeModifierDraft> attributeModifiers() {
        ArrayList<AttributeModifierDraft> result = new ArrayList<>();
        JsonArray array = array(root, "attributeModifiers");
        for (int index = 0; index < array.size(); index++) {
            if (array.get(index).isJsonObject()) result.add(AttributeModifierDraft.read(array.get(index).getAsJsonObject(), index));
        }
        return List.copyOf(result);
    }

    public void replaceAttributeModifiers(List<AttributeModifierDraft> modifiers) {
        JsonArray array = new JsonArray();
        modifiers.forEach(modifier -> array.add(modifier.toJson()));
        root.add("attributeModifiers", array);
    }

    public List<LootRuleDraft> lootRules() {
        ArrayList<LootRuleDraft> result = new ArrayList<>();
        for (JsonElement element : array(root, "loot")) {
            if (element.isJsonObject()) result.add(LootRuleDraft.read(element.getAsJsonObject()));
        }
        return List.copyOf(result);
    }

    public void replaceLootRules(List<LootRuleDraft> rules) {
        JsonArray array = new JsonArray();
        rules.forEach(rule -> array.add(rule.toJson()));
        root.add("loot", array);
    }

    /**
     * An absent use section reads as an editable, disabled use. The draft is read-only when the
     * section is not an object, has keys the use screen cannot show, or holds an action that is
     * not one of the four item-use actions in a form UseActionDraft represents.
     */
    public UseDraft use() {
        JsonElement raw = root.get("use");
        if (raw == null) return new UseDraft(true, false, 0, 0, List.of());
        if (!raw.isJsonObject()) return new UseDraft(false, false, 0, 0, List.of());
        JsonObject use = raw.getAsJsonObject();
        boolean enabled = bool(use, "enabled", true);
        int cooldownTicks = integer(use, "cooldownTicks", 0);
        int consumeCount = integer(use, "consumeCount", 0);
        UseDraft readOnly = new UseDraft(false, enabled, cooldownTicks, consumeCount, List.of());
        if (!USE_KEYS.containsAll(use.keySet())) return readOnly;
        ArrayList<UseActionDraft> actions = new ArrayList<>();
        JsonElement rawActions = use.get("actions");
        if (rawActions != null) {
            if (!rawActions.isJsonArray()) return readOnly;
            for (JsonElement element : rawActions.getAsJsonArray()) {
                UseActionDraft action = UseActionDraft.read(element);
                if (action == null) return readOnly;
                actions.add(action);
            }
        }
        return new UseDraft(true, enabled, cooldownTicks, consumeCount, List.copyOf(actions));
    }

    public void replaceUse(UseDraft use) {
        if (!use.editable()) throw new IllegalArgumentException("Configured item use is not editable");
        JsonObject section = new JsonObject();
        section.addProperty("enabled", use.enabled());
        section.addProperty("cooldownTicks", use.cooldownTicks());
        section.addProperty("consumeCount", use.consumeCount());
        JsonArray actions = new JsonArray();
        use.actions().forEach(action -> actions.add(action.toJson()));
        section.add("actions", actions);
        root.add("use", section);
    }

    /**
     * Applies the form fields while retaining unknown keys, and stamps schema 2. An unchanged
     * name or description leaves its JSON alone, so styled or translated text survives a save.
     */
    public String toJson(String displayName, String description, boolean enabled, int customModelData,
            boolean glint, boolean curiosEquippable, boolean mainhandOnly, List<String> curiosSlots,
            List<String> requiredMods) {
        root.addProperty("schema", 2);
        if (!displayName.equals(name())) {
            JsonElement existingName = root.get("name");
            // An object name keeps its translation and style; only its literal is replaced.
            if (existingName != null && existingName.isJsonObject()) existingName.getAsJsonObject().addProperty("literal", displayName);
            else root.addProperty("name", displayName);
        }
        writeDescription(TalentDraft.parseDescriptionEditorText(description));
        root.addProperty("enabled", enabled);
        root.addProperty("customModelData", customModelData);
        root.addProperty("glint", glint);
        root.addProperty("curiosEquippable", curiosEquippable);
        root.addProperty("mainhandOnly", mainhandOnly);
        root.add("curiosSlots", stringArray(curiosSlots));
        root.add("requiredMods", stringArray(requiredMods));
        return GSON.toJson(root);
    }

    /**
     * Lines equal to the shown text of the entry at the same index keep that entry. A changed line
     * replaces the literal of an object entry, or becomes a plain string. Always written as an
     * array once anything changed.
     */
    private void writeDescription(List<String> lines) {
        if (lines.equals(descriptionLines())) return;
        List<JsonElement> current = descriptionElements();
        JsonArray values = new JsonArray();
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            JsonElement previous = index < current.size() ? current.get(index) : null;
            if (previous != null && LocalizedTextDraft.parse(previous).fallbackText().equals(line)) {
                values.add(previous.deepCopy());
            } else if (previous != null && previous.isJsonObject()) {
                JsonObject updated = previous.getAsJsonObject().deepCopy();
                updated.addProperty("literal", line);
                values.add(updated);
            } else {
                values.add(line);
            }
        }
        root.add("description", values);
    }

    private List<String> descriptionLines() {
        return descriptionElements().stream().map(element -> LocalizedTextDraft.parse(element).fallbackText()).toList();
    }

    /** A single non-array description counts as one entry, as the compiler reads it. */
    private List<JsonElement> descriptionElements() {
        JsonElement raw = root.get("description");
        if (raw == null) return List.of();
        if (!raw.isJsonArray()) return List.of(raw);
        ArrayList<JsonElement> result = new ArrayList<>();
        raw.getAsJsonArray().forEach(result::add);
        return result;
    }

    private static JsonArray array(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static JsonArray stringArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static JsonArray idArray(List<ResourceLocation> values) {
        JsonArray array = new JsonArray();
        values.forEach(value -> array.add(value.toString()));
        return array;
    }

    /**
     * A missing field or a non-array yields an empty list, and non-string elements are skipped.
     */
    private static List<String> strings(JsonObject object, String field) {
        ArrayList<String> result = new ArrayList<>();
        for (JsonElement element : array(object, field)) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) result.add(element.getAsString());
        }
        return List.copyOf(result);
    }

    /** Entries for which m_135820_ returns null are dropped, so they vanish on the next save. */
    private static List<ResourceLocation> ids(JsonObject object, String field) {
        ArrayList<ResourceLocation> result = new ArrayList<>();
        for (String value : strings(object, field)) {
            ResourceLocation id = ResourceLocation.m_135820_(value);
            if (id != null) result.add(id);
        }
        return List.copyOf(result);
    }

    /** A string that does not name a namespace, or does not parse, gives null. */
    private static ResourceLocation explicitId(JsonObject object, String field) {
        String raw = string(object, field, "");
        return raw.contains(":") ? ResourceLocation.m_135820_(raw) : null;
    }

    /**
     * A missing key or a value of the wrong type, such as JsonNull, an object or a non-numeric
     * string, yields the fallback. The helpers below behave the same way.
     */
    private static String string(JsonObject object, String field, String fallback) {
        JsonElement element = object.get(field);
        try { return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static boolean bool(JsonObject object, String field, boolean fallback) {
        JsonElement element = object.get(field);
        try { return element == null ? fallback : element.getAsBoolean(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static int integer(JsonObject object, String field, int fallback) {
        JsonElement element = object.get(field);
        try { return element == null ? fallback : element.getAsInt(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static double decimal(JsonObject object, String field, double fallback) {
        JsonElement element = object.get(field);
        try { return element == null ? fallback : element.getAsDouble(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static String sortedIds(List<ResourceLocation> values) {
        return values.stream().map(ResourceLocation::toString).sorted().reduce((left, right) -> left + "," + right).orElse("");
    }

    /**
     * One entry of attributeModifiers. operation is addition, multiply_base or multiply_total;
     * slots are mainhand, offhand, head, chest, legs, feet or curios.
     */
    public record AttributeModifierDraft(String attribute, double amount, String operation, List<String> slots,
            String modifierKey) {
        public AttributeModifierDraft { slots = List.copyOf(slots); }

        /** The compiler's defaults: max health, amount 0, addition, main hand. */
        public static AttributeModifierDraft create(String modifierKey) {
            return new AttributeModifierDraft("minecraft:generic.max_health", 0.0D, "addition", List.of("mainhand"), modifierKey);
        }

        public AttributeModifierDraft withValues(ResourceLocation attribute, double amount, String operation,
                List<String> slots, String modifierKey) {
            return new AttributeModifierDraft(attribute.toString(), amount, operation, slots, modifierKey);
        }

        /** The slots array wins over the legacy single slot, and main hand is the default. */
        private static AttributeModifierDraft read(JsonObject modifier, int index) {
            List<String> slots = modifier.has("slots") ? strings(modifier, "slots")
                    : List.of(string(modifier, "slot", "mainhand"));
            return new AttributeModifierDraft(string(modifier, "attribute", "minecraft:generic.max_health"),
                    decimal(modifier, "amount", 0.0D), string(modifier, "operation", "addition"), slots,
                    string(modifier, "modifierKey", "modifier_" + index));
        }

        private JsonObject toJson() {
            JsonObject modifier = new JsonObject();
            modifier.addProperty("attribute", attribute);
            modifier.addProperty("amount", amount);
            modifier.addProperty("operation", operation);
            modifier.add("slots", stringArray(slots));
            modifier.addProperty("modifierKey", modifierKey);
            return modifier;
        }
    }

    /**
     * One entry of loot. tableMatch is exact, prefix or regex; entityTarget is this_entity or
     * killer_entity.
     */
    public record LootRuleDraft(String tableMatch, String table, double chance, double chancePerLuck, int minCount,
            int maxCount, List<ResourceLocation> dimensions, String entityTarget, List<ResourceLocation> entityTypes,
            List<ResourceLocation> entityTags) {
        public LootRuleDraft {
            dimensions = List.copyOf(dimensions);
            entityTypes = List.copyOf(entityTypes);
            entityTags = List.copyOf(entityTags);
        }

        /** An exact rule with the compiler's defaults: always one item, no conditions. */
        public static LootRuleDraft create(String table) {
            return new LootRuleDraft("exact", table, 1.0D, 0.0D, 1, 1, List.of(), "this_entity", List.of(), List.of());
        }

        public LootRuleDraft withValues(String tableMatch, String table, double chance, int minCount, int maxCount) {
            return new LootRuleDraft(tableMatch, table, chance, chancePerLuck, minCount, maxCount, dimensions,
                    entityTarget, entityTypes, entityTags);
        }

        public LootRuleDraft withConditions(double chancePerLuck, List<ResourceLocation> dimensions, String entityTarget,
                List<ResourceLocation> entityTypes, List<ResourceLocation> entityTags) {
            return new LootRuleDraft(tableMatch, table, chance, chancePerLuck, minCount, maxCount, dimensions,
                    entityTarget, entityTypes, entityTags);
        }

        /**
         * Same key as the compiler's duplicate check: match, stripped table, sorted dimensions, the
         * target (or no_entity_filter when there are no entity filters), sorted types and tags.
         */
        public boolean sameScope(LootRuleDraft other) { return scope().equals(other.scope()); }

        private String scope() {
            String target = entityTypes.isEmpty() && entityTags.isEmpty() ? "no_entity_filter" : entityTarget;
            return tableMatch.toLowerCase(Locale.ROOT) + ":" + table.strip() + "|" + sortedIds(dimensions) + "|" + target
                    + "|" + sortedIds(entityTypes) + "|" + sortedIds(entityTags);
        }

        /** maxCount defaults to minCount, as in the compiler. */
        private static LootRuleDraft read(JsonObject rule) {
            int minCount = integer(rule, "minCount", 1);
            return new LootRuleDraft(string(rule, "tableMatch", "exact").toLowerCase(Locale.ROOT),
                    string(rule, "table", "minecraft:empty"), decimal(rule, "chance", 1.0D),
                    decimal(rule, "chancePerLuck", 0.0D), minCount, integer(rule, "maxCount", minCount),
                    ids(rule, "dimensions"), string(rule, "entityTarget", "this_entity"),
                    ids(rule, "entityTypes"), ids(rule, "entityTags"));
        }

        private JsonObject toJson() {
            JsonObject rule = new JsonObject();
            rule.addProperty("table", table);
            rule.addProperty("tableMatch", tableMatch);
            rule.addProperty("chance", chance);
            rule.addProperty("chancePerLuck", chancePerLuck);
            rule.addProperty("minCount", minCount);
            rule.addProperty("maxCount", maxCount);
            rule.add("dimensions", idArray(dimensions));
            rule.addProperty("entityTarget", entityTarget);
            rule.add("entityTypes", idArray(entityTypes));
            rule.add("entityTags", idArray(entityTags));
            return rule;
        }
    }

    /**
     * The use section. editable is false when the JSON cannot be represented; replaceUse refuses
     * such a draft.
     */
    public record UseDraft(boolean editable, boolean enabled, int cooldownTicks, int consumeCount,
            List<UseActionDraft> actions) {
        public UseDraft { actions = List.copyOf(actions); }
    }

    /** The actions the compiler accepts in the item-use placement, in popup order. */
    public enum UseActionType {
        ADD_EFFECT("add_effect"),
        REMOVE_EFFECT("remove_effect"),
        PLAY_SOUND("play_sound"),
        SHOW_MESSAGE("show_message");

        private final String serializedName;

        UseActionType(String serializedName) { this.serializedName = serializedName; }

        /** The action type without its talent_editor namespace, also used in lang keys. */
        public String serializedName() { return serializedName; }

        private static UseActionType fromType(String type) {
            String local = type.startsWith(TYPE_PREFIX) ? type.substring(TYPE_PREFIX.length()) : type;
            for (UseActionType value : values()) {
                if (value.serializedName.equals(local)) return value;
            }
            return null;
        }
    }

    /**
     * One use action. Only the fields of its type are written; the others keep the defaults. Item
     * use actions always target self, so no target is written.
     */
    public record UseActionDraft(UseActionType type, ResourceLocation effect, int durationTicks, int amplifier,
            boolean ambient, boolean showParticles, boolean showIcon, ResourceLocation sound, String soundSource,
            double volume, double pitch, String messageMode, LocalizedTextDraft text, boolean subtitleEnabled,
            LocalizedTextDraft subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {

        /** The decoders' defaults: speed for 100 ticks, the level-up sound, a chat message. */
        public static UseActionDraft defaults(UseActionType type) {
            return new UseActionDraft(type, new ResourceLocation("minecraft", "speed"), 100, 0, false, true, true,
                    new ResourceLocation("minecraft", "entity.player.levelup"), "players", 1.0D, 1.0D, "chat",
                    LocalizedTextDraft.literal(""), false, LocalizedTextDraft.literal(""), 10, 70, 20);
        }

        public static UseActionDraft effectAction(UseActionType type, ResourceLocation effect, int durationTicks,
                int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
            UseActionDraft base = defaults(type);
            return new UseActionDraft(type, effect, durationTicks, amplifier, ambient, showParticles, showIcon,
                    base.sound(), base.soundSource(), base.volume(), base.pitch(), base.messageMode(), base.text(),
                    base.subtitleEnabled(), base.subtitle(), base.fadeInTicks(), base.stayTicks(), base.fadeOutTicks());
        }

        public static UseActionDraft soundAction(ResourceLocation sound, String source, double volume, double pitch) {
            UseActionDraft base = defaults(UseActionType.PLAY_SOUND);
            return new UseActionDraft(UseActionType.PLAY_SOUND, base.effect(), base.durationTicks(), base.amplifier(),
                    base.ambient(), base.showParticles(), base.showIcon(), sound, source, volume, pitch,
                    base.messageMode(), base.text(), base.subtitleEnabled(), base.subtitle(), base.fadeInTicks(),
                    base.stayTicks(), base.fadeOutTicks());
        }

        public static UseActionDraft messageAction(String mode, LocalizedTextDraft text, boolean subtitleEnabled,
                LocalizedTextDraft subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
            UseActionDraft base = defaults(UseActionType.SHOW_MESSAGE);
            return new UseActionDraft(UseActionType.SHOW_MESSAGE, base.effect(), base.durationTicks(),
                    base.amplifier(), base.ambient(), base.showParticles(), base.showIcon(), base.sound(),
                    base.soundSource(), base.volume(), base.pitch(), mode, text, subtitleEnabled, subtitle,
                    fadeInTicks, stayTicks, fadeOutTicks);
        }

        /**
         * Returns null for anything the action screen cannot show and write back unchanged: a
         * non-object, another action type, a key outside the type's set (including enabledWhen and
         * disabledWhen), a target other than self, an id without namespace, or a message without
         * text.
         */
        private static UseActionDraft read(JsonElement element) {
            if (!element.isJsonObject()) return null;
            JsonObject action = element.getAsJsonObject();
            UseActionType type = UseActionType.fromType(string(action, "type", ""));
            if (type == null) return null;
            UseActionDraft base = defaults(type);
            switch (type) {
                case ADD_EFFECT, REMOVE_EFFECT -> {
                    Set<String> keys = type == UseActionType.ADD_EFFECT ? ADD_EFFECT_KEYS : REMOVE_EFFECT_KEYS;
                    ResourceLocation effect = explicitId(action, "effect");
                    if (!keys.containsAll(action.keySet()) || effect == null
                            || !string(action, "target", "self").equals("self")) {
                        return null;
                    }
                    return effectAction(type, effect, integer(action, "durationTicks", base.durationTicks()),
                            integer(action, "amplifier", base.amplifier()), bool(action, "ambient", base.ambient()),
                            bool(action, "showParticles", base.showParticles()), bool(action, "showIcon", base.showIcon()));
                }
                case PLAY_SOUND -> {
                    ResourceLocation sound = explicitId(action, "sound");
                    if (!SOUND_KEYS.containsAll(action.keySet()) || sound == null) return null;
                    // The compiler matches the source after stripping and upper-casing it.
                    return soundAction(sound, string(action, "source", base.soundSource()).strip().toLowerCase(Locale.ROOT),
                            decimal(action, "volume", base.volume()), decimal(action, "pitch", base.pitch()));
                }
                default -> {
                    if (!MESSAGE_KEYS.containsAll(action.keySet()) || !action.has("text")) return null;
                    boolean subtitleEnabled = action.has("subtitle");
                    return messageAction(string(action, "mode", base.messageMode()),
                            LocalizedTextDraft.parse(action.get("text")), subtitleEnabled,
                            subtitleEnabled ? LocalizedTextDraft.parse(action.get("subtitle")) : base.subtitle(),
                            integer(action, "fadeInTicks", base.fadeInTicks()), integer(action, "stayTicks", base.stayTicks()),
                            integer(action, "fadeOutTicks", base.fadeOutTicks()));
                }
            }
        }

        private JsonObject toJson() {
            JsonObject action = new JsonObject();
            action.addProperty("type", TYPE_PREFIX + type.serializedName());
            switch (type) {
                case ADD_EFFECT -> {
                    action.addProperty("effect", effect.toString());
                    action.addProperty("durationTicks", durationTicks);
                    action.addProperty("amplifier", amplifier);
                    action.addProperty("ambient", ambient);
                    action.addProperty("showParticles", showParticles);
                    action.addProperty("showIcon", showIcon);
                }
                case REMOVE_EFFECT -> action.addProperty("effect", effect.toString());
                case PLAY_SOUND -> {
                    action.addProperty("sound", sound.toString());
                    action.addProperty("source", soundSource);
                    action.addProperty("volume", volume);
                    action.addProperty("pitch", pitch);
                }
                case SHOW_MESSAGE -> {
                    action.addProperty("mode", messageMode);
                    action.add("text", text.toJson());
                    // The compiler accepts a subtitle only in title mode; the screen clears the
                    // flag for the other modes.
                    if (subtitleEnabled) action.add("subtitle", subtitle.toJson());
                    action.addProperty("fadeInTicks", fadeInTicks);
                    action.addProperty("stayTicks", stayTicks);
                    action.addProperty("fadeOutTicks", fadeOutTicks);
                }
            }
            return action;
        }
    }
}
