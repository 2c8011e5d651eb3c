/*
 * Grants a talent by id, with an onlyIfNeverAcquired flag and a synthesized flag. Only the talent
 * id is checked for null.
 */
package com.belmeza.talenteditor.domain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record GrantTalentAction(ResourceLocation talent, boolean onlyIfNeverAcquired, boolean synthesized) implements CompiledAction {
    public static final ResourceLocation TYPE = new ResourceLocation("talent_editor", "grant_talent");
    public GrantTalentAction { talent = Objects.requireNonNull(talent, "talent"); }
    /**
     * The two-argument form always sets synthesized to false.
     */
    public GrantTalentAction(ResourceLocation talent, boolean onlyIfNeverAcquired) { this(talent, onlyIfNeverAcquired, false); }
    @Override public ResourceLocation type() { return TYPE; }
}
