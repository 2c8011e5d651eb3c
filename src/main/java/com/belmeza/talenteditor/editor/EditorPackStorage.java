package com.belmeza.talenteditor.editor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belmeza.talenteditor.domain.DefinitionKind;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Files of the editor-generated data pack under the world's data packs folder, and the
 * transaction history kept beside its data. The pack is laid out as DefinitionReloadListener reads
 * it: data/&lt;namespace&gt;/talent_editor/&lt;kind directory&gt;/&lt;path&gt;.json, so a saved definition
 * comes back under the same id on the next reload. The history is history.json at the pack root,
 * outside data/, so the reload never sees it; it holds, oldest first, at most HISTORY_LIMIT
 * transactions with the definition before and after each one.
 */
public final class EditorPackStorage {
    private static final String PACK_NAME = "talent_editor_generated";
    // The id the pack repository gives a folder under the world's data packs folder.
    private static final String PACK_ID = "file/" + PACK_NAME;
    private static final String HISTORY_FILE = "history.json";
    private static final int HISTORY_LIMIT = 100;
    // Data pack format of Minecraft 1.20.1.
    private static final int PACK_FORMAT = 15;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public EditorPackStorage() {
    }

    /**
     * Accepts the editor's own source tag and the pack id with a "file/" or any other path prefix,
     * with backslashes read as slashes.
     */
    public static boolean isGeneratedSource(String source) {
        String normalized = source.replace('\\', '/');
        return normalized.equals(PACK_NAME)
                || normalized.equals(PACK_ID)
                || normalized.endsWith("/" + PACK_NAME);
    }

    public Path datapacksRoot(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78180_);
    }

    /**
     * Rescans the pack repository and, when the generated pack is not selected yet, reloads the
     * data packs with it added last, so it wins over the other packs. An already selected pack
     * gives a completed future without a reload. A pack the rescan does not find throws here,
     * before any future exists.
     */
    public CompletableFuture<Void> ensureSelected(MinecraftServer server) {
        PackRepository repository = server.m_129891_();
        repository.m_10506_();
        if (!repository.m_10514_().contains(PACK_ID)) {
            throw new IllegalStateException("Data pack " + PACK_ID + " was not found");
        }
        if (repository.m_10523_().contains(PACK_ID)) {
            return CompletableFuture.completedFuture(null);
        }
        return server.m_129861_(withGeneratedPack(repository));
    }

    /**
     * Always reloads. The generated pack is added to the selection when the rescan finds it; when
     * it is gone (an import rolled back to a world without one), the other packs are reloaded
     * alone.
     */
    public CompletableFuture<Void> selectAndReload(MinecraftServer server) {
        PackRepository repository = server.m_129891_();
        repository.m_10506_();
        return server.m_129861_(withGeneratedPack(repository));
    }

    private static List<String> withGeneratedPack(PackRepository repository) {
        List<String> selected = new ArrayList<>(repository.m_10523_());
        if (repository.m_10514_().contains(PACK_ID) && !selected.contains(PACK_ID)) {
            selected.add(PACK_ID);
        }
        return selected;
    }

    /**
     * Newest first. canUndo is true for a committed transaction that no later committed
     * transaction on the same definition follows, which is what prepareUndo accepts.
     */
    public synchronized List<EditorTransactionSummary> history(Path datapacksRoot) throws IOException {
        List<Transaction> transactions = readHistory(datapacksRoot.resolve(PACK_NAME));
        List<EditorTransactionSummary> rows = new ArrayList<>();
        for (int index = transactions.size() - 1; index >= 0 && rows.size() < HISTORY_LIMIT; index--) {
            Transaction transaction = transactions.get(index);
            rows.add(new EditorTransactionSummary(
                    transaction.id(),
                    transaction.operation(),
                    transaction.kind(),
                    transaction.definitionId(),
                    transaction.timestamp(),
                    transaction.state(),
                    latestCommitted(transactions, index)));
        }
        return rows;
    }

    public void writeTalent(Path datapacksRoot, ResourceLocation id, JsonObject json) throws IOException {
        write(datapacksRoot, DefinitionKind.TALENT, id, json);
    }

    public void writePool(Path datapacksRoot, ResourceLocation id, JsonObject json) throws IOException {
        write(datapacksRoot, DefinitionKind.POOL, id, json);
    }

    public void writeRarity(Path datapacksRoot, ResourceLocation id, JsonObject json) throws IOException {
        write(datapacksRoot, DefinitionKind.RARITY, id, json);
    }

    public void writeCounter(Path datapacksRoot, ResourceLocation id, JsonObject json) throws IOException {
        write(datapacksRoot, DefinitionKind.COUNTER, id, json);
    }

    public void writeLayout(Path datapacksRoot, ResourceLocation id, JsonObject json) throws IOException {
        write(datapacksRoot, DefinitionKind.LAYOUT, id, json);
    }

    public void writeConfiguredItem(Path datapacksRoot, ResourceLocation id, JsonObject json) throws IOException {
        write(datapacksRoot, DefinitionKind.ITEM, id, json);
    }

    /**
     * Writes the file, then records CREATE (no file before) or UPDATE. If the history cannot be
     * written, the file is put back as it was and the failure is thrown.
     */
    private synchronized void write(Path datapacksRoot, DefinitionKind kind, ResourceLocation id, JsonObject json)
            throws IOException {
        Path pack = datapacksRoot.resolve(PACK_NAME);
        ensurePackMetadata(pack);
        Path file = definitionFile(pack, kind, id);
        Optional<byte[]> previous = readBytes(file);
        Optional<JsonObject> before = previous.map(EditorPackStorage::parseObject);
        writeText(file, GSON.toJson(json));
        try {
            record(pack, new Transaction(
                    UUID.randomUUID(),
                    before.isPresent() ? EditorTransactionOperation.UPDATE : EditorTransactionOperation.CREATE,
                    kind,
                    id,
                    System.currentTimeMillis(),
                    EditorTransactionState.COMMITTED,
                    before,
                    Optional.of(json.deepCopy())));
        } catch (IOException | RuntimeException failure) {
            putBack(file, previous, failure);
            throw failure;
        }
    }

    /**
     * Deletes the definition's file and records a DELETE transaction holding its content, so an
     * undo can bring it back. The returned value lets restoreRecovered put the file back at once.
     */
    public synchronized RecoveredDefinition recoverDefinition(
            Path datapacksRoot,
            DefinitionKind kind,
            ResourceLocation id) throws IOException {
        Path pack = datapacksRoot.resolve(PACK_NAME);
        Path file = definitionFile(pack, kind, id);
        byte[] content = Files.readAllBytes(file);
        UUID transactionId = UUID.randomUUID();
        Files.delete(file);
        try {
            record(pack, new Transaction(
                    transactionId,
                    EditorTransactionOperation.DELETE,
                    kind,
                    id,
                    System.currentTimeMillis(),
                    EditorTransactionState.COMMITTED,
                    Optional.of(parseObject(content)),
                    Optional.empty()));
        } catch (IOException | RuntimeException failure) {
            putBack(file, Optional.of(content), failure);
            throw failure;
        }
        return new RecoveredDefinition(pack, file, content, transactionId);
    }

    /**
     * Writes the file back and marks its DELETE transaction ROLLED_BACK, since the deletion never
     * took effect.
     */
    public synchronized void restoreRecovered(RecoveredDefinition recovered) throws IOException {
        writeBytes(recovered.file(), recovered.content());
        changeState(recovered.pack(), recovered.transactionId(), EditorTransactionState.ROLLED_BACK);
    }

    /**
     * Never throws: an unreadable history gives IO_FAILED. Unknown ids give NOT_FOUND, undone or
     * rolled-back transactions ALREADY_UNDONE, and a transaction that a later committed one on the
     * same definition follows STALE_TARGET (the later one must be undone first).
     */
    public synchronized UndoPreparation prepareUndo(Path datapacksRoot, UUID transactionId) {
        Path pack = datapacksRoot.resolve(PACK_NAME);
        List<Transaction> transactions;
        try {
            transactions = readHistory(pack);
        } catch (IOException | RuntimeException exception) {
            return UndoPreparation.rejected(DefinitionUndoStatus.IO_FAILED);
        }
        int index = indexOf(transactions, transactionId);
        if (index < 0) {
            return UndoPreparation.rejected(DefinitionUndoStatus.NOT_FOUND);
        }
        Transaction transaction = transactions.get(index);
        if (transaction.state() != EditorTransactionState.COMMITTED) {
            return UndoPreparation.rejected(DefinitionUndoStatus.ALREADY_UNDONE);
        }
        if (!latestCommitted(transactions, index)) {
            return UndoPreparation.rejected(DefinitionUndoStatus.STALE_TARGET);
        }
        return new UndoPreparation(Optional.of(new UndoPlan(
                pack,
                transaction.id(),
                transaction.kind(),
                transaction.definitionId(),
                transaction.before(),
                transaction.after())), DefinitionUndoStatus.UNDONE);
    }

    /**
     * Puts the definition's file back to its state before the transaction: rewritten when it had
     * one, deleted when the transaction created it. The returned change remembers the file as it
     * was, for rollbackUndo.
     */
    public synchronized UndoFileChange applyUndo(UndoPlan plan) throws IOException {
        Path file = definitionFile(plan.pack(), plan.kind(), plan.definitionId());
        Optional<byte[]> previous = readBytes(file);
        if (plan.beforeDefinition().isPresent()) {
            ensurePackMetadata(plan.pack());
            writeText(file, GSON.toJson(plan.beforeDefinition().orElseThrow()));
        } else {
            Files.deleteIfExists(file);
        }
        return new UndoFileChange(file, previous);
    }

    /**
     * Returns the file to what applyUndo found. False when that fails; nothing is thrown.
     */
    public synchronized boolean rollbackUndo(UndoFileChange change) {
        try {
            if (change.previous().isPresent()) {
                writeBytes(change.file(), change.previous().orElseThrow());
            } else {
                Files.deleteIfExists(change.file());
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    public synchronized void completeUndo(UndoPlan plan) throws IOException {
        changeState(plan.pack(), plan.transactionId(), EditorTransactionState.UNDONE);
    }

    private static Path definitionFile(Path pack, DefinitionKind kind, ResourceLocation id) {
        String directory = switch (kind) {
            case TALENT -> "talents";
            case POOL -> "pools";
            case RARITY -> "rarities";
            case COUNTER -> "counters";
            case LAYOUT -> "layouts";
            case ITEM -> "items";
            case TALENT_CATEGORY, COUNTER_CATEGORY ->
                    throw new IllegalArgumentException("Category indexes are not file-backed definitions");
        };
        return pack.resolve("data").resolve(id.m_135827_()).resolve("talent_editor").resolve(directory)
                .resolve(id.m_135815_() + ".json");
    }

    /**
     * A pack folder without pack.mcmeta is not listed by the pack repository, so it is written
     * with the first definition.
     */
    private static void ensurePackMetadata(Path pack) throws IOException {
        Path metadata = pack.resolve("pack.mcmeta");
        if (Files.exists(metadata)) {
            return;
        }
        JsonObject description = new JsonObject();
        description.addProperty("pack_format", PACK_FORMAT);
        description.addProperty("description", "Talent Editor generated definitions");
        JsonObject root = new JsonObject();
        root.add("pack", description);
        writeText(metadata, GSON.toJson(root));
    }

    /**
     * True for a committed transaction that no later committed transaction on the same definition
     * follows.
     */
    private static boolean latestCommitted(List<Transaction> transactions, int index) {
        Transaction transaction = transactions.get(index);
        if (transaction.state() != EditorTransactionState.COMMITTED) {
            return false;
        }
        for (int later = index + 1; later < transactions.size(); later++) {
            Transaction other = transactions.get(later);
            if (other.state() == EditorTransactionState.COMMITTED
                    && other.kind() == transaction.kind()
                    && other.definitionId().equals(transaction.definitionId())) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(List<Transaction> transactions, UUID transactionId) {
        for (int index = 0; index < transactions.size(); index++) {
            if (transactions.get(index).id().equals(transactionId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Appends, dropping the oldest entries beyond HISTORY_LIMIT.
     */
    private static void record(Path pack, Transaction transaction) throws IOException {
        List<Transaction> transactions = readHistory(pack);
        transactions.add(transaction);
        while (transactions.size() > HISTORY_LIMIT) {
            transactions.remove(0);
        }
        writeHistory(pack, transactions);
    }

    private static void changeState(Path pack, UUID transactionId, EditorTransactionState state) throws IOException {
        List<Transaction> transactions = readHistory(pack);
        int index = indexOf(transactions, transactionId);
        if (index < 0) {
            throw new IOException("Transaction " + transactionId + " is no longer in the history");
        }
        transactions.set(index, transactions.get(index).withState(state));
        writeHistory(pack, transactions);
    }

    /**
     * A missing history file is an empty history.
     */
    private static List<Transaction> readHistory(Path pack) throws IOException {
        Path file = pack.resolve(HISTORY_FILE);
        List<Transaction> transactions = new ArrayList<>();
        if (!Files.exists(file)) {
            return transactions;
        }
        JsonObject root = parseObject(Files.readAllBytes(file));
        for (JsonElement element : root.getAsJsonArray("transactions")) {
            JsonObject entry = element.getAsJsonObject();
            transactions.add(new Transaction(
                    UUID.fromString(entry.get("id").getAsString()),
                    EditorTransactionOperation.valueOf(entry.get("operation").getAsString()),
                    DefinitionKind.valueOf(entry.get("kind").getAsString()),
                    new ResourceLocation(entry.get("definition").getAsString()),
                    entry.get("timestamp").getAsLong(),
                    EditorTransactionState.valueOf(entry.get("state").getAsString()),
                    entry.has("before") ? Optional.of(entry.getAsJsonObject("before")) : Optional.empty(),
                    entry.has("after") ? Optional.of(entry.getAsJsonObject("after")) : Optional.empty()));
        }
        return transactions;
    }

    private static void writeHistory(Path pack, List<Transaction> transactions) throws IOException {
        JsonArray entries = new JsonArray();
        for (Transaction transaction : transactions) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", transaction.id().toString());
            entry.addProperty("operation", transaction.operation().name());
            entry.addProperty("kind", transaction.kind().name());
            entry.addProperty("definition", transaction.definitionId().toString());
            entry.addProperty("timestamp", transaction.timestamp());
            entry.addProperty("state", transaction.state().name());
            transaction.before().ifPresent(before -> entry.add("before", before));
            transaction.after().ifPresent(after -> entry.add("after", after));
            entries.add(entry);
        }
        JsonObject root = new JsonObject();
        root.add("transactions", entries);
        writeText(pack.resolve(HISTORY_FILE), GSON.toJson(root));
    }

    private static JsonObject parseObject(byte[] content) {
        return JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Optional<byte[]> readBytes(Path file) throws IOException {
        return Files.exists(file) ? Optional.of(Files.readAllBytes(file)) : Optional.empty();
    }

    private static void writeText(Path file, String text) throws IOException {
        writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBytes(Path file, byte[] content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /**
     * Restores a file to its earlier content, or removes it when there was none. A failure here is
     * attached to the original one.
     */
    private static void putBack(Path file, Optional<byte[]> previous, Exception failure) {
        try {
            if (previous.isPresent()) {
                writeBytes(file, previous.orElseThrow());
            } else {
                Files.deleteIfExists(file);
            }
        } catch (IOException | RuntimeException restoreFailure) {
            failure.addSuppressed(restoreFailure);
        }
    }

    /**
     * A definition taken out by recoverDefinition: its file, the file's bytes and the DELETE
     * transaction that recorded it.
     */
    public record RecoveredDefinition(Path pack, Path file, byte[] content, UUID transactionId) {
    }

    /**
     * Either a plan, or the status that refuses the undo.
     */
    public record UndoPreparation(Optional<UndoPlan> plan, DefinitionUndoStatus status) {
        private static UndoPreparation rejected(DefinitionUndoStatus status) {
            return new UndoPreparation(Optional.empty(), status);
        }
    }

    /**
     * The definition before and after the transaction. An empty before means the transaction
     * created it; an empty after means it deleted it.
     */
    public record UndoPlan(
            Path pack,
            UUID transactionId,
            DefinitionKind kind,
            ResourceLocation definitionId,
            Optional<JsonObject> beforeDefinition,
            Optional<JsonObject> afterDefinition) {
    }

    /**
     * The file applyUndo changed and its bytes before that, empty when it did not exist.
     */
    public record UndoFileChange(Path file, Optional<byte[]> previous) {
    }

    private record Transaction(
            UUID id,
            EditorTransactionOperation operation,
            DefinitionKind kind,
            ResourceLocation definitionId,
            long timestamp,
            EditorTransactionState state,
            Optional<JsonObject> before,
            Optional<JsonObject> after) {
        Transaction withState(EditorTransactionState newState) {
            return new Transaction(id, operation, kind, definitionId, timestamp, newState, before, after);
        }
    }
}
