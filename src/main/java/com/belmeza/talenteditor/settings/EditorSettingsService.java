package com.belmeza.talenteditor.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.editor.EditorPackStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraft.server.MinecraftServer;

/**
 * The server's editor settings, and the export, import and global template of the editor's
 * content. Settings live in &lt;world&gt;/talent_editor/settings.json. An archive is a zip with
 * manifest.json (the source world's folder name), settings.json, datapack/ (the
 * generated data pack's pack.mcmeta and data/) and resourcepack/ (the generated client resource
 * pack under &lt;game dir&gt;/resourcepacks, when there is one). Exports go to
 * &lt;game dir&gt;/talent_editor/exports, the global template is
 * &lt;game dir&gt;/talent_editor/global_template.zip and fills a world that has neither settings nor
 * a generated pack when its server starts.
 */
public final class EditorSettingsService {
    private static final String PACK_NAME = "talent_editor_generated";
    private static final String MANIFEST = "manifest.json";
    private static final String SETTINGS = "settings.json";
    private static final String DATAPACK = "datapack";
    private static final String RESOURCEPACK = "resourcepack";
    // Key in the preview's counts, and the directory under data/<namespace>/talent_editor/.
    private static final List<String> COUNTED = List.of("talents", "rarities", "pools", "counters", "layouts", "items");
    private static final DateTimeFormatter EXPORT_STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final EditorPackStorage packStorage;
    private volatile EditorRuntimeSettings settings = EditorRuntimeSettings.DEFAULT;
    private volatile MinecraftServer server;

    public EditorSettingsService(EditorPackStorage packStorage) {
        this.packStorage = packStorage;
    }

    public EditorRuntimeSettings current() {
        return settings;
    }

    public boolean automaticSynthesis() {
        return settings.automaticSynthesis();
    }

    public EditorRuntimeSettings.SynthesisSoundAudience synthesisSoundAudience() {
        return settings.synthesisSoundAudience();
    }

    public EditorRuntimeSettings.SynthesisMessageAudience synthesisMessageAudience() {
        return settings.synthesisMessageAudience();
    }

    public EditorRuntimeSettings.SoundOverlapPolicy soundOverlapPolicy() {
        return settings.soundOverlapPolicy();
    }

    /**
     * False while no server is bound, since the template sits in the server's game directory.
     */
    public boolean globalTemplateAvailable() {
        MinecraftServer bound = server;
        return bound != null && Files.isRegularFile(globalTemplate(bound));
    }

    /**
     * Binds the server and loads its world's settings, DEFAULT when the world has none. A world
     * with neither settings nor a generated pack is first filled from the global template, if one
     * is installed. Failures are logged and leave DEFAULT in place.
     */
    public synchronized void initializeServer(MinecraftServer server) {
        this.server = server;
        this.settings = EditorRuntimeSettings.DEFAULT;
        Path settingsFile = settingsFile(server);
        Path template = globalTemplate(server);
        if (!Files.exists(settingsFile) && !Files.exists(packDirectory(server)) && Files.isRegularFile(template)) {
            try {
                completeImport(install(server, template, false));
            } catch (IOException | RuntimeException exception) {
                TalentEditorMod.LOGGER.error("Could not apply the talent editor global template {}", template, exception);
            }
        }
        if (Files.isRegularFile(settingsFile)) {
            try {
                this.settings = readSettings(settingsFile);
            } catch (IOException | RuntimeException exception) {
                TalentEditorMod.LOGGER.error("Could not read talent editor settings {}", settingsFile, exception);
            }
        }
    }

    public synchronized void clearServer() {
        this.server = null;
        this.settings = EditorRuntimeSettings.DEFAULT;
    }

    /**
     * The file is written first; the new settings apply only once it is saved.
     */
    public synchronized void update(MinecraftServer server, EditorRuntimeSettings settings) throws IOException {
        Path file = settingsFile(server);
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(settingsJson(settings)), StandardCharsets.UTF_8);
        this.settings = settings;
    }

    public synchronized Path exportCurrent(MinecraftServer server) throws IOException {
        Path archive = gameDirectory(server).resolve("talent_editor").resolve("exports")
                .resolve(worldName(server) + "-" + EXPORT_STAMP.format(LocalDateTime.now()) + ".zip");
        writeArchive(server, archive);
        return archive;
    }

    /**
     * Replaces the global template with an export of this world.
     */
    public synchronized Path installGlobalTemplate(MinecraftServer server) throws IOException {
        Path template = globalTemplate(server);
        writeArchive(server, template);
        return template;
    }

    /**
     * Input is the archive path, optionally in quotes. Returns JSON with path (absolute), sha256
     * (of the archive file), world (the manifest's source world), counts of definitions by kind
     * and resources (files under resourcepack/assets/). A zip without manifest.json is refused.
     */
    public String previewImport(MinecraftServer server, String input) throws IOException {
        Path archive = Path.of(unquote(input.trim())).toAbsolutePath().normalize();
        JsonObject manifest = null;
        JsonObject counts = new JsonObject();
        COUNTED.forEach(key -> counts.addProperty(key, 0));
        int resources = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.equals(MANIFEST)) {
                    manifest = JsonParser.parseString(new String(zip.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                } else if (name.startsWith(RESOURCEPACK + "/assets/")) {
                    resources++;
                } else {
                    // datapack/data/<namespace>/talent_editor/<directory>/<path>.json
                    String[] parts = name.split("/");
                    if (parts.length >= 6 && parts[0].equals(DATAPACK) && parts[1].equals("data")
                            && parts[3].equals("talent_editor") && COUNTED.contains(parts[4])
                            && name.endsWith(".json")) {
                        counts.addProperty(parts[4], counts.get(parts[4]).getAsInt() + 1);
                    }
                }
            }
        }
        if (manifest == null) {
            throw new IOException("Not a talent editor archive (no " + MANIFEST + "): " + archive);
        }
        JsonObject preview = new JsonObject();
        preview.addProperty("path", archive.toString());
        preview.addProperty("sha256", sha256(archive));
        preview.addProperty("world", manifest.has("world") ? manifest.get("world").getAsString() : "");
        preview.add("counts", counts);
        preview.addProperty("resources", resources);
        return preview.toString();
    }

    /**
     * Input is the preview's confirmation token {"path", "sha256"}. The archive must still have
     * that hash. The replaced files stay in the staging folder until completeImport or
     * rollbackImport.
     */
    public synchronized ImportInstallation beginImport(MinecraftServer server, String input) throws IOException {
        JsonObject token = JsonParser.parseString(input).getAsJsonObject();
        Path archive = Path.of(token.get("path").getAsString());
        String expected = token.get("sha256").getAsString();
        if (!sha256(archive).equalsIgnoreCase(expected)) {
            throw new IOException("Archive changed since its preview: " + archive);
        }
        return install(server, archive, true);
    }

    /**
     * Puts back every replaced file. Throws when one could not be restored; the remaining ones
     * stay in the staging folder for another call.
     */
    public synchronized void rollbackImport(ImportInstallation installation) throws IOException {
        IOException failure = new IOException("Could not restore the files replaced by importing "
                + installation.archive());
        if (!installation.transaction.rollback(failure)) {
            throw failure;
        }
        try {
            deleteTree(installation.staging);
        } catch (IOException exception) {
            TalentEditorMod.LOGGER.warn("Could not remove talent editor staging files {}",
                    installation.staging, exception);
        }
    }

    /**
     * Applies the imported settings, then removes the staging folder with the replaced files.
     * Returns the archive path.
     */
    public synchronized String completeImport(ImportInstallation installation) throws IOException {
        installation.settings.ifPresent(imported -> this.settings = imported);
        deleteTree(installation.staging);
        return installation.archive().toString();
    }

    /**
     * Extracts the archive into a staging folder, then replaces the generated data pack, the
     * client resource pack (only with resources set) and the settings file with the parts the
     * archive has. Imported settings are read before anything is replaced. A failure puts back
     * what was already replaced.
     */
    private ImportInstallation install(MinecraftServer server, Path archive, boolean resources) throws IOException {
        Path staging = worldDirectory(server).resolve("talent_editor").resolve("imports")
                .resolve(UUID.randomUUID().toString());
        Path content = staging.resolve("content");
        PackInstallTransaction transaction = new PackInstallTransaction(new StagedFiles(staging.resolve("backups")));
        Optional<EditorRuntimeSettings> imported;
        try {
            extract(archive, content);
            imported = Files.isRegularFile(content.resolve(SETTINGS))
                    ? Optional.of(readSettings(content.resolve(SETTINGS)))
                    : Optional.empty();
            if (Files.isDirectory(content.resolve(DATAPACK))) {
                transaction.replace(content.resolve(DATAPACK), packDirectory(server));
            }
            if (resources && Files.isDirectory(content.resolve(RESOURCEPACK))) {
                transaction.replace(content.resolve(RESOURCEPACK), resourcePackDirectory(server));
            }
            if (imported.isPresent()) {
                transaction.replace(content.resolve(SETTINGS), settingsFile(server));
            }
        } catch (IOException | RuntimeException failure) {
            // The staging folder is kept when a backup could not be put back, since it holds it.
            if (transaction.rollback(failure)) {
                try {
                    deleteTree(staging);
                } catch (IOException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            throw failure;
        }
        return new ImportInstallation(archive, staging, transaction, imported);
    }

    private void writeArchive(MinecraftServer server, Path archive) throws IOException {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("world", worldName(server));
        Files.createDirectories(archive.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            writeEntry(zip, MANIFEST, GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            writeEntry(zip, SETTINGS, GSON.toJson(settingsJson(settings)).getBytes(StandardCharsets.UTF_8));
            Path pack = packDirectory(server);
            if (Files.isRegularFile(pack.resolve("pack.mcmeta"))) {
                writeEntry(zip, DATAPACK + "/pack.mcmeta", Files.readAllBytes(pack.resolve("pack.mcmeta")));
                addTree(zip, DATAPACK, pack, pack.resolve("data"));
            }
            Path resourcePack = resourcePackDirectory(server);
            addTree(zip, RESOURCEPACK, resourcePack, resourcePack);
        }
    }

    /**
     * Adds every file under start, named prefix/ plus its path relative to base. A missing start
     * adds nothing.
     */
    private static void addTree(ZipOutputStream zip, String prefix, Path base, Path start) throws IOException {
        if (!Files.isDirectory(start)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(start)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            StringBuilder name = new StringBuilder(prefix);
            for (Path part : base.relativize(file)) {
                name.append('/').append(part);
            }
            writeEntry(zip, name.toString(), Files.readAllBytes(file));
        }
    }

    private static void writeEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * Entries that would land outside the target folder are refused.
     */
    private static void extract(Path archive, Path target) throws IOException {
        Files.createDirectories(target);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path destination = target.resolve(entry.getName()).normalize();
                if (!destination.startsWith(target)) {
                    throw new IOException("Archive entry outside the archive: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    try (OutputStream output = Files.newOutputStream(destination)) {
                        zip.transferTo(output);
                    }
                }
            }
        }
    }

    /**
     * Missing keys take their DEFAULT value; unknown names throw.
     */
    private static EditorRuntimeSettings readSettings(Path file) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        EditorRuntimeSettings defaults = EditorRuntimeSettings.DEFAULT;
        return new EditorRuntimeSettings(
                json.has("automatic_synthesis")
                        ? json.get("automatic_synthesis").getAsBoolean()
                        : defaults.automaticSynthesis(),
                EditorRuntimeSettings.SynthesisSoundAudience.parse(text(json, "synthesis_sound_audience",
                        defaults.synthesisSoundAudience().serializedName())),
                EditorRuntimeSettings.SynthesisMessageAudience.parse(text(json, "synthesis_message_audience",
                        defaults.synthesisMessageAudience().serializedName())),
                EditorRuntimeSettings.SoundOverlapPolicy.parse(text(json, "sound_overlap_policy",
                        defaults.soundOverlapPolicy().serializedName())));
    }

    private static String text(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static JsonObject settingsJson(EditorRuntimeSettings settings) {
        JsonObject json = new JsonObject();
        json.addProperty("automatic_synthesis", settings.automaticSynthesis());
        json.addProperty("synthesis_sound_audience", settings.synthesisSoundAudience().serializedName());
        json.addProperty("synthesis_message_audience", settings.synthesisMessageAudience().serializedName());
        json.addProperty("sound_overlap_policy", settings.soundOverlapPolicy().serializedName());
        return json;
    }

    private static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path path : paths) {
            Files.delete(path);
        }
    }

    private Path packDirectory(MinecraftServer server) {
        return packStorage.datapacksRoot(server).resolve(PACK_NAME);
    }

    /**
     * The data packs folder sits directly in the world folder.
     */
    private Path worldDirectory(MinecraftServer server) {
        return packStorage.datapacksRoot(server).toAbsolutePath().getParent();
    }

    private String worldName(MinecraftServer server) {
        return worldDirectory(server).getFileName().toString();
    }

    private Path settingsFile(MinecraftServer server) {
        return worldDirectory(server).resolve("talent_editor").resolve(SETTINGS);
    }

    private static Path gameDirectory(MinecraftServer server) {
        return server.m_6237_().toPath();
    }

    private static Path globalTemplate(MinecraftServer server) {
        return gameDirectory(server).resolve("talent_editor").resolve("global_template.zip");
    }

    private static Path resourcePackDirectory(MinecraftServer server) {
        return gameDirectory(server).resolve("resourcepacks").resolve(PACK_NAME);
    }

    public enum ManagementAction {
        UPDATE_SETTINGS,
        EXPORT,
        INSTALL_GLOBAL,
        IMPORT,
        PREVIEW_IMPORT
    }

    public record ManagementResult(ManagementAction action, boolean successful, String detail) {
    }

    /**
     * A staged import: the archive, the staging folder holding the extracted archive and the
     * replaced files, the replacements to undo, and the settings to apply on completion.
     */
    public static final class ImportInstallation {
        private final Path archive;
        private final Path staging;
        private final PackInstallTransaction transaction;
        private final Optional<EditorRuntimeSettings> settings;

        private ImportInstallation(
                Path archive,
                Path staging,
                PackInstallTransaction transaction,
                Optional<EditorRuntimeSettings> settings) {
            this.archive = archive;
            this.staging = staging;
            this.transaction = transaction;
            this.settings = settings;
        }

        public Path archive() {
            return archive;
        }
    }

    /**
     * Replaced targets are moved into numbered backups under the staging folder; a target that did
     * not exist has no backup, and restoring it removes what the import put there.
     */
    private static final class StagedFiles implements PackInstallTransaction.Files {
        private final Path backups;
        private int next;

        private StagedFiles(Path backups) {
            this.backups = backups;
        }

        @Override
        public void prepare(Path target) throws IOException {
            Files.createDirectories(target.getParent());
        }

        @Override
        public Path backup(Path target) throws IOException {
            if (!Files.exists(target)) {
                return null;
            }
            Files.createDirectories(backups);
            Path backup = backups.resolve(Integer.toString(next++));
            Files.move(target, backup);
            return backup;
        }

        @Override
        public void install(Path source, Path target) throws IOException {
            Files.move(source, target);
        }

        @Override
        public void restore(Path target, Path backup) throws IOException {
            deleteTree(target);
            if (backup != null) {
                Files.move(backup, target);
            }
        }
    }
}
