/*
 * Keeps the raw definition set that backs the active compiled snapshot and lets the editor submit,
 * delete and undo single definitions against it. Each edit builds a candidate raw set, compiles
 * the whole set, writes or restores files through storage, and then applies the compiled result to
 * the snapshot repository; activeRaw moves to the candidate only when that apply is accepted.
 * Every method that changes activeRaw is synchronized, so this compile, persist and activate
 * sequence runs one call at a time, while plain reads go through the AtomicReference without the
 * lock. Deletion and undo results carry the prior raw set and file records, which
 * rollbackDeletion, rollbackUndo and completeUndo need later.
 */
package com.belmeza.talenteditor.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belmeza.talenteditor.compile.CompilationEnvironment;
import com.belmeza.talenteditor.compile.CompilationResult;
import com.belmeza.talenteditor.compile.RawDefinitionSet;
import com.belmeza.talenteditor.compile.TalentCompiler;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.domain.DefinitionReference;
import com.belmeza.talenteditor.runtime.ActivationOutcome;
import com.belmeza.talenteditor.runtime.SnapshotRepository;
import com.belmeza.talenteditor.validation.ValidationReport;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;

public final class DefinitionService {
    /**
     * The limit is counted in Java chars (UTF-16 units), so a 131073-char submission is rejected
     * before any parsing.
     */
    public static final int MAX_JSON_CHARACTERS = 131072;
    // Source tag recorded for definitions written by the editor
    private static final String GENERATED_NAMESPACE = "talent_editor_generated";

    private final TalentCompiler compiler;
    private final SnapshotRepository snapshots;
    private final EditorPackStorage storage;
    /**
     * Starts empty and holds the raw inputs of the last snapshot accepted through this service,
     * either a reload or an edit.
     */
    private final AtomicReference<RawDefinitionSet> activeRaw =
            new AtomicReference<>(RawDefinitionSet.empty());

    public DefinitionService(
            TalentCompiler compiler,
            SnapshotRepository snapshots,
            EditorPackStorage storage) {
        this.compiler = compiler;
        this.snapshots = snapshots;
        this.storage = storage;
    }

    /**
     * The whole reloaded set is compiled and applied; a rejected reload leaves the previous raw
     * set in place, so later edits still build on the last accepted inputs.
     */
    public synchronized ActivationOutcome acceptReload(
            RawDefinitionSet definitions,
            CompilationEnvironment environment) {
        CompilationResult compiled = compiler.compile(definitions, environment);
        ActivationOutcome outcome = snapshots.apply(compiled);
        if (outcome.accepted()) {
            activeRaw.set(definitions);
        }
        return outcome;
    }

    /**
     * Fixes the kind and delegates to submit; the pool, rarity, counter, layout and configured
     * item variants below work the same way.
     */
    public synchronized EditorSubmissionResult submitTalent(
            long baseRevision,
            ResourceLocation id,
            String jsonText,
            boolean commit,
            CompilationEnvironment environment,
            Path datapacksRoot) {
        return submit(
                DefinitionKind.TALENT,
                baseRevision,
                id,
                jsonText,
                commit,
                environment,
                datapacksRoot
        );
    }

    public synchronized EditorSubmissionResult submitPool(
            long baseRevision,
            ResourceLocation id,
            String jsonText,
            boolean commit,
            CompilationEnvironment environment,
            Path datapacksRoot) {
        return submit(
                DefinitionKind.POOL,
                baseRevision,
                id,
                jsonText,
                commit,
                environment,
                datapacksRoot
        );
    }

    public synchronized EditorSubmissionResult submitRarity(
            long baseRevision,
            ResourceLocation id,
            String jsonText,
            boolean commit,
            CompilationEnvironment environment,
            Path datapacksRoot) {
        return submit(
                DefinitionKind.RARITY,
                baseRevision,
                id,
                jsonText,
                commit,
                environment,
                datapacksRoot
        );
    }

    /**
     * Checks run in this order: kind, revision (commit only), size, JSON shape, then whole-set
     * compilation. Only a commit writes the file and activates the result. A preview (commit
     * false) stops after compilation and reports success with the unchanged active revision and
     * hash.
     */
    public synchronized EditorSubmissionResult submit(
            DefinitionKind kind,
            long baseRevision,
            ResourceLocation id,
            String jsonText,
            boolean commit,
            CompilationEnvironment environment,
            Path datapacksRoot) {
        // Category kinds throw instead of returning a rejection, so callers must filter them out
        // before calling.
        if (kind == DefinitionKind.TALENT_CATEGORY
                || kind == DefinitionKind.COUNTER_CATEGORY) {
            throw new IllegalArgumentException("Category indexes are not file-backed definitions");
        }
        // Labels report entries, e.g. kind ITEM with id a:b gives "configured item a:b", while
        // other kinds use their serialized name.
        String target = (kind == DefinitionKind.ITEM ? "configured item" : kind.serializedName()) + " " + id;
        // A stale base revision is tested only when committing, so previews still validate against
        // the current active set; a mismatch sets the conflict flag in the result.
        if (commit && baseRevision != snapshots.active().revision()) {
            return rejected(true,
                    ValidationReport.builder()
                            .error(
                                    "REVISION_CONFLICT",
                                    target,
                                    "$",
                                    "Editor was based on revision "
                                            + baseRevision
                                            + " but active revision is "
                                            + snapshots.active().revision())
                            .build());
        }
        if (jsonText.length() > MAX_JSON_CHARACTERS) {
            return rejected(false,
                    ValidationReport.builder()
                            .error(
                                    "JSON_SIZE_LIMIT",
                                    target,
                                    "$",
                                    "Definition exceeds " + MAX_JSON_CHARACTERS + " characters")
                            .build());
        }

        JsonObject json;
        // Gson reports malformed text as a runtime exception, which becomes a JSON_PARSE_FAILED
        // entry using the exception message, or "Invalid JSON" when the message is null.
        try {
            var parsed = JsonParser.parseString(jsonText);
            // Well-formed JSON whose root is an array or a primitive is rejected here.
            if (!parsed.isJsonObject()) {
                return rejected(false,
                        ValidationReport.builder()
                                .error("EXPECTED_ROOT_OBJECT", target, "$",
                                        "Definition root must be an object")
                                .build());
            }
            json = parsed.getAsJsonObject();
        } catch (RuntimeException exception) {
            return rejected(false,
                    ValidationReport.builder()
                            .error(
                                    "JSON_PARSE_FAILED",
                                    target,
                                    "$",
                                    exception.getMessage() == null
                                            ? "Invalid JSON"
                                            : exception.getMessage())
                            .build());
        }

        // The candidate is the active raw set with only this definition added or replaced and
        // tagged with the generated source, so compilation validates cross-references against
        // every other current definition.
        RawDefinitionSet candidateRaw = applyTargetState(
                activeRaw.get(),
                kind,
                id,
                Optional.of(json),
                GENERATED_NAMESPACE
        );
        CompilationResult compiled = compiler.compile(candidateRaw, environment);
        // A missing compiled candidate counts as failure even when the report has no errors; in
        // both cases the compiler's report is returned unchanged.
        if (compiled.report().hasErrors() || compiled.candidate().isEmpty()) {
            return rejected(false, compiled.report());
        }
        if (!commit) {
            return new EditorSubmissionResult(
                    true,
                    false,
                    false,
                    snapshots.active().revision(),
                    snapshots.active().contentHash(),
                    compiled.report());
        }

        // The file is written only after compilation passes and before activation; a write failure
        // returns the compile report plus PERSISTENCE_FAILED, falling back to the exception class
        // name when there is no message, and nothing is activated.
        try {
            switch (kind) {
                case TALENT -> storage.writeTalent(datapacksRoot, id, json);
                case POOL -> storage.writePool(datapacksRoot, id, json);
                case RARITY -> storage.writeRarity(datapacksRoot, id, json);
                case COUNTER -> storage.writeCounter(datapacksRoot, id, json);
                case LAYOUT -> storage.writeLayout(datapacksRoot, id, json);
                case ITEM -> storage.writeConfiguredItem(datapacksRoot, id, json);
                default -> throw new IllegalArgumentException("Unsupported definition kind");
            }
        } catch (Exception exception) {
            return rejected(false,
                    ValidationReport.builder()
                            .addAll(compiled.report())
                            .error(
                                    "PERSISTENCE_FAILED",
                                    target,
                                    "$",
                                    exception.getMessage() == null
                                            ? exception.getClass().getSimpleName()
                                            : exception.getMessage())
                            .build());
        }

        // activeRaw advances only on acceptance; the first two result flags both mirror
        // acceptance, the conflict flag is false, and the revision and hash come from the
        // activation outcome.
        ActivationOutcome outcome = snapshots.apply(compiled);
        if (outcome.accepted()) {
            activeRaw.set(candidateRaw);
        }
        return new EditorSubmissionResult(
                outcome.accepted(),
                outcome.accepted(),
                false,
                outcome.activeRevision(),
                outcome.activeHash(),
                compiled.report());
    }

    /**
     * Returns the current instance without taking the lock and without copying it.
     */
    public RawDefinitionSet activeRaw() {
        return activeRaw.get();
    }

    public synchronized EditorSubmissionResult submitCounter(
            long baseRevision,
            ResourceLocation id,
            String jsonText,
            boolean commit,
            CompilationEnvironment environment,
            Path datapacksRoot) {
        return submit(
                DefinitionKind.COUNTER,
                baseRevision,
                id,
                jsonText,
                commit,
                environment,
                datapacksRoot
        );
    }

    public synchronized EditorSubmissionResult submitLayout(
            long baseRevision,
            ResourceLocation id,
            String jsonText,
            boolean commit,
            CompilationEnvironment environment,
            Path datapacksRoot) {
        return submit(
                DefinitionKind.LAYOUT,
                baseRevision,
                id,
                jsonText,
                commit,
                environment,
                datapacksRoot
        );
    }

    public synchronized EditorSubmissionResult submitConfiguredItem(
            long baseRevision,
            ResourceLocation id,
            String jsonText,
            boolean commit,
            CompilationEnvironment environment,
            Path datapacksRoot) {
        return submit(
                DefinitionKind.ITEM,
                baseRevision,
                id,
                jsonText,
                commit,
                environment,
                datapacksRoot
        );
    }

    /**
     * Each finder looks the id up in the current raw maps and returns a deep copy, so editing the
     * returned JSON never changes the stored definition; an unknown id gives an empty result.
     */
    public Optional<JsonObject> findTalent(ResourceLocation id) {
        JsonObject value = activeRaw.get().talents().get(id);
        return value == null ? Optional.empty() : Optional.of(value.deepCopy());
    }

    public Optional<JsonObject> findPool(ResourceLocation id) {
        JsonObject value = activeRaw.get().pools().get(id);
        return value == null ? Optional.empty() : Optional.of(value.deepCopy());
    }

    public Optional<JsonObject> findRarity(ResourceLocation id) {
        JsonObject value = activeRaw.get().rarities().get(id);
        return value == null ? Optional.empty() : Optional.of(value.deepCopy());
    }

    public Optional<JsonObject> findCounter(ResourceLocation id) {
        JsonObject value = activeRaw.get().counters().get(id);
        return value == null ? Optional.empty() : Optional.of(value.deepCopy());
    }

    public Optional<JsonObject> findLayout(ResourceLocation id) {
        JsonObject value = activeRaw.get().layouts().get(id);
        return value == null ? Optional.empty() : Optional.of(value.deepCopy());
    }

    public Optional<JsonObject> findConfiguredItem(ResourceLocation id) {
        JsonObject value = activeRaw.get().configuredItems().get(id);
        return value == null ? Optional.empty() : Optional.of(value.deepCopy());
    }

    /**
     * Checks run in this order: revision, kind, existence, generated source, blocking references,
     * compilation without the definition, file recovery through storage, and activation. Every
     * rejection reports the revision that was active when the call began, except an activation
     * rejection, which reports the repository's revision after the attempt.
     */
    public synchronized DefinitionDeletionResult deleteDefinition(
            long baseRevision,
            DefinitionKind kind,
            ResourceLocation id,
            CompilationEnvironment environment,
            Path datapacksRoot) {
        long active = snapshots.active().revision();
        // Unlike submit, the base revision is always checked here.
        if (baseRevision != active) {
            return DefinitionDeletionResult.rejected(
                    DefinitionDeletionStatus.REVISION_CONFLICT, kind, id, active, List.of());
        }
        if (kind == DefinitionKind.TALENT_CATEGORY
                || kind == DefinitionKind.COUNTER_CATEGORY) {
            return DefinitionDeletionResult.rejected(
                    DefinitionDeletionStatus.INVALID_KIND, kind, id, active, List.of());
        }
        RawDefinitionSet beforeRaw = activeRaw.get();
        if (!beforeRaw.contains(kind, id)) {
            return DefinitionDeletionResult.rejected(
                    DefinitionDeletionStatus.NOT_FOUND, kind, id, active, List.of());
        }
        // Only entries whose recorded source storage treats as generated can be deleted; anything
        // else is reported as NOT_GENERATED.
        if (!EditorPackStorage.isGeneratedSource(beforeRaw.source(kind, id))) {
            return DefinitionDeletionResult.rejected(
                    DefinitionDeletionStatus.NOT_GENERATED, kind, id, active, List.of());
        }
        // References from the definition to itself are dropped so they don't block deletion; any
        // other referencer, such as a different definition naming this id, blocks it and is
        // returned in the result.
        List<DefinitionReference> blockingReferences = snapshots.active()
                .referencesTo(kind, id).stream()
                .filter(reference -> reference.sourceKind() != kind
                        || !reference.sourceId().equals(id))
                .toList();
        if (!blockingReferences.isEmpty()) {
            return DefinitionDeletionResult.rejected(
                    DefinitionDeletionStatus.BLOCKED_REFERENCES,
                    kind,
                    id,
                    active,
                    blockingReferences);
        }

        // The whole set must still compile without the definition; otherwise the result is
        // VALIDATION_FAILED and storage is never touched.
        RawDefinitionSet candidate = beforeRaw.without(kind, id);
        CompilationResult compiled = compiler.compile(candidate, environment);
        if (compiled.report().hasErrors() || compiled.candidate().isEmpty()) {
            return DefinitionDeletionResult.rejected(
                    DefinitionDeletionStatus.VALIDATION_FAILED, kind, id, active, List.of());
        }
        EditorPackStorage.RecoveredDefinition recovered;
        try {
            // Storage runs only after validation passes; any exception here becomes IO_FAILED and
            // nothing is activated.
            recovered = storage.recoverDefinition(datapacksRoot, kind, id);
        } catch (Exception exception) {
            return DefinitionDeletionResult.rejected(
                    DefinitionDeletionStatus.IO_FAILED, kind, id, active, List.of());
        }
        ActivationOutcome outcome = snapshots.apply(compiled);
        if (!outcome.accepted()) {
            // When activation is rejected, restoring the recovered files is attempted and any
            // failure of that restore is swallowed.
            try {
                storage.restoreRecovered(recovered);
            } catch (Exception ignored) {
            }
            return DefinitionDeletionResult.rejected(
                    DefinitionDeletionStatus.VALIDATION_FAILED,
                    kind,
                    id,
                    snapshots.active().revision(),
                    List.of());
        }
        // The success result carries the recovered file data and the pre-deletion raw set, the two
        // inputs rollbackDeletion requires.
        activeRaw.set(candidate);
        return new DefinitionDeletionResult(
                DefinitionDeletionStatus.DELETED,
                kind,
                id,
                outcome.activeRevision(),
                List.of(),
                Optional.of(recovered),
                Optional.of(beforeRaw));
    }

    /**
     * Returns false unless the result is a DELETED one with both recovery parts. Only the deleted
     * entry is copied back from the pre-deletion set onto the current activeRaw, so changes made
     * since then to other definitions are kept. Order is compile, restore files, activate, and any
     * exception yields false.
     */
    public synchronized boolean rollbackDeletion(
            DefinitionDeletionResult result,
            CompilationEnvironment environment) {
        if (!result.deleted()
                || result.recovered().isEmpty()
                || result.rollbackDefinitions().isEmpty()) {
            return false;
        }
        try {
            RawDefinitionSet restoredDefinitions = result.rollbackDefinitions().orElseThrow();
            RawDefinitionSet restored = restoreDeletedDefinition(
                    activeRaw.get(),
                    restoredDefinitions,
                    result.kind(),
                    result.id());
            CompilationResult compiled = compiler.compile(restored, environment);
            if (compiled.report().hasErrors() || compiled.candidate().isEmpty()) {
                return false;
            }
            // Files are restored only after the restored set compiles.
            storage.restoreRecovered(result.recovered().orElseThrow());
            ActivationOutcome outcome = snapshots.apply(compiled);
            if (!outcome.accepted()) {
                return false;
            }
            activeRaw.set(restored);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks run in this order: revision, undo plan from storage, target staleness, blocking
     * references, compilation, file change, and activation. On success the result carries the
     * plan, file change and prior raw set for completeUndo or rollbackUndo.
     */
    public synchronized DefinitionUndoResult undoTransaction(
            long baseRevision,
            UUID transactionId,
            CompilationEnvironment environment,
            Path datapacksRoot) {
        long active = snapshots.active().revision();
        if (baseRevision != active) {
            return DefinitionUndoResult.rejected(
                    DefinitionUndoStatus.REVISION_CONFLICT, transactionId, active);
        }
        var preparation = storage.prepareUndo(datapacksRoot, transactionId);
        // With no plan, the rejection status comes directly from the storage preparation.
        if (preparation.plan().isEmpty()) {
            return DefinitionUndoResult.rejected(
                    preparation.status(), transactionId, active);
        }
        EditorPackStorage.UndoPlan plan = preparation.plan().orElseThrow();
        RawDefinitionSet beforeRaw = activeRaw.get();
        // When the plan records a resulting definition, that definition must still be present and
        // have a generated source; if it has since been removed or replaced from another source,
        // the undo is STALE_TARGET.
        if (plan.afterDefinition().isPresent()
                && (!beforeRaw.contains(plan.kind(), plan.definitionId())
                || !EditorPackStorage.isGeneratedSource(
                beforeRaw.source(plan.kind(), plan.definitionId())))) {
            return DefinitionUndoResult.rejected(
                    DefinitionUndoStatus.STALE_TARGET, transactionId, active);
        }
        // An empty before-state means the undo removes the definition, so the same non-self
        // reference check as deletion applies.
        if (plan.beforeDefinition().isEmpty()) {
            List<DefinitionReference> references = snapshots.active()
                    .referencesTo(plan.kind(), plan.definitionId()).stream()
                    .filter(reference -> reference.sourceKind() != plan.kind()
                            || !reference.sourceId().equals(plan.definitionId()))
                    .toList();
            if (!references.isEmpty()) {
                return DefinitionUndoResult.rejected(
                        DefinitionUndoStatus.BLOCKED_REFERENCES, transactionId, active);
            }
        }

        // Sets the target back to its before-state JSON, or removes it when there is none, leaving
        // every other entry as it is.
        RawDefinitionSet candidate = applyTargetState(
                beforeRaw,
                plan.kind(),
                plan.definitionId(),
                plan.beforeDefinition(),
                GENERATED_NAMESPACE);
        CompilationResult compiled = compiler.compile(candidate, environment);
        if (compiled.report().hasErrors() || compiled.candidate().isEmpty()) {
            return DefinitionUndoResult.rejected(
                    DefinitionUndoStatus.VALIDATION_FAILED, transactionId, active);
        }
        EditorPackStorage.UndoFileChange fileChange;
        try {
            fileChange = storage.applyUndo(plan);
        } catch (Exception exception) {
            return DefinitionUndoResult.rejected(
                    DefinitionUndoStatus.IO_FAILED, transactionId, active);
        }
        // When activation is rejected, the file change is rolled back and the boolean returned by
        // that rollback is not checked.
        ActivationOutcome outcome = snapshots.apply(compiled);
        if (!outcome.accepted()) {
            storage.rollbackUndo(fileChange);
            return DefinitionUndoResult.rejected(
                    DefinitionUndoStatus.VALIDATION_FAILED,
                    transactionId,
                    snapshots.active().revision());
        }
        activeRaw.set(candidate);
        return new DefinitionUndoResult(
                DefinitionUndoStatus.UNDONE,
                transactionId,
                outcome.activeRevision(),
                Optional.of(plan),
                Optional.of(fileChange),
                Optional.of(beforeRaw));
    }

    /**
     * Only an UNDONE result with a plan is finalized, and only through storage; activeRaw and the
     * snapshot are not touched, and any exception gives false.
     */
    public synchronized boolean completeUndo(DefinitionUndoResult result) {
        if (!result.undone() || result.plan().isEmpty()) {
            return false;
        }
        try {
            storage.completeUndo(result.plan().orElseThrow());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * All three optionals plus the UNDONE status are required; otherwise nothing happens and the
     * method returns false.
     */
    public synchronized boolean rollbackUndo(
            DefinitionUndoResult result,
            CompilationEnvironment environment) {
        if (!result.undone()
                || result.fileChange().isEmpty()
                || result.rollbackDefinitions().isEmpty()
                || result.plan().isEmpty()) {
            return false;
        }
        EditorPackStorage.UndoPlan plan = result.plan().orElseThrow();
        RawDefinitionSet desired = result.rollbackDefinitions().orElseThrow();
        // If the pre-undo set held the definition, its JSON and original source are put back onto
        // the current set; otherwise the definition is removed. Only that one entry changes.
        RawDefinitionSet restored = desired.contains(plan.kind(), plan.definitionId())
                ? applyTargetState(
                activeRaw.get(),
                plan.kind(),
                plan.definitionId(),
                definition(desired, plan.kind(), plan.definitionId()),
                desired.source(plan.kind(), plan.definitionId()))
                : activeRaw.get().without(plan.kind(), plan.definitionId());
        CompilationResult compiled = compiler.compile(restored, environment);
        if (compiled.report().hasErrors() || compiled.candidate().isEmpty()) {
            return false;
        }
        // Files are rolled back only after compilation passes, and a false result from storage
        // stops the method before activation.
        if (!storage.rollbackUndo(result.fileChange().orElseThrow())) {
            return false;
        }
        ActivationOutcome outcome = snapshots.apply(compiled);
        if (!outcome.accepted()) {
            return false;
        }
        activeRaw.set(restored);
        return true;
    }

    /**
     * Copies the entry and its source from previous onto current; if previous lacks the id, the
     * definition lookup is empty and the entry is removed from current instead.
     */
    private static RawDefinitionSet restoreDeletedDefinition(
            RawDefinitionSet current,
            RawDefinitionSet previous,
            DefinitionKind kind,
            ResourceLocation id) {
        return applyTargetState(
                current,
                kind,
                id,
                definition(previous, kind, id),
                previous.source(kind, id));
    }

    /**
     * Gives an empty result for category kinds and for ids missing from the chosen map.
     */
    private static Optional<JsonObject> definition(
            RawDefinitionSet raw,
            DefinitionKind kind,
            ResourceLocation id) {
        return Optional.ofNullable(switch (kind) {
            case TALENT -> raw.talents().get(id);
            case POOL -> raw.pools().get(id);
            case RARITY -> raw.rarities().get(id);
            case COUNTER -> raw.counters().get(id);
            case LAYOUT -> raw.layouts().get(id);
            case ITEM -> raw.configuredItems().get(id);
            case TALENT_CATEGORY, COUNTER_CATEGORY -> null;
        });
    }

    /**
     * An empty definition removes the entry; otherwise the kind's with method is called on current
     * with the given source. Category kinds throw.
     */
    private static RawDefinitionSet applyTargetState(
            RawDefinitionSet current,
            DefinitionKind kind,
            ResourceLocation id,
            Optional<JsonObject> definition,
            String source) {
        if (definition.isEmpty()) {
            return current.without(kind, id);
        }
        JsonObject target = definition.orElseThrow();
        return switch (kind) {
            case TALENT -> current.withTalent(id, target, source);
            case POOL -> current.withPool(id, target, source);
            case RARITY -> current.withRarity(id, target, source);
            case COUNTER -> current.withCounter(id, target, source);
            case LAYOUT -> current.withLayout(id, target, source);
            case ITEM -> current.withConfiguredItem(id, target, source);
            case TALENT_CATEGORY, COUNTER_CATEGORY ->
                    throw new IllegalArgumentException("Category indexes are not file-backed definitions");
        };
    }

    /**
     * Both success flags are false, the conflict flag is passed in, and the result reports the
     * repository's current revision and hash.
     */
    private EditorSubmissionResult rejected(
            boolean conflict,
            ValidationReport report) {
        return new EditorSubmissionResult(
                false,
                false,
                conflict,
                snapshots.active().revision(),
                snapshots.active().contentHash(),
                report);
    }
}
