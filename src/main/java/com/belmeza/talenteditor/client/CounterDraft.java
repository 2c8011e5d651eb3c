/*
 * Holds a counter definition as a private deep copy of its JSON object. It reads typed values out
 * of that object with fallback defaults, and writes edited values back into the same object, so
 * keys the editor never touches survive a save. create() or parse() builds the copy, and the
 * accessors read it through the shared bool/number/decimal/string helpers. toJson() and
 * updateAmountSettings() mutate root in place, so snapshots taken before and after an edit can be
 * compared to detect unsaved changes.
 */
package com.belmeza.talenteditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Editable counter definition that preserves fields the editor does not expose. */
public final class CounterDraft {
  /**
   * Used only by toJson; snapshot() uses the compact toString form instead, so change detection
   * does not depend on indentation.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * The only state. It is mutated in place by toJson and updateAmountSettings, so later reads and
   * snapshots see the written values.
   */
  private final JsonObject root;

  /** Compact JSON snapshot for detecting unsaved editor changes. */
  String snapshot() {
    return root.toString();
  }

  /**
   * Deep-copies the incoming object so later edits to root do not alter the caller's JSON tree.
   */
  private CounterDraft(JsonObject root) { this.root = root.deepCopy(); }

  /** Creates a complete counter definition filled with default values. */
  public static CounterDraft create() {
    JsonObject root = new JsonObject();
    root.addProperty("schema", 2);
    root.addProperty("enabled", true);
    root.addProperty("name", "");
    root.addProperty("event", "kill");
    root.addProperty("increment", 1L);
    root.addProperty("amountMode", "fixed");
    root.addProperty("amountScale", 1.0D);
    root.addProperty("rounding", "round");
    root.addProperty("minimumIncrement", 0L);
    // One trillion, the same value maximum() falls back to.
    root.addProperty("maximum", 1_000_000_000_000L);
    root.addProperty("cooldownTicks", 0);
    root.addProperty("intervalTicks", 20);
    root.addProperty("resetOnLogin", false);
    root.addProperty("resetOnDeath", false);
    root.addProperty("resetIntervalTicks", 0);
    root.addProperty("visibility", "full");
    // The eight list fields start as empty arrays, so a new draft has every key present.
    for (String field : List.of("categories", "requiredMods", "requiredTalents", "entityTypes", "entityTags", "items", "itemTags", "damageTags")) root.add(field, new JsonArray());
    return new CounterDraft(root);
  }

  /**
   * Malformed text fails inside JsonParser. Valid JSON whose root is an array or primitive is
   * rejected with IllegalArgumentException.
   */
  public static CounterDraft parse(String json) {
    JsonElement parsed = JsonParser.parseString(json);
    if (!parsed.isJsonObject()) throw new IllegalArgumentException("Counter root must be an object");
    return new CounterDraft(parsed.getAsJsonObject());
  }

  /** Returns literal text when present, otherwise the translatable name. */
  public String name() {
    // A plain string is returned as is. An object yields its literal, or its translation when the
    // literal is blank or missing. Any other shape, such as a number or JSON null, gives an empty
    // string.
    JsonElement value = root.get("name");
    if (value == null) return "";
    if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) return value.getAsString();
    if (!value.isJsonObject()) return "";
    String literal = string(value.getAsJsonObject(), "literal");
    return literal.isBlank() ? string(value.getAsJsonObject(), "translation") : literal;
  }
  /**
   * These fallbacks mirror the defaults written by create(), so a parsed file missing a key reads
   * the same as a new draft.
   */
  public boolean enabled() { return bool("enabled", true); }
  public String event() { return string(root, "event", "kill"); }
  public long increment() { return number("increment", 1L); }

  public AmountSettings amountSettings() {
    return new AmountSettings(string(root, "amountMode", "fixed"), decimal("amountScale", 1.0D),
        string(root, "rounding", "round"), number("minimumIncrement", 0L));
  }

  /**
   * Writes the four amount keys immediately, while the other fields are applied only by toJson.
   * The change therefore shows in the next snapshot().
   */
  public void updateAmountSettings(AmountSettings value) {
    root.addProperty("amountMode", value.mode());
    root.addProperty("amountScale", value.scale());
    root.addProperty("rounding", value.rounding());
    root.addProperty("minimumIncrement", value.minimumIncrement());
  }

  public long maximum() { return number("maximum", 1_000_000_000_000L); }
  /**
   * The cast keeps the low 32 bits, so a stored 4294967316 (2^32 + 20) reads as 20.
   */
  public int cooldownTicks() { return (int) number("cooldownTicks", 0L); }
  public int intervalTicks() { return (int) number("intervalTicks", 20L); }

  public ResetSettings resetSettings() {
    return new ResetSettings(bool("resetOnLogin", false), bool("resetOnDeath", false), (int) number("resetIntervalTicks", 0L));
  }

  public MetadataSettings metadataSettings() {
    // strip() makes whitespace-only text count as empty, giving a null category that toJson saves
    // by removing the key.
    String rawDisplayCategory = string(root, "displayCategory", "").strip();
    // The result of m_135820_ is passed on unchecked here, whereas ids() drops null results.
    ResourceLocation displayCategory = rawDisplayCategory.isEmpty() ? null : ResourceLocation.m_135820_(rawDisplayCategory);
    return new MetadataSettings(ids("categories"), string(root, "visibility", "full"), displayCategory);
  }

  public List<String> requiredMods() { return strings("requiredMods"); }
  public List<ResourceLocation> requiredTalents() { return ids("requiredTalents"); }

  public Filters filters() {
    return new Filters(ids("entityTypes"), ids("entityTags"), ids("items"), ids("itemTags"), ids("damageTags"));
  }

  /** Applies supported fields while retaining unknown keys. */
  public String toJson(String displayName, boolean enabled, String event, long increment, long maximum,
      int cooldownTicks, int intervalTicks, ResetSettings resetSettings, MetadataSettings metadataSettings,
      List<String> requiredMods, List<ResourceLocation> requiredTalents, Filters filters) {
    // Always stamps schema 2, so a parsed file of any schema is saved as schema 2 with its other
    // keys kept.
    root.addProperty("schema", 2);
    JsonElement existingName = root.get("name");
    // An object name keeps its translation key and any other keys; only its literal is replaced,
    // when the shown name was changed. An empty displayName then makes name() fall back to the
    // translation.
    if (existingName != null && existingName.isJsonObject()) {
      if (!displayName.equals(name())) existingName.getAsJsonObject().addProperty("literal", displayName);
    } else root.addProperty("name", displayName);
    root.addProperty("enabled", enabled); root.addProperty("event", event);
    root.addProperty("increment", increment); root.addProperty("maximum", maximum);
    root.addProperty("cooldownTicks", cooldownTicks); root.addProperty("intervalTicks", intervalTicks);
    root.addProperty("resetOnLogin", resetSettings.onLogin()); root.addProperty("resetOnDeath", resetSettings.onDeath());
    root.addProperty("resetIntervalTicks", resetSettings.intervalTicks()); putIds("categories", metadataSettings.categories());
    root.addProperty("visibility", metadataSettings.visibility());
    // Removing the key, rather than writing an empty string, lets metadataSettings() read it back
    // as null.
    if (metadataSettings.displayCategory() == null) root.remove("displayCategory");
    else root.addProperty("displayCategory", metadataSettings.displayCategory().toString());
    putStrings("requiredMods", requiredMods); putIds("requiredTalents", requiredTalents);
    putIds("entityTypes", filters.entityTypes()); putIds("entityTags", filters.entityTags());
    putIds("items", filters.items()); putIds("itemTags", filters.itemTags()); putIds("damageTags", filters.damageTags());
    // Returns the whole root pretty-printed, unknown keys included. Root keeps the applied values
    // afterwards, so a following snapshot() reflects them.
    return GSON.toJson(root);
  }

  /**
   * Replaces the field with a fresh array of each id's toString() text. This discards the old
   * contents, including non-string entries the readers skipped.
   */
  private void putIds(String field, List<ResourceLocation> values) {
    JsonArray array = new JsonArray();
    values.forEach(value -> array.add(value.toString()));
    root.add(field, array);
  }

  private void putStrings(String field, List<String> values) {
    JsonArray array = new JsonArray();
    values.forEach(array::add);
    root.add(field, array);
  }

  /**
   * Drops entries for which m_135820_ returns null. The returned list is unmodifiable.
   */
  private List<ResourceLocation> ids(String field) {
    ArrayList<ResourceLocation> result = new ArrayList<>();
    for (String value : strings(field)) {
      ResourceLocation id = ResourceLocation.m_135820_(value); if (id != null) result.add(id);
    }
    return List.copyOf(result);
  }

  /**
   * A missing or non-array field gives an empty list. Non-string elements are skipped, e.g. ["a",
   * 3, "b"] reads as ["a", "b"].
   */
  private List<String> strings(String field) {
    JsonElement value = root.get(field);
    if (value == null || !value.isJsonArray()) return List.of();
    ArrayList<String> result = new ArrayList<>();
    for (JsonElement element : value.getAsJsonArray())
      if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) result.add(element.getAsString());
    return List.copyOf(result);
  }

  /**
   * Each helper returns the fallback when the key is missing or when Gson throws on a wrong shape.
   * For example, "enabled": {} or "enabled": null reads as true.
   */
  private boolean bool(String field, boolean fallback) { try { return root.has(field) ? root.get(field).getAsBoolean() : fallback; } catch (RuntimeException ignored) { return fallback; } }
  private long number(String field, long fallback) { try { return root.has(field) ? root.get(field).getAsLong() : fallback; } catch (RuntimeException ignored) { return fallback; } }
  private double decimal(String field, double fallback) { try { return root.has(field) ? root.get(field).getAsDouble() : fallback; } catch (RuntimeException ignored) { return fallback; } }
  private static String string(JsonObject object, String field) { return string(object, field, ""); }
  /**
   * getAsString also accepts numbers and booleans, so "event": 5 reads as "5" rather than the
   * fallback.
   */
  private static String string(JsonObject object, String field, String fallback) { try { return object.has(field) ? object.get(field).getAsString() : fallback; } catch (RuntimeException ignored) { return fallback; } }

  public record ResetSettings(boolean onLogin, boolean onDeath, int intervalTicks) {}
  public record MetadataSettings(List<ResourceLocation> categories, String visibility,
      ResourceLocation displayCategory) {
    /**
     * Leaves displayCategory null, which toJson saves by removing that key.
     */
    public MetadataSettings(List<ResourceLocation> categories, String visibility) {
      this(categories, visibility, null);
    }

    public MetadataSettings {
      // List.copyOf makes categories unmodifiable and throws NullPointerException on a null list
      // or element. A null visibility becomes "full".
      categories = List.copyOf(categories); visibility = visibility == null ? "full" : visibility;
    }
  }
  public record AmountSettings(String mode, double scale, String rounding, long minimumIncrement) {
    /**
     * Null mode and rounding take the same defaults as create(). Scale and minimumIncrement are
     * kept as given.
     */
    public AmountSettings { mode = mode == null ? "fixed" : mode; rounding = rounding == null ? "round" : rounding; }
  }
  public record Filters(List<ResourceLocation> entityTypes, List<ResourceLocation> entityTags,
      List<ResourceLocation> items, List<ResourceLocation> itemTags, List<ResourceLocation> damageTags) {
    /**
     * Each list is copied into an unmodifiable list detached from the caller's list. A null list
     * or element throws NullPointerException.
     */
    public Filters { entityTypes = List.copyOf(entityTypes); entityTags = List.copyOf(entityTags); items = List.copyOf(items); itemTags = List.copyOf(itemTags); damageTags = List.copyOf(damageTags);}
  }
}
