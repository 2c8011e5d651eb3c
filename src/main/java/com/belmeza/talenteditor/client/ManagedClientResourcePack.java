package com.belmeza.talenteditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The client resource pack "talent_editor_generated" in the game directory's resourcepacks
 * folder, which the client lists as "file/talent_editor_generated". Imported files are laid out as
 * a resource pack (assets/&lt;ns&gt;/textures/..., assets/&lt;ns&gt;/sounds/... with sounds.json) and
 * recorded with their SHA-256 in talent_editor_manifest.json at the pack root, so an audit can
 * find files that went missing or were changed on disk. Nothing is read until a method needs it,
 * so creating an instance is cheap.
 */
public final class ManagedClientResourcePack {
    private static final String PACK_NAME = "talent_editor_generated";
    private static final String MANIFEST = "talent_editor_manifest.json";
    /** Resource pack format of Minecraft 1.20.1. */
    private static final int PACK_FORMAT = 15;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final ResourceLocation TALENT_BOOK = new ResourceLocation("talent_editor", "talent_book");
    private static final ResourceLocation TALENT_POINT = new ResourceLocation("talent_editor", "talent_point");
    private final Path root;

    public ManagedClientResourcePack(Path gameDirectory) {
        this.root = gameDirectory.resolve("resourcepacks").resolve(PACK_NAME);
    }

    public Path root() { return root; }

    /** Ids recorded in the manifest for the kind, in import order. Unreadable manifests give none. */
    public List<ResourceLocation> managedResources(ImportKind kind) {
        try {
            ArrayList<ResourceLocation> result = new ArrayList<>();
            for (String key : section(readManifest(), kind).keySet()) {
                ResourceLocation id = ResourceLocation.m_135820_(key);
                if (id != null) result.add(id);
            }
            return List.copyOf(result);
        } catch (IOException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Checks every recorded file: absent counts as missing, a different SHA-256 as changed. The
     * detail names the affected ids, or the reason the manifest could not be read (valid false).
     */
    public AuditResult audit() {
        JsonObject manifest;
        try {
            manifest = readManifest();
        } catch (IOException | RuntimeException error) {
            return new AuditResult(false, 0, 0, 0, String.valueOf(error.getMessage()));
        }
        int total = 0;
        ArrayList<String> missing = new ArrayList<>();
        ArrayList<String> changed = new ArrayList<>();
        for (ImportKind kind : ImportKind.values()) {
            for (Map.Entry<String, JsonElement> entry : section(manifest, kind).entrySet()) {
                total++;
                JsonObject recorded = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : new JsonObject();
                String relative = stringOrEmpty(recorded, "file");
                Path file = relative.isEmpty() ? null : root.resolve(relative);
                if (file == null || !Files.isRegularFile(file)) {
                    missing.add(entry.getKey());
                    continue;
                }
                try {
                    String expected = stringOrEmpty(recorded, "sha256");
                    if (!sha256(Files.readAllBytes(file)).equalsIgnoreCase(expected)) changed.add(entry.getKey());
                } catch (IOException error) {
                    missing.add(entry.getKey());
                }
            }
        }
        ArrayList<String> detail = new ArrayList<>();
        if (!missing.isEmpty()) detail.add("missing: " + String.join(", ", missing));
        if (!changed.isEmpty()) detail.add("changed: " + String.join(", ", changed));
        return new AuditResult(true, total, missing.size(), changed.size(), String.join("; ", detail));
    }

    /**
     * Copies a PNG to assets/&lt;ns&gt;/&lt;path&gt; for a texture id "ns:textures/....png", or an Ogg
     * file to assets/&lt;ns&gt;/sounds/&lt;path&gt;.ogg for a sound event id, which is then entered
     * in that namespace's sounds.json (stream only applies to sounds). A second import of the same
     * id replaces the file and its record.
     */
    public ImportResult importFile(Path source, ResourceLocation target, ImportKind kind, boolean stream) {
        String relative = kind == ImportKind.TEXTURE
                ? "assets/" + target.m_135827_() + "/" + target.m_135815_()
                : "assets/" + target.m_135827_() + "/sounds/" + target.m_135815_() + ".ogg";
        Path file = root.resolve(relative);
        if (kind == ImportKind.TEXTURE
                && (!target.m_135815_().startsWith("textures/") || !target.m_135815_().endsWith(".png"))) {
            return ImportResult.failed(ImportCode.INVALID_TARGET, target.toString(), target);
        }
        if (!Files.isRegularFile(source)) return ImportResult.failed(ImportCode.SOURCE_MISSING, source.toString(), target);
        byte[] content;
        try {
            content = Files.readAllBytes(source);
        } catch (IOException error) {
            return ImportResult.failed(ImportCode.IO_FAILED, String.valueOf(error.getMessage()), target);
        }
        String hash = sha256(content);
        try {
            JsonObject manifest = readManifest();
            ensurePackMetadata();
            Files.createDirectories(file.getParent());
            Files.write(file, content);
            if (kind == ImportKind.SOUND) registerSound(target, stream);
            JsonObject recorded = new JsonObject();
            recorded.addProperty("file", relative);
            recorded.addProperty("sha256", hash);
            recorded.addProperty("bytes", content.length);
            JsonObject section = section(manifest, kind);
            section.add(target.toString(), recorded);
            manifest.add(kind.manifestKey(), section);
            writeJson(root.resolve(MANIFEST), manifest);
        } catch (IOException | RuntimeException error) {
            return ImportResult.failed(ImportCode.IO_FAILED, String.valueOf(error.getMessage()), target);
        }
        return new ImportResult(true, ImportCode.IMPORTED, relative, target, content.length, hash);
    }

    /**
     * Writes an item model talent_editor:item/configured/&lt;ns&gt;/&lt;path&gt; showing the texture,
     * and points a custom_model_data override of the base item model at it: configured_item, or
     * talent_book/talent_point for the two system ids. An earlier override for the same item or the
     * same custom model data is replaced, and overrides stay sorted by value, since the game uses
     * the last one that matches.
     */
    public IconBindingResult bindConfiguredItemIcon(ResourceLocation itemId, int customModelData, ResourceLocation texture) {
        String texturePath = texture.m_135815_();
        String baseItem = itemId.equals(TALENT_BOOK) ? "talent_book" : itemId.equals(TALENT_POINT) ? "talent_point" : "configured_item";
        String iconModel = "talent_editor:item/configured/" + itemId.m_135827_() + "/" + itemId.m_135815_();
        Path modelFile = root.resolve("assets/talent_editor/models/item/configured/" + itemId.m_135827_() + "/"
                + itemId.m_135815_() + ".json");
        Path baseFile = root.resolve("assets/talent_editor/models/item/" + baseItem + ".json");
        try {
            ensurePackMetadata();
            JsonObject textures = new JsonObject();
            textures.addProperty("layer0", texture.m_135827_() + ":"
                    + texturePath.substring("textures/".length(), texturePath.length() - ".png".length()));
            JsonObject model = new JsonObject();
            model.addProperty("parent", "minecraft:item/generated");
            model.add("textures", textures);
            writeJson(modelFile, model);

            JsonObject base = Files.isRegularFile(baseFile) ? readObject(baseFile) : defaultBaseModel(baseItem);
            ArrayList<JsonObject> overrides = new ArrayList<>();
            JsonElement existing = base.get("overrides");
            if (existing != null && existing.isJsonArray()) {
                for (JsonElement element : existing.getAsJsonArray()) {
                    if (!element.isJsonObject()) continue;
                    JsonObject override = element.getAsJsonObject();
                    if (iconModel.equals(stringOrEmpty(override, "model")) || overrideData(override) == customModelData) continue;
                    overrides.add(override);
                }
            }
            JsonObject predicate = new JsonObject();
            predicate.addProperty("custom_model_data", customModelData);
            JsonObject override = new JsonObject();
            override.add("predicate", predicate);
            override.addProperty("model", iconModel);
            overrides.add(override);
            overrides.sort(Comparator.comparingDouble(ManagedClientResourcePack::overrideData));
            JsonArray sorted = new JsonArray();
            overrides.forEach(sorted::add);
            base.add("overrides", sorted);
            writeJson(baseFile, base);
        } catch (IOException | RuntimeException error) {
            return new IconBindingResult(false, String.valueOf(error.getMessage()));
        }
        return new IconBindingResult(true, iconModel);
    }

    private static JsonObject defaultBaseModel(String baseItem) {
        JsonObject textures = new JsonObject();
        textures.addProperty("layer0", "talent_editor:item/" + baseItem);
        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:item/generated");
        model.add("textures", textures);
        return model;
    }

    /** Overrides without a numeric custom_model_data predicate sort first and are never replaced. */
    private static double overrideData(JsonObject override) {
        try {
            return override.getAsJsonObject("predicate").get("custom_model_data").getAsDouble();
        } catch (RuntimeException ignored) {
            return Double.NEGATIVE_INFINITY;
        }
    }

    /** Adds or replaces the event in assets/&lt;ns&gt;/sounds.json, keeping the other events. */
    private void registerSound(ResourceLocation event, boolean stream) throws IOException {
        Path index = root.resolve("assets/" + event.m_135827_() + "/sounds.json");
        JsonObject sounds = Files.isRegularFile(index) ? readObject(index) : new JsonObject();
        JsonObject sound = new JsonObject();
        sound.addProperty("name", event.toString());
        sound.addProperty("stream", stream);
        JsonArray files = new JsonArray();
        files.add(sound);
        JsonObject entry = new JsonObject();
        entry.add("sounds", files);
        sounds.add(event.m_135815_(), entry);
        writeJson(index, sounds);
    }

    private void ensurePackMetadata() throws IOException {
        Path metadata = root.resolve("pack.mcmeta");
        if (Files.isRegularFile(metadata)) return;
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", PACK_FORMAT);
        pack.addProperty("description", "Talent Editor generated client resources");
        JsonObject metadataJson = new JsonObject();
        metadataJson.add("pack", pack);
        writeJson(metadata, metadataJson);
    }

    /** A manifest that does not exist yet reads as empty. */
    private JsonObject readManifest() throws IOException {
        Path manifest = root.resolve(MANIFEST);
        return Files.exists(manifest) ? readObject(manifest) : new JsonObject();
    }

    private static JsonObject section(JsonObject manifest, ImportKind kind) {
        JsonElement section = manifest.get(kind.manifestKey());
        return section != null && section.isJsonObject() ? section.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject readObject(Path file) throws IOException {
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) throw new IOException(file.getFileName() + " is not a JSON object");
            return parsed.getAsJsonObject();
        } catch (JsonSyntaxException error) {
            throw new IOException(file.getFileName() + " is not valid JSON", error);
        }
    }

    private static void writeJson(Path file, JsonObject value) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(value), StandardCharsets.UTF_8);
    }

    private static String stringOrEmpty(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public enum ImportKind {
        TEXTURE("textures"),
        SOUND("sounds");

        private final String manifestKey;

        ImportKind(String manifestKey) { this.manifestKey = manifestKey; }

        private String manifestKey() { return manifestKey; }
    }

    /** Lower-cased, the name is the suffix of screen.talent_editor.resource_import.error.*. */
    public enum ImportCode {
        IMPORTED,
        INVALID_TARGET,
        SOURCE_MISSING,
        IO_FAILED
    }

    /** valid is false when the manifest could not be read; detail then holds the reason. */
    public record AuditResult(boolean valid, int total, int missing, int changed, String detail) { }

    /** detail is the pack-relative file on success, otherwise what was wrong. */
    public record ImportResult(boolean successful, ImportCode code, String detail, ResourceLocation resource,
            long bytes, String sha256) {
        private static ImportResult failed(ImportCode code, String detail, ResourceLocation resource) {
            return new ImportResult(false, code, detail, resource, 0L, "");
        }
    }

    /** detail is the bound item model id on success, otherwise the reason. */
    public record IconBindingResult(boolean successful, String detail) { }
}
