/*
 * Carries what an action decoder needs for one JSON action: the talent, its source and JSON path,
 * where the action is placed, the server environment, the missing mods and the report that
 * collects problems.
 */
package com.belmeza.talenteditor.compile;

import com.belmeza.talenteditor.validation.ValidationReport;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public record ActionDecodeContext(
        ResourceLocation talentId,
        String source,
        String path,
        ActionPlacement placement,
        CompilationEnvironment environment,
        List<String> missingMods,
        ValidationReport.Builder report) {
    public String defaultModifierKey() {
        // Every character outside letters, digits, underscore, dot and dash becomes an underscore
        // before lowercasing, so a path like "actions[0]" gives "actions_0_".
        String suffix = path.replaceAll("[^a-zA-Z0-9_.-]", "_").toLowerCase(Locale.ROOT);
        // The suffix is appended with no separator after the second part of the talent id.
        return talentId.m_135827_() + "." + talentId.m_135815_().replace('/', '.') + suffix;
    }
}
