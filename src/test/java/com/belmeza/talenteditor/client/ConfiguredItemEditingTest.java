package com.belmeza.talenteditor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.compile.CompilationEnvironment;
import com.belmeza.talenteditor.compile.CompilationResult;
import com.belmeza.talenteditor.compile.RawDefinitionSet;
import com.belmeza.talenteditor.compile.TalentCompiler;
import com.belmeza.talenteditor.domain.AddEffectAction;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.domain.ConfiguredItemSlot;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/**
 * Job "create, save and load a configured item in the editor". The stand-in client widgets keep no
 * text, so the steps of ConfiguredItemEditScreen and its sub-screens are taken through the draft
 * they drive: the replace… calls their apply buttons end in, then the submit expression.
 */
class ConfiguredItemEditingTest {
    private static final ResourceLocation ITEM = new ResourceLocation("custom", "swift_charm");
    private static final ResourceLocation DAMAGE = new ResourceLocation("minecraft", "generic.attack_damage");
    private static final ResourceLocation SPEED = new ResourceLocation("minecraft", "speed");

    @Test
    void savedItemCompilesAndLoadsBackWithTheSameFields() {
        ConfiguredItemDraft draft = ConfiguredItemDraft.create();
        draft.replaceAttributeModifiers(List.of(ConfiguredItemDraft.AttributeModifierDraft.create("modifier_1")
                .withValues(DAMAGE, 3.5D, "multiply_base", List.of("mainhand", "offhand"), "modifier_1")));
        draft.replaceLootRules(List.of(ConfiguredItemDraft.LootRuleDraft.create("minecraft:chests/simple_dungeon")
                .withValues("exact", "minecraft:chests/simple_dungeon", 0.25D, 1, 2)
                .withConditions(0.01D, List.of(new ResourceLocation("minecraft", "overworld")), "this_entity", List.of(), List.of())));
        draft.replaceUse(new ConfiguredItemDraft.UseDraft(true, true, 40, 1, List.of(ConfiguredItemDraft.UseActionDraft
                .effectAction(ConfiguredItemDraft.UseActionType.ADD_EFFECT, SPEED, 200, 1, false, true, true))));
        // ConfiguredItemEditScreen.submit: description text uses \n for a line break.
        String json = ConfiguredItemDraft.parse(draft.snapshot()).toJson("Swift Charm", "Runs faster\\nfor a while",
                true, 7, true, false, false, List.of(), List.of());

        CompilationResult result = TalentCompiler.withBuiltins().compile(new RawDefinitionSet(Map.of(), Map.of(), Map.of(),
                Map.of(), Map.of(), Map.of(ITEM, JsonParser.parseString(json).getAsJsonObject()), Map.of(), Map.of(),
                Map.of(), Map.of(), Map.of(), Map.of(), List.of()), new CompilationEnvironment(Set.of("minecraft"),
                Set.of(DAMAGE), Set.of(), Set.of(), Set.of(SPEED), Set.of(), Set.of()));
        assertFalse(result.report().hasErrors(), () -> result.report().issues().toString());
        ConfiguredItemDefinition item = result.candidate().orElseThrow().configuredItems().get(ITEM);
        assertEquals("Swift Charm", item.name().literal());
        assertEquals(List.of("Runs faster", "for a while"), item.description().stream().map(line -> line.literal()).toList());
        assertEquals(7, item.customModelData());
        assertEquals(List.of(ConfiguredItemSlot.MAINHAND, ConfiguredItemSlot.OFFHAND), item.attributeModifiers().get(0).slots());
        assertEquals(0.25D, item.loot().get(0).chance());
        assertEquals(2, item.loot().get(0).maxCount());
        assertTrue(item.use().enabled());
        assertTrue(item.use().actions().get(0) instanceof AddEffectAction);

        // ConfiguredItemEditScreen.editExisting with the JSON the server hands back.
        ConfiguredItemDraft loaded = ConfiguredItemDraft.parse(json);
        assertEquals("Swift Charm", loaded.name());
        assertEquals("Runs faster\\nfor a while", loaded.descriptionEditorText());
        assertEquals(7, loaded.customModelData());
        assertTrue(loaded.glint());
        assertFalse(loaded.curiosEquippable());
        assertEquals(draft.attributeModifiers(), loaded.attributeModifiers());
        assertEquals(draft.lootRules(), loaded.lootRules());
        assertEquals(draft.use(), loaded.use());
    }

    @Test
    void definitionThatIsNotAnObjectIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> ConfiguredItemDraft.parse("[\"custom:swift_charm\"]"));
    }
}
