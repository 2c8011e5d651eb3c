/*
 * Loads talent-editor JSON definitions from six resource directories into a RawDefinitionSet, then
 * hands that set to DefinitionService and logs the outcome. The first override reads rarities,
 * talents, pools, counters, layouts and items. Per-file problems become ValidationIssue errors
 * instead of exceptions, and the returned set is what the reload framework passes to the second
 * override. The second override submits the set with a freshly captured
 * ForgeCompilationEnvironment and logs every issue from the last report at its severity. It then
 * logs either the accepted snapshot's sizes or the revision that was kept.
 */
package com.belmeza.talenteditor.reload;

import com.google.gson.JsonParser;
import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.compile.RawDefinitionSet;
import com.belmeza.talenteditor.editor.DefinitionService;
import com.belmeza.talenteditor.forge.ForgeCompilationEnvironment;
import com.belmeza.talenteditor.validation.ValidationIssue;
import com.belmeza.talenteditor.validation.ValidationSeverity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class DefinitionReloadListener extends SimplePreparableReloadListener<RawDefinitionSet> {
    /**
     * Common directory root; each category directory below it fills one map keyed by definition
     * id.
     */
    private static final String ROOT = "talent_editor";
    /**
     * Receives each raw set; its acceptReload outcome decides whether the set is accepted.
     */
    private final DefinitionService definitions;

    public DefinitionReloadListener(DefinitionService definitions) {
        this.definitions = definitions;
    }

    @Override
    protected RawDefinitionSet m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        // Insertion-ordered maps keep definitions in the order the resource manager lists them;
        // each JSON map has a matching sources map keyed by the same ids.
        var rarities = new LinkedHashMap<ResourceLocation, com.google.gson.JsonObject>();
        var talents = new LinkedHashMap<ResourceLocation, com.google.gson.JsonObject>();
        var pools = new LinkedHashMap<ResourceLocation, com.google.gson.JsonObject>();
        var counters = new LinkedHashMap<ResourceLocation, com.google.gson.JsonObject>();
        var layouts = new LinkedHashMap<ResourceLocation, com.google.gson.JsonObject>();
        var configuredItems = new LinkedHashMap<ResourceLocation, com.google.gson.JsonObject>();
        var raritySources = new LinkedHashMap<ResourceLocation, String>();
        var talentSources = new LinkedHashMap<ResourceLocation, String>();
        var poolSources = new LinkedHashMap<ResourceLocation, String>();
        var counterSources = new LinkedHashMap<ResourceLocation, String>();
        var layoutSources = new LinkedHashMap<ResourceLocation, String>();
        var configuredItemSources = new LinkedHashMap<ResourceLocation, String>();
        // Read failures from all six directories are gathered into this one list and carried
        // inside the returned set rather than aborting the reload.
        var issues = new ArrayList<ValidationIssue>();
        loadDirectory(resourceManager, ROOT + "/rarities", rarities, raritySources, issues);
        loadDirectory(resourceManager, ROOT + "/talents", talents, talentSources, issues);
        loadDirectory(resourceManager, ROOT + "/pools", pools, poolSources, issues);
        loadDirectory(resourceManager, ROOT + "/counters", counters, counterSources, issues);
        loadDirectory(resourceManager, ROOT + "/layouts", layouts, layoutSources, issues);
        loadDirectory(resourceManager, ROOT + "/items", configuredItems, configuredItemSources, issues);
        return new RawDefinitionSet(rarities, talents, pools, counters, layouts, configuredItems, raritySources,
                talentSources, poolSources, counterSources, layoutSources, configuredItemSources, issues);
    }

    @Override
    protected void m_5787_(RawDefinitionSet raw, ResourceManager resourceManager, ProfilerFiller profiler) {
        var outcome = this.definitions.acceptReload(raw, ForgeCompilationEnvironment.capture());
        // Issues are read back from SNAPSHOTS.lastReport() after acceptReload returns, not from
        // raw.issues(); ERROR and WARNING map to their log levels and any other severity is logged
        // as info.
        TalentEditorMod.SNAPSHOTS.lastReport().issues().forEach(issue -> {
            if (issue.severity() == ValidationSeverity.ERROR) {
                TalentEditorMod.LOGGER.error("{} {} {}: {}", issue.code(), issue.source(), issue.path(),
                        issue.message());
            } else if (issue.severity() == ValidationSeverity.WARNING) {
                TalentEditorMod.LOGGER.warn("{} {} {}: {}", issue.code(), issue.source(), issue.path(),
                        issue.message());
            } else {
                TalentEditorMod.LOGGER.info("{} {} {}: {}", issue.code(), issue.source(), issue.path(),
                        issue.message());
            }
        });
        // On acceptance the counts are read from the active snapshot, and the hash is shortened to
        // at most 12 characters.
        if (outcome.accepted()) {
            TalentEditorMod.LOGGER.info(
                    "Talent definitions accepted: revision={}, changed={}, rarities={}, pools={}, talents={}, counters={}, layouts={}, items={}, hash={}",
                    outcome.activeRevision(), outcome.changed(),
                    TalentEditorMod.SNAPSHOTS.active().rarities().size(),
                    TalentEditorMod.SNAPSHOTS.active().pools().size(),
                    TalentEditorMod.SNAPSHOTS.active().talents().size(),
                    TalentEditorMod.SNAPSHOTS.active().counters().size(),
                    TalentEditorMod.SNAPSHOTS.active().layouts().size(),
                    TalentEditorMod.SNAPSHOTS.active().configuredItems().size(),
                    shortHash(outcome.activeHash()));
        } else {
            // On rejection only the revision still reported by the outcome and the report's error
            // count are logged.
            TalentEditorMod.LOGGER.error("Talent definition reload rejected; keeping revision {} ({} error(s))",
                    outcome.activeRevision(), TalentEditorMod.SNAPSHOTS.lastReport().errorCount());
        }
    }

    /**
     * Reads every .json resource under path, turns its location into a definition id, and stores
     * the parsed root object in output and a string taken from the resource in sources.
     */
    private static void loadDirectory(ResourceManager resourceManager, String path,
            Map<ResourceLocation, com.google.gson.JsonObject> output, Map<ResourceLocation, String> sources,
            ArrayList<ValidationIssue> issues) {
        var resources = resourceManager.m_214159_(path, location -> location.m_135815_().endsWith(".json"));
        String prefix = path + "/";
        resources.forEach((resourceId, resource) -> {
            String filePath = resourceId.m_135815_();
            // The listing predicate already checks the suffix; this also requires the directory
            // prefix, so the substring below only strips the directory and the extension.
            if (!filePath.startsWith(prefix) || !filePath.endsWith(".json")) {
                return;
            }
            // For example, talent_editor/talents/fire/ember.json under the prefix
            // talent_editor/talents/ gives the relative id path fire/ember.
            String relative = filePath.substring(prefix.length(), filePath.length() - ".json".length());
            ResourceLocation definitionId = ResourceLocation.m_214293_(resourceId.m_135827_(), relative);
            // A null result means the relative path could not form an id; the file is reported
            // with JSON path $ and skipped.
            if (definitionId == null) {
                issues.add(new ValidationIssue(ValidationSeverity.ERROR, "INVALID_DEFINITION_PATH",
                        resourceId.toString(), "$", "File path cannot be converted to a definition id"));
                return;
            }
            // Try-with-resources closes the reader on every path, including the early return for a
            // non-object root.
            try (var reader = resource.m_215508_()) {
                var element = JsonParser.parseReader(reader);
                if (!element.isJsonObject()) {
                    issues.add(new ValidationIssue(ValidationSeverity.ERROR, "EXPECTED_ROOT_OBJECT",
                            resourceId.toString(), "$", "Definition root must be a JSON object"));
                    return;
                }
                // Both maps are written only after the root has parsed as an object, so output and
                // sources hold the same ids.
                output.put(definitionId, element.getAsJsonObject());
                sources.put(definitionId, resource.m_215506_());
            } catch (Exception exception) {
                issues.add(new ValidationIssue(ValidationSeverity.ERROR, "JSON_READ_FAILED", resourceId.toString(),
                        "$", exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()));
            }
        });
    }

    /**
     * Hashes of 12 or fewer characters are returned unchanged; a 64-character hex digest is cut to
     * its first 12.
     */
    private static String shortHash(String hash) {
        return hash.length() <= 12 ? hash : hash.substring(0, 12);
    }
}
