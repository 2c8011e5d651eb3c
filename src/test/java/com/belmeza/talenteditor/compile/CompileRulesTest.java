/*
 * Checks the talent compiler's validation table-style. Each case is merged into the small valid
 * MAP, compiled against a fixed environment, and its ERROR issues are compared with the case's
 * expected "CODE path" strings. compileWith groups MAP plus the case by kind into a
 * RawDefinitionSet and runs the shared compiler. check formats the ERROR issues, adding the source
 * when an issue belongs to another definition. A case must then either yield no errors at all or
 * contain every expected one. The helpers talent and trigger wrap a fragment into a minimal valid
 * talent, so that only the fragment can cause issues.
 */
package com.belmeza.talenteditor.compile;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.talenteditor.validation.ValidationIssue;
import com.belmeza.talenteditor.validation.ValidationReport;
import com.belmeza.talenteditor.validation.ValidationSeverity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The validation rules a map maker meets, table-style: each case adds one definition (kind, id, JSON with ' for ") to a
 * small valid map and names the issues "CODE path" the compiler must report for it; a case naming none must compile.
 */
class CompileRulesTest {
    /**
     * One compiler and one environment serve every case; each compileWith call builds a fresh
     * definition set. The environment's id sets are the only attributes, items, entity types and
     * effects known besides the map's own. The cases reject minecraft:generic.speed,
     * minecraft:emerald, minecraft:creeper and minecraft:haste because they are absent here. Ids
     * in a namespace other than minecraft pass once the definition lists that mod in requiredMods,
     * as the othermod and curios cases show.
     */
    private static final TalentCompiler COMPILER = TalentCompiler.withBuiltins();
    private static final CompilationEnvironment ENVIRONMENT = new CompilationEnvironment(Set.of("minecraft"),
            ids("minecraft:generic.max_health", "minecraft:generic.luck"),
            ids("minecraft:diamond", "minecraft:stone", "talent_editor:talent_book"),
            ids("minecraft:zombie"), ids("minecraft:speed"));
    /** The map every case joins: a rarity, a pool, a counter, a talent and a configured item. */
    private static final String[][] MAP = {
            {"rarity", "talent_editor:common", "{'schema': 2, 'name': 'Common', 'color': '#AAAAAA'}"},
            {"pool", "talent_editor:default", "{'schema': 2, 'name': 'Default'}"},
            {"counter", "talent_editor:kills", "{'schema': 2, 'name': 'Kills', 'event': 'kill'}"},
            {"talent", "talent_editor:base", "{'schema': 2, 'text': {'name': 'Base'}, 'rarity': 'talent_editor:common'}"},
            {"item", "mymap:ruby", "{'schema': 2, 'name': 'Ruby'}"}};

    @Test
    void schemaRequiredFieldsUnknownKeysAndValueFormats() {
        // A color passes with or without the leading #, as ff8000 shows, but #12345 with five
        // digits is invalid. A capacityCost of 2.0 counts as an integer, while 2.5 fails. A text
        // object needs an actual value: bold alone fails, a translation passes. An empty onAcquire
        // list is allowed, whereas an empty trigger actions list is an error. A triggers object
        // instead of an array fails as EXPECTED_ARRAY.
        check(new String[][] {
                {"rarity", "mymap:r", "{'name': 'R', 'color': '#FFFFFF'}", "REQUIRED_FIELD $.schema"},
                {"rarity", "mymap:r", "{'schema': 3, 'name': 'R', 'color': '#FFFFFF'}", "UNSUPPORTED_SCHEMA $.schema"},
                {"rarity", "mymap:r", "{'schema': 2, 'name': 'R', 'color': '#FFFFFF', 'weight': 2}", "UNKNOWN_FIELD $.weight"},
                {"rarity", "mymap:r", "{'schema': 2, 'name': 'R'}", "REQUIRED_FIELD $.color"},
                {"rarity", "mymap:r", "{'schema': 2, 'name': 'R', 'color': '#12345'}", "INVALID_COLOR $.color"},
                {"rarity", "mymap:r", "{'schema': 2, 'name': 'R', 'color': 'ff8000'}"},
                {"rarity", "mymap:r", "{'schema': 2, 'name': 'R', 'color': '#FFFFFF', 'offerable': 'yes'}", "EXPECTED_BOOLEAN $.offerable"},
                {"talent", "mymap:t", "{'schema': 2, 'text': {}, 'rarity': 'talent_editor:common'}", "REQUIRED_FIELD $.text.name"},
                {"talent", "mymap:t", "{'schema': 2, 'rarity': 'talent_editor:common'}", "REQUIRED_FIELD $.text"},
                {"talent", "mymap:t", talent("'offer': {'enabled': true, 'pool': 'talent_editor:default'}"), "UNKNOWN_FIELD $.offer.pool"},
                {"talent", "mymap:t", "{'schema': 2, 'text': {'name': {'bold': true}}, 'rarity': 'talent_editor:common'}", "TEXT_VALUE_REQUIRED $.text.name"},
                {"talent", "mymap:t", "{'schema': 2, 'text': {'name': {'translation': 'talent.t'}}, 'rarity': 'talent_editor:common'}"},
                {"talent", "mymap:t", talent("'capacityCost': 2.5"), "INTEGER_RANGE $.capacityCost"},
                {"talent", "mymap:t", talent("'capacityCost': 2.0")},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'duplicatePolicy': 'add_counter', 'duplicateCounter': 'talent_editor:kills', 'duplicateCounterAmount': 2.0}",
                        "INTEGER_RANGE $.duplicateCounterAmount"},
                {"talent", "mymap:t", trigger("'event': 'damage_taken', 'actions': [{'type': 'cancel_damage', 'amount': 1}]"),
                        "UNKNOWN_FIELD $.triggers[0].actions[0].amount"},
                {"talent", "mymap:t", trigger("'event': 'damage_taken', 'actions': []"), "EMPTY_ACTION_LIST $.triggers[0].actions"},
                {"talent", "mymap:t", trigger("'event': 'damage_taken'"), "REQUIRED_FIELD $.triggers[0].actions"},
                {"talent", "mymap:t", talent("'onAcquire': []")},
                {"talent", "mymap:t", talent("'triggers': {}"), "EXPECTED_ARRAY $.triggers"}});
    }

    @Test
    void idsNeedANamespaceAndEventsAndActionTypesDefaultToTalentEditor() {
        // Referenced ids need an explicit namespace and a lowercase path, so common and
        // talent_editor:Common both fail. Event and action type names without a namespace resolve
        // to talent_editor. That is why player_move_distance takes distanceInterval but
        // mymap:player_move_distance does not, and why minecraft:cancel_damage is unknown while
        // talent_editor:cancel_damage passes. Minecraft is reported as a duplicate of minecraft.
        // Trigger ids Hit and hit are reported as duplicates. An id containing a space is invalid.
        check(new String[][] {
                {"talent", "mymap:t", "{'schema': 2, 'text': {'name': 'T'}, 'rarity': 'common'}", "EXPLICIT_NAMESPACE_REQUIRED $.rarity"},
                {"talent", "mymap:t", "{'schema': 2, 'text': {'name': 'T'}, 'rarity': 'talent_editor:Common'}", "INVALID_RESOURCE_ID $.rarity"},
                {"talent", "mymap:t", talent("'categories': ['mymap:fire', 'mymap:fire']"), "DUPLICATE_VALUE $.categories[1]"},
                {"talent", "mymap:t", talent("'tags': ['fire']"), "EXPLICIT_NAMESPACE_REQUIRED $.tags[0]"},
                {"talent", "mymap:t", talent("'requiredMods': ['bad mod', 'minecraft', 'Minecraft']"),
                        "INVALID_MOD_ID $.requiredMods[0]", "DUPLICATE_MOD_ID $.requiredMods[2]"},
                {"talent", "mymap:t", trigger("'event': 'player_move_distance', 'distanceInterval': 2, 'actions': [{'type': 'grant_talent', 'talent': 'talent_editor:base'}]")},
                {"talent", "mymap:t", trigger("'event': 'mymap:player_move_distance', 'distanceInterval': 2, 'actions': [{'type': 'grant_talent', 'talent': 'talent_editor:base'}]"),
                        "DISTANCE_INTERVAL_EVENT_REQUIRED $.triggers[0].distanceInterval"},
                {"talent", "mymap:t", trigger("'event': 'Player Move', 'actions': [{'type': 'grant_talent', 'talent': 'talent_editor:base'}]"),
                        "INVALID_RESOURCE_ID $.triggers[0].event"},
                {"talent", "mymap:t", trigger("'actions': [{'type': 'grant_talent', 'talent': 'talent_editor:base'}]"), "REQUIRED_FIELD $.triggers[0].event"},
                {"talent", "mymap:t", trigger("'event': 'damage_taken', 'actions': [{'type': 'minecraft:cancel_damage'}]"),
                        "UNKNOWN_ACTION_TYPE $.triggers[0].actions[0].type"},
                {"talent", "mymap:t", trigger("'event': 'damage_taken', 'actions': [{'type': 'talent_editor:cancel_damage'}]")},
                {"talent", "mymap:t", talent("'triggers': [{'id': 'Hit', 'event': 'damage_taken', 'actions': [{'type': 'cancel_damage'}]},"
                        + " {'id': 'hit', 'event': 'damage_dealt', 'actions': [{'type': 'cancel_damage'}]}]"), "DUPLICATE_TRIGGER_ID $.triggers[1].id"},
                {"talent", "mymap:t", talent("'triggers': [{'id': 'a b', 'event': 'damage_taken', 'actions': [{'type': 'cancel_damage'}]}]"),
                        "INVALID_TRIGGER_ID $.triggers[0].id"}});
    }

    @Test
    void referencesMustNameDefinitionsOfTheMap() {
        // A reference must name a definition of the right kind in the map or the environment. A
        // disabled offer's pools are not checked, so the unknown pool passes there. Map keys such
        // as rarityWeights entries appear in the path after a dot, as in
        // $.rarityWeights.talent_editor:rare. Items may be map items such as mymap:ruby or
        // environment items such as minecraft:stone. A synthesis that consumes its own result, or
        // a consumed counter amount of 0, is rejected.
        check(new String[][] {
                {"talent", "mymap:t", "{'schema': 2, 'text': {'name': 'T'}, 'rarity': 'talent_editor:rare'}", "UNKNOWN_RARITY $.rarity"},
                {"talent", "mymap:t", talent("'offer': {'enabled': true, 'pools': ['talent_editor:other']}"), "UNKNOWN_POOL $.offer.pools[0]"},
                {"talent", "mymap:t", talent("'offer': {'enabled': false, 'pools': ['talent_editor:other']}")},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'rarityWeights': {'talent_editor:rare': 2}}", "UNKNOWN_RARITY $.rarityWeights.talent_editor:rare"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'pityRarity': 'talent_editor:rare', 'pityAfter': 3}", "UNKNOWN_RARITY $.pityRarity"},
                {"talent", "mymap:t", talent("'onAcquire': [{'type': 'grant_talent', 'talent': 'talent_editor:ghost'}]"), "UNKNOWN_TALENT $.onAcquire[0].talent"},
                {"talent", "mymap:t", trigger("'event': 'kill', 'actions': [{'type': 'revoke_talent', 'talent': 'talent_editor:ghost'}]"), "UNKNOWN_TALENT $.triggers[0].actions[0].talent"},
                {"talent", "mymap:t", trigger("'event': 'kill', 'actions': [{'type': 'modify_counter', 'counter': 'talent_editor:deaths', 'expression': 1}]"),
                        "UNKNOWN_COUNTER $.triggers[0].actions[0].counter"},
                {"talent", "mymap:t", trigger("'event': 'kill', 'actions': [{'type': 'modify_counter', 'counter': 'talent_editor:kills', 'expression': 1}]")},
                {"talent", "mymap:t", trigger("'event': 'damage_taken', 'chanceCounter': 'talent_editor:deaths', 'chancePerPoint': 0.1, 'actions': [{'type': 'cancel_damage'}]"),
                        "UNKNOWN_COUNTER $.triggers[0].chanceCounter"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'kill', 'requiredTalents': ['talent_editor:ghost']}", "UNKNOWN_TALENT $.requiredTalents[0]"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'item_use', 'items': ['minecraft:emerald']}", "UNKNOWN_ITEM $.items[0]"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'item_use', 'items': ['mymap:ruby', 'minecraft:stone']}"},
                {"talent", "mymap:t", talent("'onAcquire': [{'type': 'give_item', 'item': 'mymap:ruby', 'count': 1}]")},
                {"talent", "mymap:t", talent("'onAcquire': [{'type': 'give_item', 'item': 'mymap:opal', 'count': 1}]"), "UNKNOWN_ITEM $.onAcquire[0].item"},
                {"talent", "mymap:t", talent("'synthesis': {'enabled': true, 'consumeTalents': ['mymap:t']}"), "SYNTHESIS_CONSUMES_RESULT $.synthesis.consumeTalents[0]"},
                {"talent", "mymap:t", talent("'synthesis': {'enabled': true, 'consumeTalents': ['talent_editor:ghost']}"), "UNKNOWN_TALENT $.synthesis.consumeTalents[0]"},
                {"talent", "mymap:t", talent("'synthesis': {'enabled': true, 'consumeItems': {'minecraft:emerald': 1}}"), "UNKNOWN_ITEM $.synthesis.consumeItems.minecraft:emerald"},
                {"talent", "mymap:t", talent("'synthesis': {'enabled': true, 'consumeCounters': {'talent_editor:kills': 0}}"), "INTEGER_RANGE $.synthesis.consumeCounters.talent_editor:kills"},
                {"layout", "mymap:l", "{'schema': 2, 'pages': [{'id': 'p', 'slots': [{'id': 'a', 'talent': 'talent_editor:ghost'}]}]}", "UNKNOWN_TALENT $.pages[0].slots[0].talent"}});
    }

    @Test
    void poolAndCounterRules() {
        // Choices accepts 5 and rejects 6. The add_counter policy requires duplicateCounter, and
        // discard is not a known policy. With excludeOwned false, the exclude policy conflicts
        // while refund_token passes. luckFactors needs luckAttribute, and pityAfter needs
        // pityRarity. For counters, event_amount is rejected on kill but accepted on damage_taken
        // and move_distance. The items, entityTypes and damageTags filters each fail on the events
        // shown and pass together on damage_dealt.
        check(new String[][] {
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'choices': 5}"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'choices': 6}", "INTEGER_RANGE $.choices"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'duplicatePolicy': 'add_counter'}", "DUPLICATE_COUNTER_REQUIRED $.duplicateCounter"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'duplicatePolicy': 'discard'}", "UNKNOWN_DUPLICATE_POLICY $.duplicatePolicy"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'excludeOwned': false, 'duplicatePolicy': 'exclude'}", "DUPLICATE_POLICY_CONFLICT $.excludeOwned"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'excludeOwned': false, 'duplicatePolicy': 'refund_token'}"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'luckFactors': {'talent_editor:common': 0.5}}", "LUCK_ATTRIBUTE_REQUIRED $.luckFactors"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'luckAttribute': 'minecraft:generic.luck', 'luckFactors': {'talent_editor:common': 0.5}}"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'luckAttribute': 'minecraft:generic.speed'}", "UNKNOWN_ATTRIBUTE $.luckAttribute"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'pityAfter': 5}", "PITY_RARITY_REQUIRED $.pityRarity"},
                {"pool", "mymap:p", "{'schema': 2, 'name': 'P', 'rarityWeights': {'talent_editor:common': -1}}", "NUMBER_RANGE $.rarityWeights.talent_editor:common"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'kill', 'amountMode': 'event_amount'}", "COUNTER_EVENT_AMOUNT_UNSUPPORTED $.amountMode"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'damage_taken', 'amountMode': 'event_amount'}"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'move_distance', 'amountMode': 'event_amount'}"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'play_time', 'items': ['minecraft:stone']}", "COUNTER_FILTER_NOT_AVAILABLE $.items"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'item_use', 'entityTypes': ['minecraft:zombie']}", "COUNTER_FILTER_NOT_AVAILABLE $.entityTypes"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'kill', 'damageTags': ['minecraft:is_fire']}", "COUNTER_FILTER_NOT_AVAILABLE $.damageTags"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'damage_dealt', 'entityTypes': ['minecraft:zombie'], 'damageTags': ['minecraft:is_fire']}"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'kill', 'entityTypes': ['minecraft:creeper']}", "UNKNOWN_ENTITY_TYPE $.entityTypes[0]"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'kill', 'requiredMods': ['othermod'], 'entityTypes': ['othermod:beast']}"},
                {"counter", "mymap:c", "{'schema': 2, 'name': 'C', 'event': 'kill', 'rounding': 'up'}", "UNKNOWN_COUNTER_ROUNDING $.rounding"}});
    }

    @Test
    void talentActionRules() {
        // One attribute modifier is reused, so the cases differ only in where it is placed.
        String modifier = "{'type': 'attribute_modifier', 'attribute': 'minecraft:generic.max_health', 'amount': 2}";
        // attribute_modifier is allowed in activeEffects but not in trigger actions, and
        // cancel_damage is not allowed in onAcquire. Two identical modifiers with no key pass,
        // while two sharing the explicit key k clash even on different attributes. cancel_damage
        // on a kill trigger fails even when it appears only in failureActions or under
        // enabledWhen. chancePerPoint 0.1 needs a chance attribute, but 0 passes without one. A
        // chance counter together with a chance attribute counts as two chance sources. A chance
        // of 1.5 is out of range.
        check(new String[][] {
                {"talent", "mymap:t", talent("'activeEffects': [" + modifier + "]")},
                {"talent", "mymap:t", trigger("'event': 'kill', 'actions': [" + modifier + "]"), "ACTION_PLACEMENT_UNSUPPORTED $.triggers[0].actions[0]"},
                {"talent", "mymap:t", talent("'onAcquire': [{'type': 'cancel_damage'}]"), "ACTION_PLACEMENT_UNSUPPORTED $.onAcquire[0]"},
                {"talent", "mymap:t", talent("'activeEffects': [" + modifier + ", " + modifier + "]")},
                {"talent", "mymap:t", talent("'activeEffects': [{'type': 'attribute_modifier', 'attribute': 'minecraft:generic.luck', 'amount': 1, 'modifierKey': 'k'},"
                        + " {'type': 'attribute_modifier', 'attribute': 'minecraft:generic.max_health', 'amount': 1, 'modifierKey': 'k'}]"),
                        "DUPLICATE_MODIFIER_KEY $.activeEffects[1].modifierKey"},
                {"talent", "mymap:t", talent("'activeEffects': [{'type': 'attribute_modifier', 'attribute': 'minecraft:generic.max_health', 'amount': 1, 'operation': 'times'}]"),
                        "INVALID_ATTRIBUTE_OPERATION $.activeEffects[0].operation"},
                {"talent", "mymap:t", talent("'activeEffects': [{'type': 'attribute_modifier', 'attribute': 'othermod:mana', 'amount': 1}]"),
                        "UNKNOWN_ATTRIBUTE $.activeEffects[0].attribute"},
                {"talent", "mymap:t", talent("'requiredMods': ['othermod'], 'activeEffects': [{'type': 'attribute_modifier', 'attribute': 'othermod:mana', 'amount': 1}]")},
                {"talent", "mymap:t", talent("'activeEffects': [{'type': 'creative_flight'}, {'type': 'creative_flight'}]"), "DUPLICATE_CREATIVE_FLIGHT $.activeEffects"},
                {"talent", "mymap:t", talent("'activeEffects': [{'type': 'add_effect', 'effect': 'minecraft:speed', 'target': 'event_entity'}]"),
                        "ACTIVE_EFFECT_TARGET_UNSUPPORTED $.activeEffects[0].target"},
                {"talent", "mymap:t", trigger("'event': 'kill', 'actions': [{'type': 'add_effect', 'effect': 'minecraft:speed', 'target': 'event_entity'}]")},
                {"talent", "mymap:t", trigger("'event': 'kill', 'actions': [{'type': 'add_effect', 'effect': 'minecraft:haste'}]"), "UNKNOWN_MOB_EFFECT $.triggers[0].actions[0].effect"},
                {"talent", "mymap:t", trigger("'event': 'kill', 'actions': [{'type': 'cancel_damage'}]"), "DAMAGE_ACTION_EVENT_UNSUPPORTED $.triggers[0]"},
                {"talent", "mymap:t", trigger("'event': 'kill', 'actions': [{'type': 'give_item', 'item': 'minecraft:stone', 'count': 1}],"
                        + " 'failureActions': [{'type': 'cancel_damage'}]"), "DAMAGE_ACTION_EVENT_UNSUPPORTED $.triggers[0]"},
                {"talent", "mymap:t", trigger("'event': 'kill', 'actions': [{'type': 'cancel_damage', 'enabledWhen': {'type': 'always'}}]"),
                        "DAMAGE_ACTION_EVENT_UNSUPPORTED $.triggers[0]"},
                {"talent", "mymap:t", trigger("'event': 'kill', 'actions': [{'type': 'give_item', 'item': 'minecraft:stone'}]"), "REQUIRED_FIELD $.triggers[0].actions[0].count"},
                {"talent", "mymap:t", trigger("'event': 'damage_taken', 'chanceAttribute': 'minecraft:generic.luck', 'chanceCounter': 'talent_editor:kills',"
                        + " 'actions': [{'type': 'cancel_damage'}]"), "MULTIPLE_CHANCE_SOURCES $.triggers[0]"},
                {"talent", "mymap:t", trigger("'event': 'damage_taken', 'chancePerPoint': 0.1, 'actions': [{'type': 'cancel_damage'}]"),
                        "CHANCE_ATTRIBUTE_REQUIRED $.triggers[0].chancePerPoint"},
                {"talent", "mymap:t", trigger("'event': 'damage_taken', 'chancePerPoint': 0, 'actions': [{'type': 'cancel_damage'}]")},
                {"talent", "mymap:t", trigger("'event': 'damage_taken', 'actionFailurePolicy': 'retry', 'actions': [{'type': 'cancel_damage'}]"),
                        "INVALID_ACTION_FAILURE_POLICY $.triggers[0].actionFailurePolicy"},
                {"talent", "mymap:t", trigger("'event': 'damage_taken', 'chance': 1.5, 'actions': [{'type': 'cancel_damage'}]"), "NUMBER_RANGE $.triggers[0].chance"}});
    }

    @Test
    void configuredItemRules() {
        // A configured item may not reuse an environment item id such as minecraft:diamond, yet
        // talent_editor:talent_book passes. customModelData 16777216 is out of range. A modifier
        // may not give both slot and slots, and slots reject hand and repeats. Entry 1 names no
        // modifierKey yet clashes with entry 0's explicit modifier_1. Loot tables compare after
        // trimming spaces: the padded copy is a duplicate despite a different entityTarget, while
        // a copy with dimensions passes. A loot table needs a namespace, and the glob match
        // rejects minecraft:chests/.
        check(new String[][] {
                {"item", "minecraft:diamond", "{'schema': 2, 'name': 'Diamond'}", "CONFIGURED_ITEM_ID_COLLISION $"},
                {"item", "talent_editor:talent_book", "{'schema': 2, 'name': 'Book'}"},
                {"item", "mymap:opal", "{'schema': 2}", "REQUIRED_FIELD $.name"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'use': {'actions': [{'type': 'add_effect', 'effect': 'minecraft:speed', 'target': 'event_entity'}]}}",
                        "ITEM_USE_TARGET_UNSUPPORTED $.use.actions[0].target"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'use': {'actions': [{'type': 'add_effect', 'effect': 'minecraft:speed'}]}}"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'use': {'cooldownTicks': 20}}", "REQUIRED_FIELD $.use.actions"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'use': {'enabled': false}}"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'use': {'actions': [{'type': 'attribute_modifier', 'attribute': 'minecraft:generic.luck', 'amount': 1}]}}",
                        "ACTION_PLACEMENT_UNSUPPORTED $.use.actions[0]"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'customModelData': 16777216}", "INTEGER_RANGE $.customModelData"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'curiosSlots': ['Ring']}", "INVALID_CURIOS_SLOTS $.curiosSlots"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'attributeModifiers': [{'attribute': 'minecraft:generic.luck', 'amount': 1, 'slot': 'head', 'slots': ['head']}]}",
                        "CONFLICTING_EQUIPMENT_SLOTS $.attributeModifiers[0]"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'attributeModifiers': [{'attribute': 'minecraft:generic.luck', 'amount': 1, 'slots': ['head', 'hand']}]}",
                        "INVALID_EQUIPMENT_SLOT $.attributeModifiers[0].slots[1]"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'attributeModifiers': [{'attribute': 'minecraft:generic.luck', 'amount': 1, 'slots': ['head', 'head']}]}",
                        "DUPLICATE_EQUIPMENT_SLOT $.attributeModifiers[0].slots[1]"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'attributeModifiers': [{'attribute': 'minecraft:generic.luck', 'amount': 1, 'modifierKey': 'modifier_1'},"
                        + " {'attribute': 'minecraft:generic.max_health', 'amount': 1}]}", "DUPLICATE_MODIFIER_KEY $.attributeModifiers[1].modifierKey"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'loot': [{'table': 'minecraft:chests/x', 'minCount': 3, 'maxCount': 2}]}", "LOOT_COUNT_RANGE $.loot[0].maxCount"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'loot': [{'table': 'minecraft:chests/x'}, {'table': ' minecraft:chests/x ', 'entityTarget': 'killer_entity'}]}",
                        "DUPLICATE_LOOT_TABLE $.loot[1].table"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'loot': [{'table': 'minecraft:chests/x'}, {'table': 'minecraft:chests/x', 'dimensions': ['minecraft:the_nether']}]}"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'loot': [{'table': 'chests/x'}]}", "INVALID_LOOT_TABLE_EXPRESSION $.loot[0].table"},
                {"item", "mymap:opal", "{'schema': 2, 'name': 'Opal', 'loot': [{'table': 'minecraft:chests/', 'tableMatch': 'glob'}]}", "INVALID_LOOT_TABLE_MATCH $.loot[0].tableMatch"}});
    }

    @Test
    void conditionRules() {
        // The loop wraps always in 16 not nodes, so always sits 16 child steps below
        // acquireCondition and passes. The case below adds a seventeenth not, and the error lands
        // on the node reached by 17 child steps.
        String deep = "{'type': 'always'}";
        for (int level = 0; level < 16; level++) deep = "{'type': 'not', 'child': " + deep + "}";
        // With the any node as node 1, children[0] is node 2, so children[255] is node 257. That
        // node is the one reported, which shows that 256 nodes still pass.
        String children = String.join(", ", Collections.nCopies(256, "{'type': 'always'}"));
        // has_talent needs no namespace on its type, while minecraft:has_talent is unknown.
        // event_entity_type fails as an acquire condition but passes inside a kill trigger. Empty
        // all groups, a not without child, and unknown keys such as negate are errors. has_item
        // needs a count above 0 and a known item. above is not a valid operator. curios_equipped
        // passes only once curios is listed in requiredMods. The expression 2 * is invalid.
        check(new String[][] {
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'has_talent', 'talent': 'talent_editor:base'}")},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'minecraft:has_talent', 'talent': 'talent_editor:base'}"), "UNKNOWN_CONDITION_TYPE $.acquireCondition.type"},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'has_talent', 'talent': 'talent_editor:ghost'}"), "UNKNOWN_TALENT $.acquireCondition.talent"},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'event_entity_type', 'entityType': 'minecraft:zombie'}"), "EVENT_CONDITION_UNSUPPORTED $.acquireCondition"},
                {"talent", "mymap:t", trigger("'event': 'kill', 'condition': {'type': 'event_entity_type', 'entityType': 'minecraft:zombie'}, 'actions': [{'type': 'give_item', 'item': 'minecraft:stone', 'count': 1}]")},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'all', 'children': []}"), "EMPTY_CONDITION_GROUP $.acquireCondition.children"},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'not'}"), "EXPECTED_CONDITION $.acquireCondition.child"},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'always', 'value': false, 'negate': true}"), "UNKNOWN_FIELD $.acquireCondition.negate"},
                {"talent", "mymap:t", talent("'acquireCondition': " + deep)},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'not', 'child': " + deep + "}"), "CONDITION_DEPTH_LIMIT $.acquireCondition" + ".child".repeat(17)},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'any', 'children': [" + children + "]}"), "CONDITION_NODE_LIMIT $.acquireCondition.children[255]"},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'has_item', 'item': 'mymap:ruby', 'count': 0}"), "INTEGER_RANGE $.acquireCondition.count"},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'has_item', 'item': 'minecraft:emerald'}"), "UNKNOWN_ITEM $.acquireCondition.item"},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'attribute_compare', 'attribute': 'minecraft:generic.luck', 'operator': 'above', 'value': 1}"),
                        "INVALID_COMPARISON_OPERATOR $.acquireCondition.operator"},
                {"talent", "mymap:t", talent("'acquireCondition': {'type': 'curios_equipped', 'item': 'minecraft:diamond'}"), "CURIOS_REQUIRED $.acquireCondition"},
                {"talent", "mymap:t", talent("'requiredMods': ['curios'], 'acquireCondition': {'type': 'curios_equipped', 'item': 'minecraft:diamond'}")},
                {"talent", "mymap:t", trigger("'event': 'kill', 'condition': {'type': 'expression_compare', 'left': '2 *', 'right': '1'},"
                        + " 'actions': [{'type': 'give_item', 'item': 'minecraft:stone', 'count': 1}]"), "INVALID_NUMERIC_EXPRESSION $.triggers[0].condition.left"}});
    }

    @Test
    void layoutAndUiDocumentRules() {
        // A slot element with no index is reused twice in one case to show that two unindexed
        // slots clash at elements[1]. The offers string supplies draw offers 0 to 3, to which
        // cases add a fifth element.
        String slot = "{'type': 'slot'}";
        String offers = "{'type': 'offer', 'index': 0}, {'type': 'offer', 'index': 1}, {'type': 'offer', 'index': 2}, {'type': 'offer', 'index': 3}";
        // Two root slots at x 0 and 58 pass, while 57 overlaps. An icon size of 52 passes and 53
        // is too tall. Root slots may not fix a talent, and a talent fixed on two pages is a
        // duplicate. Book UI needs a slot element and accepts only book actions; draw is allowed
        // when its target pool exists. A page holding two slots exceeds a book UI with one slot.
        // Draw UI fails with offers 0 to 3, passes with 0 to 4, and rejects index 5.
        check(new String[][] {
                {"layout", "mymap:l", "{'schema': 2, 'slots': [{'id': 'a', 'x': 0}, {'id': 'b', 'x': 58}]}"},
                {"layout", "mymap:l", "{'schema': 2, 'slots': [{'id': 'a', 'x': 0}, {'id': 'b', 'x': 57}]}", "LAYOUT_SLOT_OVERLAP $.slots[1]"},
                {"layout", "mymap:l", "{'schema': 2, 'slots': []}", "LAYOUT_SLOTS_EMPTY $.slots"},
                {"layout", "mymap:l", "{'schema': 2, 'slots': [{'id': 'a', 'x': 2000}]}", "LAYOUT_SLOT_BOUNDS $.slots[0]"},
                {"layout", "mymap:l", "{'schema': 2, 'slots': [{'id': 'a', 'talent': 'talent_editor:base'}]}", "LAYOUT_ROOT_FIXED_TALENT $.slots[0].talent"},
                {"layout", "mymap:l", "{'schema': 2, 'pages': [{'id': 'p', 'slots': [{'id': 'a', 'talent': 'talent_editor:base'}]}, {'id': 'q', 'slots': [{'id': 'a', 'talent': 'talent_editor:base'}]}]}",
                        "DUPLICATE_LAYOUT_FIXED_TALENT $.pages[1].slots[0].talent"},
                {"layout", "mymap:l", "{'schema': 2, 'pages': [{'id': 'a', 'slots': [{'id': 'a'}]}, {'id': 'a', 'slots': [{'id': 'a'}]}]}", "DUPLICATE_LAYOUT_PAGE_ID $.pages[1].id"},
                {"layout", "mymap:l", "{'schema': 2, 'pages': [{'id': 'a'}]}", "REQUIRED_FIELD $.pages[0].slots"},
                {"layout", "mymap:l", "{'schema': 2, 'iconSize': 53}", "LAYOUT_ICON_TOO_TALL $.iconSize"},
                {"layout", "mymap:l", "{'schema': 2, 'iconSize': 52}"},
                {"layout", "mymap:l", "{'schema': 2, 'bookUi': {'elements': [{'type': 'panel'}]}}", "UI_SLOTS $.bookUi"},
                {"layout", "mymap:l", "{'schema': 2, 'bookUi': {'elements': [" + slot + ", {'type': 'slot', 'index': 2}]}}", "UI_INDEX $.bookUi"},
                {"layout", "mymap:l", "{'schema': 2, 'bookUi': {'elements': [" + slot + ", " + slot + "]}}", "UI_INDEX $.bookUi.elements[1]"},
                {"layout", "mymap:l", "{'schema': 2, 'bookUi': {'elements': [" + slot + ", {'type': 'offer'}]}}", "UI_ENUM $.bookUi.elements[1].type"},
                {"layout", "mymap:l", "{'schema': 2, 'bookUi': {'elements': [" + slot + ", {'type': 'button', 'action': 'confirm'}]}}", "UI_ENUM $.bookUi.elements[1].action"},
                {"layout", "mymap:l", "{'schema': 2, 'bookUi': {'elements': [{'type': 'slot', 'texture': 'minecraft:gui/slot.png'}]}}", "UI_TEXTURE $.bookUi.elements[0].texture"},
                {"layout", "mymap:l", "{'schema': 2, 'bookUi': {'elements': [{'type': 'slot', 'id': 'a'}, {'id': 'a'}]}}", "UI_ID $.bookUi.elements[1].id"},
                {"layout", "mymap:l", "{'schema': 2, 'bookUi': {'elements': [" + slot + ", {'type': 'button', 'action': 'draw', 'target': 'talent_editor:default'}]}}"},
                {"layout", "mymap:l", "{'schema': 2, 'bookUi': {'elements': [" + slot + ", {'type': 'button', 'action': 'draw', 'target': 'talent_editor:other'}]}}",
                        "UNKNOWN_UI_POOL $.bookUi.elements[1].target"},
                {"layout", "mymap:l", "{'schema': 2, 'pages': [{'id': 'p', 'slots': [{'id': 'a', 'x': 0}, {'id': 'b', 'x': 100}]}], 'bookUi': {'elements': [" + slot + "]}}", "UI_PAGE_CAPACITY $.bookUi"},
                {"layout", "mymap:l", "{'schema': 2, 'drawUi': {'elements': [" + offers + "]}}", "UI_SLOTS $.drawUi"},
                {"layout", "mymap:l", "{'schema': 2, 'drawUi': {'elements': [" + offers + ", {'type': 'offer', 'index': 4}]}}"},
                {"layout", "mymap:l", "{'schema': 2, 'drawUi': {'elements': [" + offers + ", {'type': 'offer', 'index': 5}]}}", "INTEGER_RANGE $.drawUi.elements[4].index"},
                {"layout", "mymap:l", "{'schema': 2, 'drawUi': {'elements': [" + offers + ", {'type': 'slot', 'index': 4}]}}", "UI_ENUM $.drawUi.elements[4].type"}});
    }

    // ---- helpers

    private static String talent(String fields) {
        // The talent is wrapped with the MAP's common rarity and a name, so only the added fields
        // can produce issues.
        return "{'schema': 2, 'text': {'name': 'T'}, 'rarity': 'talent_editor:common', " + fields + "}";
    }

    private static String trigger(String fields) {
        // The fields become the single trigger, which is why trigger paths start at $.triggers[0].
        return talent("'triggers': [{" + fields + "}]");
    }

    /** Runs every case; a case with expected issues must report each of them at its definition, one without must compile. */
    private static void check(String[][] cases) {
        // assertAll runs every case and reports all failing ones together instead of stopping at
        // the first.
        assertAll(Arrays.stream(cases).map(entry -> (Executable) () -> {
            ValidationReport report = compileWith(entry[0], entry[1], entry[2]);
            // Entries after kind, id and JSON are the expected issues. A three-entry case expects
            // none and must compile cleanly.
            List<String> expected = List.of(entry).subList(3, entry.length);
            // This is the source label issues carry for the case's own definition; the item kind
            // is labelled configured item.
            String source = ("item".equals(entry[0]) ? "configured item" : entry[0]) + " " + entry[1];
            // Only ERROR issues count, so warnings never fail a case. An issue from another
            // definition keeps its source in the string, so it cannot match an expected "CODE
            // path" entry by accident.
            List<String> errors = report.issues().stream().filter(issue -> issue.severity() == ValidationSeverity.ERROR)
                    .map(issue -> issue.code() + " " + (issue.source().equals(source) ? "" : issue.source() + " ") + issue.path())
                    .collect(Collectors.toList());
            if (expected.isEmpty()) {
                // No errors are allowed anywhere in the compiled map, including in the MAP
                // definitions.
                assertEquals(List.of(), errors, entry[2]);
            } else {
                // containsAll tolerates extra errors, so a case only pins the issues it names.
                assertTrue(errors.containsAll(expected), entry[2] + "\n expected " + expected + "\n but got " + errors);
            }
        }));
    }

    private static ValidationReport compileWith(String kind, String id, String json) {
        // LinkedHashMap keeps MAP's order with the case last. A case reusing a MAP id replaces
        // that definition, because put overwrites it.
        Map<String, Map<ResourceLocation, JsonObject>> byKind = new LinkedHashMap<>();
        // Single quotes become double quotes before parsing, so the case JSON cannot contain a
        // literal apostrophe.
        Stream.concat(Arrays.stream(MAP), Stream.<String[]>of(new String[] {kind, id, json})).forEach(definition ->
                byKind.computeIfAbsent(definition[0], key -> new LinkedHashMap<>()).put(new ResourceLocation(definition[1]),
                        JsonParser.parseString(definition[2].replace('\'', '"')).getAsJsonObject()));
        // Rarities, talents, pools, counters, layouts and items come from the grouped map. The
        // remaining six maps and the issue list are passed empty.
        RawDefinitionSet raw = new RawDefinitionSet(kinds(byKind, "rarity"), kinds(byKind, "talent"), kinds(byKind, "pool"),
                kinds(byKind, "counter"), kinds(byKind, "layout"), kinds(byKind, "item"), Map.of(), Map.of(), Map.of(), Map.of(),
                Map.of(), Map.of(), List.<ValidationIssue>of());
        // Only the report is kept, so the checks see issues and never the compiled definitions.
        return COMPILER.compile(raw, ENVIRONMENT).report();
    }

    private static Map<ResourceLocation, JsonObject> kinds(Map<String, Map<ResourceLocation, JsonObject>> byKind, String kind) {
        // A kind with no definitions yields an empty map. For example, layouts are empty except in
        // a layout case, since MAP has none.
        return byKind.getOrDefault(kind, Map.of());
    }

    private static Set<ResourceLocation> ids(String... values) {
        // Each string is parsed as a namespace:path ResourceLocation, and repeats collapse in the
        // set.
        return Arrays.stream(values).map(ResourceLocation::new).collect(Collectors.toSet());
    }
}
