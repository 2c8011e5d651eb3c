/*
 * Edits the effect-trigger list of a talent draft in two panes: a scrolling list of trigger rows
 * on the left and a paged form on the right. Picking a row loads that trigger's draft into one
 * shared set of widgets through loadSelected and loadAction, and storeSelected, captureDraft and
 * captureAction check the form and write it back into working before the selection changes, a row
 * is added, a picker opens or the result is applied. One group of action widgets edits the current
 * entry of either the primary or the failure action list. updateLabels decides which widgets the
 * current page shows and which ones editability and action type allow. The option popup gets every
 * mouse and key event first.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

/** Dedicated workspace for the talent's effect-trigger rule list. */
public final class TalentTriggerScreen extends EditorScreen {
    /**
     * Order matters: eventIndex indexes this list, and each entry also builds a translation key.
     * Only player_move_distance turns on the distance-interval field, and isDamageEvent accepts a
     * fixed subset of these names.
     */
    private static final List<String> EVENTS = List.of(
            "damage_dealt_pre", "damage_taken_pre", "damage_dealt", "damage_taken", "interact_entity",
            "kill", "death", "item_use_finish", "interact_block", "player_tick", "player_second", "player_move_distance", "level_up",
            "draw_selected", "draw_refreshed", "counter_changed", "fatal_damage", "nearby_entity_death", "item_submitted");
    /**
     * Indices 0, 1 and 2 map to chanceAttribute, chanceCounter and chanceCategory in chanceSource,
     * chooseChanceAttribute and replaceChanceSource, so the order has to match those switches.
     */
    private static final List<String> CHANCE_SOURCES = List.of("attribute", "counter", "category");
    /**
     * chooseTarget offers only the first two entries unless supportsExtendedTarget accepts the
     * action, and selectAction resets any index above 1 to 0 for other actions. So self and
     * event_entity must stay first.
     */
    private static final List<String> TARGETS = List.of("self", "event_entity", "damage_source", "nearby");
    /**
     * Index 0 ("add") is the fallback when a stored operation name is unknown. The validators test
     * the literal strings, so renaming an entry changes which bounds apply.
     */
    private static final List<String> DAMAGE_OPERATIONS = List.of("add", "multiply");
    /**
     * searchQueueModeIndex indexes this list, and an unknown stored mode falls back to "append" at
     * index 0.
     */
    private static final List<String> SEARCH_QUEUE_MODES = List.of("append", "dedupe", "replace");
    /**
     * cycleActionFailurePolicy steps through this list modulo its size, and loadSelected falls
     * back to index 0 when a stored policy is not listed.
     */
    private static final List<String> ACTION_FAILURE_POLICIES = List.of("continue", "stop");
    /**
     * Vertical pitch of the trigger list. Rendering, hit-testing in the click handler and scroll
     * clamping all divide by it, so the three stay aligned only while they share this value.
     */
    private static final int ROW_HEIGHT = 20;

    /**
     * Receives the finished draft in apply through applyForAdvancedEditor's sibling apply, which
     * passes the selected row's raw index to applyTriggerDraft.
     */
    private final TalentEditScreen owner;
    /**
     * Screen shown after apply, or after leaving when no changes are pending. With the
     * two-argument constructor it is the owner itself.
     */
    private final Screen returnScreen;
    /**
     * The draft edited in place: row lists are re-read from it on every render and update, and
     * storeSelected writes into it.
     */
    private final TalentDraft working;
    /**
     * Obtained once from owner.detached(working) and handed to the advanced condition and action
     * screens instead of owner.
     */
    private final TalentEditScreen advancedOwner;
    /**
     * Snapshot taken at construction. returnWithoutApplying compares it with a fresh snapshot to
     * see whether anything was stored into working.
     */
    private final String initialTriggers;
    private final EditorBootstrap bootstrap;
    /**
     * Modal chooser shared by every option button. Each chooser passes a callback that writes the
     * chosen index into the matching field.
     */
    private final EditorOptionPopup options = new EditorOptionPopup();
    /**
     * Index into working.triggerRows() in display order, not a raw trigger index. It is -1 only
     * when the draft had no rows at construction or the last row was removed.
     */
    private int selected = -1;
    /**
     * First visible row. Render and the scroll handler both clamp it to at most rows.size() minus
     * the visible row count, never below 0.
     */
    private int scroll;
    private int eventIndex;
    /**
     * Ordinal into TalentDraft.TriggerAction.values() for the action currently in the widgets.
     */
    private int actionIndex;
    /**
     * Position of the edited entry in activeActions(). Callers reset it to 0 before loadSelected,
     * which then clamps it to the active list.
     */
    private int selectedAction;
    private int damageOperationIndex;
    private int targetIndex;
    /**
     * Index into filters(), which may leave out CURIOS_EQUIPPED, so it is not always the enum
     * ordinal.
     */
    private int filterIndex;
    private int searchTargetIndex;
    private int searchQueueModeIndex;
    /**
     * Starts at TAG so a fresh screen shows the milestone value as a typed tag until loadAction
     * sets the stored target.
     */
    private int searchMilestoneTargetIndex = TalentDraft.DrawSearchTarget.TAG.ordinal();
    /**
     * Page 0 is base, 1 action, 2 condition, 3 search (only for QUEUE_DRAW_CONSTRAINT) and 4
     * advanced.
     */
    private int pageIndex;
    /**
     * Page that was open before page 4 was entered; backOnePage returns to it.
     */
    private int previousPageIndex;
    /**
     * Chooses which of the three chance references chanceSource reports and which picker
     * chooseChanceAttribute opens.
     */
    private int chanceSourceIndex;
    private int actionFailurePolicyIndex;
    /**
     * When true, activeActions() and every action button work on editingFailureActions instead of
     * editingActions.
     */
    private boolean failureBranch;
    /**
     * Doubles as the effect id for ADD_EFFECT and REMOVE_EFFECT and the attribute id for
     * MODIFY_ENTITY_ATTRIBUTE. selectAction resets it to a type-matching default.
     */
    private ResourceLocation selectedEffect = new ResourceLocation("minecraft", "speed");
    /**
     * At most one of chanceAttribute, chanceCounter and chanceCategory is non-null after
     * replaceChanceSource, clearChanceAttribute or selectChanceSource runs.
     */
    private ResourceLocation chanceAttribute;
    private ResourceLocation chanceCounter;
    private ResourceLocation chanceCategory;
    private ResourceLocation filterValue;
    /**
     * Parsed again from searchValueField by captureAction for QUEUE_DRAW_CONSTRAINT, so a typed
     * tag replaces whatever a picker set.
     */
    private ResourceLocation searchValue = new ResourceLocation("custom", "target_talent");
    private ResourceLocation searchPool;
    private ResourceLocation searchSuccessCounter;
    private ResourceLocation searchMilestoneValue;
    /**
     * Working copy of the selected trigger's primary actions. loadSelected replaces it with a new
     * list, and captureDraft hands it to the new TriggerDraft.
     */
    private ArrayList<TalentDraft.TriggerActionDraft> editingActions = new ArrayList<>();
    /**
     * Failure branch counterpart of editingActions. Unlike the primary list it may be empty.
     */
    private ArrayList<TalentDraft.TriggerActionDraft> editingFailureActions = new ArrayList<>();
    private boolean ambient;
    private boolean showParticles = true;
    private boolean showIcon = true;
    private EditBox idField;
    private EditBox priorityField;
    private EditBox chanceField;
    private EditBox chanceAttributeField;
    private EditBox chancePerPointField;
    private EditBox distanceIntervalField;
    private EditBox cooldownField;
    private EditBox activationLimitField;
    private EditBox durationField;
    private EditBox amplifierField;
    private EditBox effectField;
    private EditBox damageAmountField;
    private EditBox damageMinimumField;
    private EditBox damageMaximumField;
    private EditBox entityRadiusField;
    private EditBox filterValueField;
    private EditBox searchGuaranteedField;
    private EditBox searchValueField;
    private EditBox searchPoolField;
    private EditBox searchSuccessCounterField;
    private EditBox searchSuccessIncrementField;
    private EditBox searchMilestoneEveryField;
    private EditBox searchMilestoneValueField;
    private EditBox searchMilestoneGuaranteedField;
    private Button eventButton;
    private Button actionButton;
    private Button actionBranchButton;
    private Button actionFailurePolicyButton;
    private Button onceButton;
    private Button previousActionButton;
    private Button nextActionButton;
    private Button addActionButton;
    private Button removeActionButton;
    private Button moveActionUpButton;
    private Button moveActionDownButton;
    private Button targetButton;
    private Button filterButton;
    private Button chooseEffectButton;
    private Button chooseChanceAttributeButton;
    private Button clearChanceAttributeButton;
    private Button chanceSourceButton;
    private Button damageOperationButton;
    private Button chooseFilterButton;
    private Button ambientButton;
    private Button particlesButton;
    private Button iconButton;
    private Button searchTargetButton;
    private Button chooseSearchValueButton;
    private Button chooseSearchPoolButton;
    private Button clearSearchPoolButton;
    private Button searchQueueModeButton;
    private Button chooseSearchSuccessCounterButton;
    private Button clearSearchSuccessCounterButton;
    private Button searchMilestoneTargetButton;
    private Button chooseSearchMilestoneValueButton;
    private Button pageButton;
    private Button advancedConditionButton;
    private Button advancedActionsButton;
    private Button advancedFailureButton;
    private Button addTriggerButton;
    private Button removeButton;
    /**
     * Error text shown in red above the form. Blank means no error. Each failed check sets it and
     * each successful store clears it.
     */
    private String status = "";
    /**
     * Form state captured at the end of loadSelected, so it always describes the row just loaded
     * rather than the first row shown.
     */
    private String initialForm;

    /**
     * Joins the text of every EditBox child, in the order they were added, and the values chosen
     * through buttons into one string. returnWithoutApplying compares it with initialForm to catch
     * edits that were never stored into working.
     */
    private String triggerFormState() {
        return m_6702_().stream().filter(EditBox.class::isInstance).map(box -> ((EditBox) box).m_94155_()).toList().toString()
                + Arrays.asList(eventIndex, actionIndex, damageOperationIndex, targetIndex, filterIndex, filterValue,
                searchTargetIndex, searchQueueModeIndex, searchMilestoneTargetIndex, chanceSourceIndex,
                actionFailurePolicyIndex, ambient, showParticles, showIcon, editingActions, editingFailureActions);
    }

    /**
     * Shortcut that uses the parent both as the trigger owner and as the screen to return to.
     */
    TalentTriggerScreen(TalentEditScreen parent, TalentDraft working, EditorBootstrap bootstrap) {
        this(parent, working, bootstrap, parent, -1);
    }

    /**
     * Keeps the selection on the first row by passing -1 as the raw index.
     */
    TalentTriggerScreen(TalentEditScreen owner, TalentDraft working, EditorBootstrap bootstrap, Screen returnScreen) {
        this(owner, working, bootstrap, returnScreen, -1);
    }

    /**
     * Builds no widgets; those are created by the init override. Only the selection and snapshots
     * are settled here.
     */
    TalentTriggerScreen(TalentEditScreen owner, TalentDraft working, EditorBootstrap bootstrap, Screen returnScreen,
            int selectedTriggerRawIndex) {
        super(Component.m_237115_("screen.talent_editor.trigger.title"));
        this.owner = owner;
        this.returnScreen = returnScreen;
        this.working = working;
        this.advancedOwner = owner.detached(working);
        this.initialTriggers = working.snapshot();
        this.bootstrap = bootstrap;
        // When the draft has no rows, selected stays -1 and the form opens blank and disabled.
        List<TalentDraft.TriggerRow> rows = working.triggerRows();
        if (!rows.isEmpty()) {
            // Maps a raw trigger index to its display position. Example: rows with raw indices [3,
            // 0, 5] and selectedTriggerRawIndex 5 give selected 2. An index not found falls back
            // to row 0.
            this.selected = selectedTriggerRawIndex < 0 ? 0
                    : IntStream.range(0, rows.size()).filter(index -> rows.get(index).rawIndex() == selectedTriggerRawIndex)
                    .findFirst().orElse(0);
        }
    }

    /**
     * Rebuilds every widget from the current screen size and then reloads the selected row.
     * Widgets from different pages share coordinates, for example y 63 holds the id field, branch
     * button, target button and queue-mode button, and updateLabels hides all but one page's set.
     */
    @Override
    protected void m_7856_() {
        // Form spans at most 760 pixels and leaves 16 on each side. Example: width 900 gives
        // formWidth 760, left 70, listWidth min(220, max(112, 304)) = 220, formLeft 302 and
        // formInnerWidth 528.
        int formWidth = Math.min(760, f_96543_ - 32);
        int left = (f_96543_ - formWidth) / 2;
        int listWidth = Math.min(220, Math.max(112, formWidth * 2 / 5));
        int formLeft = left + listWidth + 12;
        int formInnerWidth = formWidth - listWidth - 12;
        // Half and triplet split the inner width. With 528, half is (528 - 6) / 2 = 261 and
        // triplet is (528 - 24) / 5 = 100.
        int half = (formInnerWidth - 6) / 2;
        int triplet = (formInnerWidth - 24) / 5;
        pageButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> choosePage()).m_252987_(formLeft, 32, formInnerWidth, 20).m_253136_());
        idField = field(formLeft, 63, formInnerWidth, 64);
        priorityField = field(formLeft, 93, triplet, 8);
        chanceField = field(formLeft + triplet + 6, 93, triplet, 8);
        cooldownField = field(formLeft + (triplet + 6) * 2, 93, triplet, 10);
        activationLimitField = field(formLeft + (triplet + 6) * 3, 93, triplet, 10);
        // Event button takes what the four numeric fields leave on the row. With triplet 100 it
        // starts 424 pixels in and is 528 - 424 = 104 wide.
        eventButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> chooseEvent())
                .m_252987_(formLeft + (triplet + 6) * 4, 93, formInnerWidth - (triplet + 6) * 4, 20).m_253136_());
        // With formInnerWidth 528, the browse button is min(76, max(46, 132)) = 76 and the input
        // max(40, 528 - 76 - 30) = 422. Adding 4 + 76 + 4 + 22 for the gaps, browse and clear
        // buttons fills exactly 528.
        int chanceBrowse = Math.min(76, Math.max(46, formInnerWidth / 4));
        int chanceAttributeInput = Math.max(40, formInnerWidth - chanceBrowse - 30);
        chanceAttributeField = field(formLeft, 123, chanceAttributeInput, 256);
        // Chance reference is set only through the picker or the clear button, never by typing.
        chanceAttributeField.m_94186_(false);
        chooseChanceAttributeButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.trigger.choose_chance_attribute"),
                button -> chooseChanceAttribute()).m_252987_(formLeft + chanceAttributeInput + 4, 123, chanceBrowse, 20)
                .m_253136_());
        clearChanceAttributeButton = m_142416_(EditorWidgets.button(Component.m_237113_("×"),
                button -> clearChanceAttribute()).m_252987_(formLeft + chanceAttributeInput + chanceBrowse + 8, 123, 22, 20)
                .m_253136_());
        chanceSourceButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> chooseChanceSource()).m_252987_(formLeft, 153, half, 20).m_253136_());
        chancePerPointField = field(formLeft + half + 6, 153, formInnerWidth - half - 6, 32);
        distanceIntervalField = field(formLeft, 183, formInnerWidth, 32);
        int actionBranchWidth = Math.min(104, Math.max(62, formInnerWidth / 3));
        // Action page controls reuse rows 63 and 89 that the base and condition pages also use;
        // updateLabels keeps only one set visible.
        actionBranchButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> switchActionBranch()).m_252987_(formLeft, 63, actionBranchWidth, 20)
                .m_253136_());
        actionButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> chooseAction()).m_252987_(formLeft + actionBranchWidth + 6, 63,
                formInnerWidth - actionBranchWidth - 6, 20).m_253136_());
        // Six tool buttons, each at least 18 wide. With 528 inner width each is (528 - 20) / 6 =
        // 84, and the last one takes the remainder: 528 - 5 * 88 = 88.
        int actionTool = Math.max(18, (formInnerWidth - 20) / 6);
        int actionToolX = formLeft;
        previousActionButton = m_142416_(EditorWidgets.button(Component.m_237113_("<"),
                button -> previousAction()).m_252987_(actionToolX, 89, actionTool, 20).m_253136_());
        actionToolX += actionTool + 4;
        nextActionButton = m_142416_(EditorWidgets.button(Component.m_237113_(">"),
                button -> nextAction()).m_252987_(actionToolX, 89, actionTool, 20).m_253136_());
        actionToolX += actionTool + 4;
        addActionButton = m_142416_(EditorWidgets.button(Component.m_237113_("+"),
                button -> addAction()).m_252987_(actionToolX, 89, actionTool, 20).m_253136_());
        actionToolX += actionTool + 4;
        removeActionButton = m_142416_(EditorWidgets.button(Component.m_237113_("−"),
                button -> removeAction()).m_252987_(actionToolX, 89, actionTool, 20).m_253136_());
        actionToolX += actionTool + 4;
        moveActionUpButton = m_142416_(EditorWidgets.button(Component.m_237113_("↑"),
                button -> moveAction(-1)).m_252987_(actionToolX, 89, actionTool, 20).m_253136_());
        actionToolX += actionTool + 4;
        moveActionDownButton = m_142416_(EditorWidgets.button(Component.m_237113_("↓"),
                button -> moveAction(1)).m_252987_(actionToolX, 89, formLeft + formInnerWidth - actionToolX, 20).m_253136_());
        // Effect or attribute id is read-only; chooseEffect's picker is the only way to change it.
        effectField = field(formLeft, 126, formInnerWidth - 70, 256);
        effectField.m_94186_(false);
        chooseEffectButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.trigger.choose_effect"),
                button -> chooseEffect()).m_252987_(formLeft + formInnerWidth - 64, 126, 64, 20).m_253136_());
        damageAmountField = field(formLeft, 156, half, 32);
        damageOperationButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> cycleDamageOperation()).m_252987_(formLeft + half + 6, 156, formInnerWidth - half - 6, 20)
                .m_253136_());
        // Duration and amplifier sit at the same spot as the damage amount and operation; the
        // action type decides which pair is visible.
        durationField = field(formLeft, 156, half, 8);
        amplifierField = field(formLeft + half + 6, 156, formInnerWidth - half - 6, 4);
        damageMinimumField = field(formLeft, 186, half, 32);
        damageMaximumField = field(formLeft + half + 6, 186, formInnerWidth - half - 6, 32);
        // Condition page row 63: target chooser on the left, filter type on the right.
        targetButton = m_142416_(EditorWidgets.button(Component.m_237119_(), button -> chooseTarget())
                .m_252987_(formLeft, 63, half, 20).m_253136_());
        filterButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> chooseFilterType()).m_252987_(formLeft + half + 6, 63, formInnerWidth - half - 6, 20).m_253136_());
        filterValueField = field(formLeft, 96, formInnerWidth - 70, 256);
        filterValueField.m_94186_(false);
        chooseFilterButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.trigger.choose_filter"),
                button -> chooseFilter()).m_252987_(formLeft + formInnerWidth - 64, 96, 64, 20).m_253136_());
        // Three toggles for ADD_EFFECT share the inner width minus two 6-pixel gaps, and the last
        // one absorbs rounding.
        int toggleWidth = (formInnerWidth - 12) / 3;
        ambientButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> toggleAmbient()).m_252987_(formLeft, 186, toggleWidth, 20).m_253136_());
        particlesButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> toggleParticles()).m_252987_(formLeft + toggleWidth + 6, 186, toggleWidth, 20).m_253136_());
        iconButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> toggleIcon()).m_252987_(formLeft + (toggleWidth + 6) * 2, 186, formInnerWidth - (toggleWidth + 6) * 2,
                20).m_253136_());
        actionFailurePolicyButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> cycleActionFailurePolicy()).m_252987_(formLeft, 126, half, 20).m_253136_());
        onceButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> toggleOnce()).m_252987_(formLeft + half + 6, 126, formInnerWidth - half - 6, 20)
                .m_253136_());
        entityRadiusField = field(formLeft, 156, formInnerWidth, 32);
        searchTargetButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> chooseSearchTarget()).m_252987_(formLeft, 126, half, 20).m_253136_());
        searchGuaranteedField = field(formLeft + half + 6, 126, formInnerWidth - half - 6, 2);
        searchValueField = field(formLeft, 156, formInnerWidth - 70, 256);
        // Made read-only here, but updateLabels makes it editable again when the search target is
        // TAG, because tags have no picker.
        searchValueField.m_94186_(false);
        chooseSearchValueButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.trigger.choose_search_value"),
                button -> chooseSearchValue()).m_252987_(formLeft + formInnerWidth - 64, 156, 64, 20).m_253136_());
        // Pool input leaves 94 pixels for a 64-wide browse button, a 22-wide clear button and
        // gaps: with 528 it is 434, browse starts at 438 and clear at 506.
        int searchPoolInput = Math.max(30, formInnerWidth - 94);
        searchPoolField = field(formLeft, 186, searchPoolInput, 256);
        searchPoolField.m_94186_(false);
        chooseSearchPoolButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.trigger.choose_pool"),
                button -> chooseSearchPool()).m_252987_(formLeft + searchPoolInput + 4, 186, 64, 20).m_253136_());
        clearSearchPoolButton = m_142416_(EditorWidgets.button(Component.m_237113_("×"),
                button -> clearSearchPool()).m_252987_(formLeft + searchPoolInput + 72, 186,
                formInnerWidth - searchPoolInput - 72, 20).m_253136_());
        searchQueueModeButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> chooseSearchQueueMode()).m_252987_(formLeft, 63, formInnerWidth, 20).m_253136_());
        int searchCounterInput = Math.max(30, formInnerWidth - 94);
        searchSuccessCounterField = field(formLeft, 93, searchCounterInput, 256);
        searchSuccessCounterField.m_94186_(false);
        chooseSearchSuccessCounterButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.trigger.choose_counter"),
                button -> chooseSearchSuccessCounter()).m_252987_(formLeft + searchCounterInput + 4, 93, 64, 20).m_253136_());
        clearSearchSuccessCounterButton = m_142416_(EditorWidgets.button(Component.m_237113_("×"),
                button -> clearSearchSuccessCounter()).m_252987_(formLeft + searchCounterInput + 72, 93,
                formInnerWidth - searchCounterInput - 72, 20).m_253136_());
        searchSuccessIncrementField = field(formLeft, 123, half, 16);
        searchMilestoneEveryField = field(formLeft + half + 6, 123, formInnerWidth - half - 6, 16);
        searchMilestoneTargetButton = m_142416_(EditorWidgets.button(Component.m_237119_(),
                button -> chooseSearchMilestoneTarget()).m_252987_(formLeft, 153, half, 20).m_253136_());
        searchMilestoneGuaranteedField = field(formLeft + half + 6, 153, formInnerWidth - half - 6, 2);
        // No read-only call here; updateLabels alone decides whether this box can be typed in.
        searchMilestoneValueField = field(formLeft, 183, formInnerWidth - 70, 256);
        chooseSearchMilestoneValueButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.trigger.choose_search_value"),
                button -> chooseSearchMilestoneValue()).m_252987_(formLeft + formInnerWidth - 64, 183, 64, 20).m_253136_());
        // Advanced buttons are placed here, but whether they can be clicked depends on the
        // advanced row found in updateLabels, not on the simple row.
        advancedConditionButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.advanced_trigger.condition"),
                button -> openAdvancedCondition()).m_252987_(formLeft, 185, formInnerWidth, 20).m_253136_());
        advancedActionsButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.advanced_trigger.actions"),
                button -> openAdvancedActions(false)).m_252987_(formLeft, 72, formInnerWidth, 20).m_253136_());
        advancedFailureButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.advanced_trigger.failure_actions"),
                button -> openAdvancedActions(true)).m_252987_(formLeft, 102, formInnerWidth, 20).m_253136_());
        // Add and remove buttons split the list width under the list, 56 pixels above the bottom
        // edge.
        addTriggerButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.trigger.add"), button -> addTrigger())
                .m_252987_(left, f_96544_ - 56, (listWidth - 6) / 2, 20).m_253136_());
        removeButton = m_142416_(EditorWidgets.button(
                Component.m_237115_("screen.talent_editor.trigger.remove"), button -> removeTrigger())
                .m_252987_(left + (listWidth - 6) / 2 + 6, f_96544_ - 56,
                        listWidth - (listWidth - 6) / 2 - 6, 20).m_253136_());
        // Back and apply split the full form width along the bottom edge.
        int bottom = f_96544_ - 28;
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"),
                button -> backOnePage()).m_252987_(left, bottom, (formWidth - 6) / 2, 20).m_253136_());
        m_142416_(EditorWidgets.button(Component.m_237115_("screen.talent_editor.trigger.apply"),
                EditorTheme.Tone.PRIMARY, button -> apply())
                .m_252987_(left + (formWidth - 6) / 2 + 6, bottom, formWidth - (formWidth - 6) / 2 - 6, 20).m_253136_());
        // Must run last: it writes into every widget built above and calls updateLabels, which
        // reads them all.
        loadSelected();
        if (initialForm == null) initialForm = triggerFormState();
    }

    /**
     * Creates a 20-pixel-high box with the given character cap and adds it as a child. The order
     * of these calls fixes the order in triggerFormState's string.
     */
    private EditBox field(int x, int y, int width, int maxLength) {
        EditBox box = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        box.m_94199_(maxLength);
        m_142416_(box);
        return box;
    }

    /**
     * Layout values are recomputed with the same formulas as init, so changes to one must be
     * mirrored in the other and in the click handler.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int formWidth = Math.min(760, f_96543_ - 32);
        int left = (f_96543_ - formWidth) / 2;
        int listWidth = Math.min(220, Math.max(112, formWidth * 2 / 5));
        int formLeft = left + listWidth + 12;
        int formInnerWidth = formWidth - listWidth - 12;
        // Panels are drawn before the widgets so the widgets appear on top. Math.max(1, ...) keeps
        // the height positive in very short windows.
        EditorTheme.panel(graphics, left - 6, 27, listWidth + 12, Math.max(1, f_96544_ - 63));
        EditorTheme.panel(graphics, formLeft - 6, 27, formInnerWidth + 12, Math.max(1, f_96544_ - 63));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        EditorTheme.title(graphics, f_96547_, f_96539_, f_96543_);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.trigger.list"), left, 33, 0xFF9AAFC4, false);
        EditorTheme.selectedTab(graphics, formLeft, 32, formInnerWidth);
        // Action type chooses which field labels pages 1 and 2 draw. The labels are plain text and
        // have to match updateLabels' visibility rules by hand.
        TalentDraft.TriggerAction action = actions()[actionIndex];
        if (pageIndex == 0) {
            label(graphics, formLeft, 54, "id");
            label(graphics, formLeft, 84, "priority_event_limit");
            label(graphics, formLeft, 114, "chance_attribute");
            label(graphics, formLeft, 144, "chance_per_point");
            // Matches updateLabels, which shows the distance field only for this event.
            if (EVENTS.get(eventIndex).equals("player_move_distance")) label(graphics, formLeft, 174, "distance_interval");
        } else if (pageIndex == 1) {
            label(graphics, formLeft, 54, "action_type");
            if (action == TalentDraft.TriggerAction.QUEUE_DRAW_CONSTRAINT) {
                label(graphics, formLeft, 116, "search_target_guaranteed");
                label(graphics, formLeft, 147, "search_value");
                label(graphics, formLeft, 177, "search_pool");
            } else if (action == TalentDraft.TriggerAction.MODIFY_ENTITY_ATTRIBUTE) {
                label(graphics, formLeft, 116, "attribute");
                label(graphics, formLeft, 147, "attribute_amount_operation");
                label(graphics, formLeft, 177, "attribute_minimum_maximum");
            } else if (action == TalentDraft.TriggerAction.DAMAGE_ENTITY || action == TalentDraft.TriggerAction.HEAL_ENTITY) {
                label(graphics, formLeft, 147, "entity_amount");
            } else if (action != TalentDraft.TriggerAction.CANCEL_DAMAGE) {
                // MODIFY_DAMAGE puts its amount and operation label at 147; effect-based actions
                // put the effect label at 116. CANCEL_DAMAGE gets no label here.
                label(graphics, formLeft, action == TalentDraft.TriggerAction.MODIFY_DAMAGE ? 147 : 116,
                        action == TalentDraft.TriggerAction.MODIFY_DAMAGE ? "damage_amount_operation" : "effect");
            }
            // Only ADD_EFFECT and MODIFY_DAMAGE reach this label, because all other listed action
            // types are excluded.
            if (action != TalentDraft.TriggerAction.QUEUE_DRAW_CONSTRAINT
                    && action != TalentDraft.TriggerAction.REMOVE_EFFECT
                    && action != TalentDraft.TriggerAction.CANCEL_DAMAGE
                    && action != TalentDraft.TriggerAction.MODIFY_ENTITY_ATTRIBUTE
                    && action != TalentDraft.TriggerAction.DAMAGE_ENTITY
                    && action != TalentDraft.TriggerAction.HEAL_ENTITY) {
                label(graphics, formLeft, action == TalentDraft.TriggerAction.MODIFY_DAMAGE ? 177 : 147,
                        action == TalentDraft.TriggerAction.MODIFY_DAMAGE ? "damage_minimum_maximum" : "duration_amplifier");
            }
            if (action == TalentDraft.TriggerAction.ADD_EFFECT) label(graphics, formLeft, 177, "effect_display");
        } else if (pageIndex == 2) {
            // Filter label wording depends on what the filter applies to: damage for damage
            // actions, the event for draw constraints, otherwise the target.
            label(graphics, formLeft, 54, action == TalentDraft.TriggerAction.MODIFY_DAMAGE
                    || action == TalentDraft.TriggerAction.CANCEL_DAMAGE ? "damage_filter"
                    : action == TalentDraft.TriggerAction.QUEUE_DRAW_CONSTRAINT ? "event_filter" : "target_filter");
            label(graphics, formLeft, 87, "filter_value");
            label(graphics, formLeft, 117, "failure_policy_once");
            if (supportsExtendedTarget(action)) label(graphics, formLeft, 147, "nearby_radius");
        } else if (pageIndex == 3) {
            label(graphics, formLeft, 54, "search_queue_mode");
            label(graphics, formLeft, 84, "search_success_counter");
            label(graphics, formLeft, 114, "search_increment_milestone_every");
            label(graphics, formLeft, 144, "search_milestone_target_guaranteed");
            label(graphics, formLeft, 174, "search_milestone_value");
        } else {
            graphics.m_280554_(f_96547_, Component.m_237115_("screen.talent_editor.trigger.advanced_help"),
                    formLeft, 137, formInnerWidth, 0xFF9AAFC4);
        }

        // Read fresh each frame so rows added or removed by other code appear at once.
        List<TalentDraft.TriggerRow> visibleRows = working.triggerRows();
        // Visible row count. Example: height 300 gives (300 - 113) / 20 = 9 rows, and at least 1
        // however small the window.
        int rows = Math.max(1, (f_96544_ - 63 - 50) / ROW_HEIGHT);
        // Clamped every frame so a shrinking list or window never leaves the view scrolled past
        // the end.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, visibleRows.size() - rows)));
        int end = Math.min(visibleRows.size(), scroll + rows);
        for (int index = scroll; index < end; index++) {
            TalentDraft.TriggerRow row = visibleRows.get(index);
            // First row text sits at y 51, and its highlight spans y 48 to 66, matching the 48
            // origin the click handler uses.
            int y = 51 + (index - scroll) * ROW_HEIGHT;
            boolean hovered = mouseX >= left && mouseX < left + listWidth && mouseY >= y - 3 && mouseY < y + 15;
            if (index == selected || hovered) graphics.m_280509_(left, y - 3, left + listWidth, y + 15,
                    index == selected ? 0x704A90E2 : 0x404A90E2);
            // Rows that editable() rejects are marked with a badge and drawn grey; the form stays
            // disabled for them.
            String badge = row.editable() ? "" : "[JSON] ";
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(badge + row.id() + " · " + row.event(), listWidth - 8),
                    left + 4, y, row.editable() ? 0xE8E8E8 : 0x909090, false);
        }
        if (visibleRows.isEmpty()) graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.trigger.empty"),
                left + 4, 52, 0xFF9AAFC4, false);
        if (!status.isBlank()) graphics.m_280137_(f_96547_, f_96547_.m_92834_(status, formWidth), f_96543_ / 2, 20,
                0xFF7777);
        // Drawn last so the open popup covers the list and form.
        options.render(graphics, f_96547_, f_96543_, f_96544_);
    }

    /**
     * Prepends the trigger screen's translation prefix to key.
     */
    private void label(GuiGraphics graphics, int x, int y, String key) {
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.talent_editor.trigger." + key), x, y, 0xFF9AAFC4, false);
    }

    /**
     * Popup gets the click first. A left click inside the list switches rows only after the
     * current form is stored.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        if (button == 0) {
            int formWidth = Math.min(760, f_96543_ - 32);
            int left = (f_96543_ - formWidth) / 2;
            int listWidth = Math.min(220, Math.max(112, formWidth * 2 / 5));
            if (mouseX >= left && mouseX < left + listWidth && mouseY >= 48 && mouseY < f_96544_ - 63) {
                // Maps the pointer to a row. Example: mouseY 95 with scroll 2 gives 2 + (47 / 20)
                // = 2 + 2 = 4.
                int row = scroll + (int) ((mouseY - 48) / ROW_HEIGHT);
                // The second bound stops clicks below the last visible row from choosing a row
                // that is scrolled out of view.
                if (row >= 0 && row < working.triggerRows().size()
                        && row < scroll + Math.max(1, (f_96544_ - 63 - 50) / ROW_HEIGHT)) {
                    // When the current form is invalid the click is consumed and the selection
                    // stays, so the status message and the typed values remain.
                    if (!storeSelected()) return true;
                    selected = row;
                    // Reset before loadSelected, which clamps selectedAction against the primary
                    // list chosen by clearing failureBranch.
                    selectedAction = 0;
                    failureBranch = false;
                    loadSelected();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Popup scrolls first. Otherwise the list moves three rows per wheel step in the sign of
     * delta, whatever its size, and the event is always consumed.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (options.mouseScrolled(delta, f_96544_)) return true;
        int rows = Math.max(1, (f_96544_ - 63 - 50) / ROW_HEIGHT);
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta) * 3, Math.max(0, working.triggerRows().size() - rows)));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (options.keyPressed(keyCode, f_96544_)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * While the popup is open every typed character is swallowed so it cannot reach the text boxes
     * behind it.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return options.isOpen() || super.m_5534_(codePoint, modifiers);
    }

    /**
     * Stores the current row first; if that fails nothing is added and the error stays visible.
     */
    private void addTrigger() {
        if (!storeSelected()) return;
        // Caps the list at 256 rows, counting read-only rows too.
        if (working.triggerRows().size() >= 256) {
            status = Component.m_237115_("screen.talent_editor.trigger.limit").getString();
            return;
        }
        // addEffectTrigger returns the new row's display index, which becomes the selection.
        selected = working.addEffectTrigger();
        selectedAction = 0;
        failureBranch = false;
        loadSelected();
        status = "";
    }

    /**
     * Does not store first, because the selected row's edits are discarded along with it.
     * Read-only rows cannot be removed.
     */
    private void removeTrigger() {
        List<TalentDraft.TriggerRow> rows = working.triggerRows();
        if (selected < 0 || selected >= rows.size() || !rows.get(selected).editable()) return;
        working.removeEffectTrigger(rows.get(selected).rawIndex());
        // Keeps the selection on the same position or the new last row. When the list becomes
        // empty it turns -1 and loadSelected shows a blank form.
        selected = Math.min(selected, working.triggerRows().size() - 1);
        selectedAction = 0;
        failureBranch = false;
        loadSelected();
        status = "";
    }

    /**
     * Returns true when there is nothing to store, which means no selection or a read-only row. It
     * returns false only when captureDraft rejects the form, and then status holds the reason.
     */
    private boolean storeSelected() {
        List<TalentDraft.TriggerRow> rows = working.triggerRows();
        if (selected < 0 || selected >= rows.size() || !rows.get(selected).editable()) return true;
        TalentDraft.TriggerDraft draft = captureDraft();
        if (draft == null) return false;
        working.updateEffectTrigger(rows.get(selected).rawIndex(), draft);
        status = "";
        return true;
    }

    /**
     * Parses every numeric box, including boxes hidden for the current action, so each must hold a
     * number. loadSelected and loadAction always fill them. Returns null with status set on the
     * first failure.
     */
    private TalentDraft.TriggerDraft captureDraft() {
        String id = idField.m_94155_().strip();
        int priority;
        double chance;
        double chancePerPoint;
        double distanceInterval;
        int cooldown;
        int activationLimit;
        int duration;
        int amplifier;
        int searchGuaranteed;
        double damageAmount;
        double damageMinimum;
        double damageMaximum;
        double entityRadius;
        try {
            priority = Integer.parseInt(priorityField.m_94155_().strip());
            chance = Double.parseDouble(chanceField.m_94155_().strip());
            chancePerPoint = Double.parseDouble(chancePerPointField.m_94155_().strip());
            distanceInterval = Double.parseDouble(distanceIntervalField.m_94155_().strip());
            cooldown = Integer.parseInt(cooldownField.m_94155_().strip());
            activationLimit = Integer.parseInt(activationLimitField.m_94155_().strip());
            duration = Integer.parseInt(durationField.m_94155_().strip());
            amplifier = Integer.parseInt(amplifierField.m_94155_().strip());
            searchGuaranteed = Integer.parseInt(searchGuaranteedField.m_94155_().strip());
            damageAmount = Double.parseDouble(damageAmountField.m_94155_().strip());
            damageMinimum = Double.parseDouble(damageMinimumField.m_94155_().strip());
            damageMaximum = Double.parseDouble(damageMaximumField.m_94155_().strip());
            entityRadius = Double.parseDouble(entityRadiusField.m_94155_().strip());
        } catch (NumberFormatException exception) {
            status = Component.m_237115_("screen.talent_editor.trigger.invalid_number").getString();
            return null;
        }
        // The id must be 1 to 96 characters from lowercase letters, digits, underscore, dot and
        // hyphen. Priority must be within ±1000, chance within 0 to 1 and per-point chance within
        // -1 to 1. Distance interval runs from 0.01 to 1,000,000, and cooldown and activation
        // limit must not be negative.
        if (!id.matches("[a-z0-9_.-]{1,96}") || priority < -1000 || priority > 1000
                || !Double.isFinite(chance) || chance < 0 || chance > 1
                || !Double.isFinite(chancePerPoint) || chancePerPoint < -1 || chancePerPoint > 1
                || !Double.isFinite(distanceInterval) || distanceInterval < 0.01 || distanceInterval > 1_000_000
                || cooldown < 0 || cooldown > 1_728_000 || activationLimit < 0 || activationLimit > 1_000_000) {
            status = Component.m_237115_("screen.talent_editor.trigger.invalid_value").getString();
            return null;
        }
        // A filter that needs a value must have one picked; typing is not possible because
        // filterValueField is read-only.
        TalentDraft.TriggerFilter filter = filters()[filterIndex];
        if (filter != TalentDraft.TriggerFilter.NONE && filter.requiresValue() && filterValue == null) {
            status = Component.m_237115_("screen.talent_editor.trigger.filter_required").getString();
            return null;
        }
        String event = EVENTS.get(eventIndex);
        // The on-screen action is written into its list before the list-wide checks below, so
        // those checks see the current edits. An empty failure branch skips this step.
        ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
        if (!actions.isEmpty()) {
            TalentDraft.TriggerActionDraft currentAction = captureAction(event, duration, amplifier, damageAmount,
                    damageMinimum, damageMaximum, entityRadius, searchGuaranteed);
            if (currentAction == null) return null;
            // Clamped because selectedAction may point past the end after a list change. Example:
            // size 2 and selectedAction 3 write into index 1.
            actions.set(Math.max(0, Math.min(selectedAction, actions.size() - 1)), currentAction);
        }
        // Checked across both lists, not just the shown action, because changing the event can
        // make hidden damage actions invalid too.
        if (!isDamageEvent(event) && Stream.concat(editingActions.stream(), editingFailureActions.stream())
                .anyMatch(action -> action.action() == TalentDraft.TriggerAction.MODIFY_DAMAGE
                        || action.action() == TalentDraft.TriggerAction.CANCEL_DAMAGE)) {
            status = Component.m_237115_("screen.talent_editor.trigger.damage_event_required").getString();
            return null;
        }
        // Re-checks every stored action of both branches with the same bounds captureAction uses,
        // because entries not on screen are never parsed again.
        for (TalentDraft.TriggerActionDraft action : Stream.concat(editingActions.stream(),
                editingFailureActions.stream()).toList()) {
            if (action.action() == TalentDraft.TriggerAction.ADD_EFFECT
                    && (action.durationTicks() < 1 || action.durationTicks() > 72_000 || action.amplifier() < 0
                    || action.amplifier() > 255)) {
                status = Component.m_237115_("screen.talent_editor.trigger.invalid_value").getString();
                return null;
            }
            if (action.action() == TalentDraft.TriggerAction.MODIFY_DAMAGE && !validDamage(action)) {
                status = Component.m_237115_("screen.talent_editor.trigger.invalid_damage").getString();
                return null;
            }
            if (action.action() == TalentDraft.TriggerAction.MODIFY_ENTITY_ATTRIBUTE && !validAttributeChange(action)) {
                status = Component.m_237115_("screen.talent_editor.trigger.invalid_attribute_change").getString();
                return null;
            }
            if ((action.action() == TalentDraft.TriggerAction.DAMAGE_ENTITY
                    || action.action() == TalentDraft.TriggerAction.HEAL_ENTITY) && !validEntityHealthChange(action)) {
                status = Component.m_237115_("screen.talent_editor.trigger.invalid_entity_health").getString();
                return null;
            }
            if (action.action() == TalentDraft.TriggerAction.QUEUE_DRAW_CONSTRAINT
                    && (action.searchValue() == null || action.searchGuaranteed() < 1
                    || action.searchGuaranteed() > 5)) {
                status = Component.m_237115_("screen.talent_editor.trigger.invalid_search").getString();
                return null;
            }
        }
        // Carries the screen's own action lists and the policy name. loadSelected later replaces
        // the lists with new ones rather than clearing them.
        return new TalentDraft.TriggerDraft(id, event, priority, chance,
                cooldown, activationLimit, chanceAttribute, chanceCounter, chanceCategory, chancePerPoint, distanceInterval,
                filter, filterValue, editingActions, ACTION_FAILURE_POLICIES.get(actionFailurePolicyIndex),
                editingFailureActions);
    }

    /**
     * Checks and builds the action on screen. duration through searchGuaranteed come already
     * parsed from the caller, and the three search-counter boxes are parsed here. Returns null
     * with status set on any failure.
     */
    private TalentDraft.TriggerActionDraft captureAction(String event, int duration, int amplifier, double damageAmount,
            double damageMinimum, double damageMaximum, double entityRadius, int searchGuaranteed) {
        TalentDraft.TriggerAction action = actions()[actionIndex];
        long searchSuccessIncrement;
        int searchMilestoneEvery;
        int searchMilestoneGuaranteed;
        try {
            // Parsed for every action type, so these boxes must hold integers even when hidden.
            // The increment is a long because its upper bound is 1e12.
            searchSuccessIncrement = Long.parseLong(searchSuccessIncrementField.m_94155_().strip());
            searchMilestoneEvery = Integer.parseInt(searchMilestoneEveryField.m_94155_().strip());
            searchMilestoneGuaranteed = Integer.parseInt(searchMilestoneGuaranteedField.m_94155_().strip());
        } catch (NumberFormatException exception) {
            status = Component.m_237115_("screen.talent_editor.trigger.invalid_number").getString();
            return null;
        }
        // MODIFY_DAMAGE and CANCEL_DAMAGE only make sense for the events isDamageEvent accepts.
        if ((action == TalentDraft.TriggerAction.MODIFY_DAMAGE || action == TalentDraft.TriggerAction.CANCEL_DAMAGE)
                && !isDamageEvent(event)) {
            status = Component.m_237115_("screen.talent_editor.trigger.damage_event_required").getString();
            return null;
        }
        if (action == TalentDraft.TriggerAction.ADD_EFFECT && (duration < 1 || duration > 72_000 || amplifier < 0 || amplifier > 255)) {
            status = Component.m_237115_("screen.talent_editor.trigger.invalid_value").getString();
            return null;
        }
        // Add allows ±1e9 and multiply 0 to 1000. The minimum must be 0 or more, the maximum 1e9
        // or less, and minimum no greater than maximum. Example: multiply by 1500 is rejected, and
        // so are minimum 5 and maximum 2.
        if (action == TalentDraft.TriggerAction.MODIFY_DAMAGE) {
            String operation = DAMAGE_OPERATIONS.get(damageOperationIndex);
            boolean invalidAmount = !Double.isFinite(damageAmount)
                    || operation.equals("add") && (damageAmount < -1_000_000_000 || damageAmount > 1_000_000_000)
                    || operation.equals("multiply") && (damageAmount < 0 || damageAmount > 1_000);
            if (invalidAmount
                    || !Double.isFinite(damageMinimum) || !Double.isFinite(damageMaximum)
                    || damageMinimum < 0 || damageMaximum > 1_000_000_000 || damageMinimum > damageMaximum) {
                status = Component.m_237115_("screen.talent_editor.trigger.invalid_damage").getString();
                return null;
            }
        }
        // Radius is checked only for actions that can target nearby entities; for others the value
        // is stored unchecked.
        if (supportsExtendedTarget(action)
                && (!Double.isFinite(entityRadius) || entityRadius < 0.5 || entityRadius > 64)) {
            status = Component.m_237115_("screen.talent_editor.trigger.invalid_radius").getString();
            return null;
        }
        // Builds a temporary draft so validAttributeChange can apply the same rules it uses for
        // stored entries.
        if (action == TalentDraft.TriggerAction.MODIFY_ENTITY_ATTRIBUTE) {
            TalentDraft.TriggerActionDraft candidate = new TalentDraft.TriggerActionDraft(action, selectedEffect,
                    duration, amplifier, TARGETS.get(targetIndex), ambient, showParticles, showIcon,
                    DAMAGE_OPERATIONS.get(damageOperationIndex), damageAmount, damageMinimum, damageMaximum, entityRadius);
            if (!validAttributeChange(candidate)) {
                status = Component.m_237115_("screen.talent_editor.trigger.invalid_attribute_change").getString();
                return null;
            }
        }
        // Operation and bounds are fixed placeholders here because validEntityHealthChange reads
        // only the amount, target and radius.
        if (action == TalentDraft.TriggerAction.DAMAGE_ENTITY || action == TalentDraft.TriggerAction.HEAL_ENTITY) {
            TalentDraft.TriggerActionDraft candidate = new TalentDraft.TriggerActionDraft(action, selectedEffect,
                    duration, amplifier, TARGETS.get(targetIndex), ambient, showParticles, showIcon, "add",
                    damageAmount, 0, 1_000_000_000, entityRadius);
            if (!validEntityHealthChange(candidate)) {
                status = Component.m_237115_("screen.talent_editor.trigger.invalid_entity_health").getString();
                return null;
            }
        }
        // Text in the search and milestone boxes wins over values set by pickers. These fields are
        // assigned before validation, so a rejected value still stays in the screen.
        if (action == TalentDraft.TriggerAction.QUEUE_DRAW_CONSTRAINT) {
            // The parse result can be null for malformed text, and the check below rejects that.
            searchValue = ResourceLocation.m_135820_(searchValueField.m_94155_().strip());
            String milestoneText = searchMilestoneValueField.m_94155_().strip();
            searchMilestoneValue = milestoneText.isEmpty() ? null : ResourceLocation.m_135820_(milestoneText);
            // Without a success counter, increment and milestone interval must be 0 and no
            // milestone value may be set. With a counter, the increment must be 1 to 1e12.
            // Example: counter set with increment 0 is rejected.
            boolean invalidSuccess = searchSuccessCounter == null
                    ? searchSuccessIncrement != 0 || searchMilestoneEvery != 0 || searchMilestoneValue != null
                    : searchSuccessIncrement < 1 || searchSuccessIncrement > 1_000_000_000_000L;
            // Interval 0 means no milestone, so a value is not allowed. A positive interval up to
            // 1e9 needs a value and a guaranteed count of 1 to 5. Example: interval 10, a tag
            // value and guaranteed 2 pass; interval 0 with a value fails.
            boolean invalidMilestone = searchMilestoneEvery < 0 || searchMilestoneEvery > 1_000_000_000
                    || searchMilestoneEvery == 0 && searchMilestoneValue != null
                    || searchMilestoneEvery > 0 && (searchMilestoneValue == null || searchMilestoneGuaranteed < 1
                    || searchMilestoneGuaranteed > 5);
            if (searchValue == null || searchGuaranteed < 1 || searchGuaranteed > 5 || invalidSuccess
                    || invalidMilestone) {
                status = Component.m_237115_("screen.talent_editor.trigger.invalid_search").getString();
                return null;
            }
        }
        // Every field is stored whatever the action type, so values for other types stay with the
        // entry and return if the type is switched back.
        return new TalentDraft.TriggerActionDraft(action, selectedEffect, duration, amplifier,
                TARGETS.get(targetIndex), ambient, showParticles, showIcon,
                DAMAGE_OPERATIONS.get(damageOperationIndex), damageAmount, damageMinimum, damageMaximum,
                TalentDraft.DrawSearchTarget.values()[searchTargetIndex], searchValue, searchPool, searchGuaranteed,
                SEARCH_QUEUE_MODES.get(searchQueueModeIndex), searchSuccessCounter, searchSuccessIncrement,
                searchMilestoneEvery, TalentDraft.DrawSearchTarget.values()[searchMilestoneTargetIndex],
                searchMilestoneValue, searchMilestoneGuaranteed, entityRadius);
    }

    /**
     * Same bounds as captureAction's MODIFY_DAMAGE check, applied to a stored entry.
     */
    private static boolean validDamage(TalentDraft.TriggerActionDraft action) {
        boolean invalidAmount = !Double.isFinite(action.damageAmount())
                || action.damageOperation().equals("add") && (action.damageAmount() < -1_000_000_000
                || action.damageAmount() > 1_000_000_000)
                || action.damageOperation().equals("multiply") && (action.damageAmount() < 0
                || action.damageAmount() > 1_000);
        return !invalidAmount && Double.isFinite(action.damageMinimum()) && Double.isFinite(action.damageMaximum())
                && action.damageMinimum() >= 0 && action.damageMaximum() <= 1_000_000_000
                && action.damageMinimum() <= action.damageMaximum();
    }

    /**
     * Unlike damage, the minimum may go down to -1e9, and any operation other than add or multiply
     * fails. The target must be one of TARGETS and the radius valid.
     */
    private static boolean validAttributeChange(TalentDraft.TriggerActionDraft action) {
        boolean validAmount = Double.isFinite(action.damageAmount()) && (action.damageOperation().equals("add")
                ? Math.abs(action.damageAmount()) <= 1_000_000_000
                : action.damageOperation().equals("multiply") && action.damageAmount() >= 0 && action.damageAmount() <= 1_000);
        return validAmount && Double.isFinite(action.damageMinimum()) && Double.isFinite(action.damageMaximum())
                && action.damageMinimum() >= -1_000_000_000 && action.damageMaximum() <= 1_000_000_000
                && action.damageMinimum() <= action.damageMaximum() && validExtendedTarget(action.target())
                && validRadius(action.entityRadius());
    }

    /**
     * Amount must be strictly positive and at most 1e6, a tighter cap than damage changes, with a
     * known target and valid radius.
     */
    private static boolean validEntityHealthChange(TalentDraft.TriggerActionDraft action) {
        return Double.isFinite(action.damageAmount()) && action.damageAmount() > 0
                && action.damageAmount() <= 1_000_000 && validExtendedTarget(action.target()) && validRadius(action.entityRadius());
    }

    /**
     * Radius in blocks from 0.5 to 64 inclusive; NaN and infinities fail.
     */
    private static boolean validRadius(double radius) {
        return Double.isFinite(radius) && radius >= 0.5 && radius <= 64;
    }

    private static boolean validExtendedTarget(String value) {
        return TARGETS.contains(value);
    }

    /**
     * Fills the widgets from the selected row, or with defaults when there is none or it is
     * read-only. Then it sets what can be edited and captures initialForm, so the leave check
     * starts from what was just loaded.
     */
    private void loadSelected() {
        List<TalentDraft.TriggerRow> rows = working.triggerRows();
        boolean editable = selected >= 0 && selected < rows.size() && rows.get(selected).editable();
        if (editable) {
            TalentDraft.TriggerDraft trigger = rows.get(selected).draft();
            idField.m_94144_(trigger.id());
            priorityField.m_94144_(Integer.toString(trigger.priority()));
            chanceField.m_94144_(Double.toString(trigger.chance()));
            chanceAttribute = trigger.chanceAttribute();
            chanceCounter = trigger.chanceCounter();
            chanceCategory = trigger.chanceCategory();
            // Category wins, then counter, else attribute. Example: counter set and category null
            // gives 1; nothing set gives 0.
            chanceSourceIndex = chanceCategory != null ? 2 : chanceCounter == null ? 0 : 1;
            chancePerPointField.m_94144_(Double.toString(trigger.chancePerPoint()));
            distanceIntervalField.m_94144_(Double.toString(trigger.distanceInterval()));
            cooldownField.m_94144_(Integer.toString(trigger.cooldownTicks()));
            activationLimitField.m_94144_(Integer.toString(trigger.activationLimit()));
            // New lists, so widget edits change the draft only when storeSelected writes them
            // back.
            editingActions = new ArrayList<>(trigger.actions());
            editingFailureActions = new ArrayList<>(trigger.failureActions());
            // Unknown names fall back to the first entry through Math.max(0, indexOf) here and for
            // event and filter below.
            actionFailurePolicyIndex = Math.max(0, ACTION_FAILURE_POLICIES.indexOf(trigger.actionFailurePolicy()));
            ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
            // failureBranch is not reset here. Callers that change rows clear it first so the
            // clamp applies to the primary list.
            selectedAction = Math.max(0, Math.min(selectedAction, actions.size() - 1));
            filterValue = trigger.filterValue();
            eventIndex = Math.max(0, EVENTS.indexOf(trigger.event()));
            filterIndex = Math.max(0, List.of(filters()).indexOf(trigger.filter()));
            // An empty active branch loads default values into the widgets without adding an entry
            // to the list.
            loadAction(actions.isEmpty() ? TalentDraft.TriggerActionDraft.defaults() : actions.get(selectedAction));
        } else {
            idField.m_94144_("");
            priorityField.m_94144_("0");
            chanceField.m_94144_("1.0");
            chanceAttribute = null;
            chanceCounter = null;
            chanceCategory = null;
            chanceSourceIndex = 0;
            chancePerPointField.m_94144_("0.0");
            distanceIntervalField.m_94144_("1.0");
            cooldownField.m_94144_("0");
            activationLimitField.m_94144_("0");
            editingActions = new ArrayList<>(List.of(TalentDraft.TriggerActionDraft.defaults()));
            editingFailureActions = new ArrayList<>();
            actionFailurePolicyIndex = 0;
            failureBranch = false;
            selectedAction = 0;
            loadAction(editingActions.get(0));
            filterValue = null;
        }
        effectField.m_94144_(selectedEffect.toString());
        ResourceLocation chanceSource = chanceSource();
        chanceAttributeField.m_94144_(chanceSource == null ? "" : chanceSource.toString());
        filterValueField.m_94144_(filterValue == null ? "" : filterValue.toString());
        // First pass of enablement; updateLabels below overrides most of these using the action
        // type as well.
        idField.m_94186_(editable);
        priorityField.m_94186_(editable);
        chanceField.m_94186_(editable);
        chancePerPointField.m_94186_(editable && chanceSource != null);
        distanceIntervalField.m_94186_(editable && EVENTS.get(eventIndex).equals("player_move_distance"));
        cooldownField.m_94186_(editable);
        activationLimitField.m_94186_(editable);
        durationField.m_94186_(editable);
        amplifierField.m_94186_(editable);
        eventButton.f_93623_ = editable;
        ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
        actionButton.f_93623_ = editable && !actions.isEmpty();
        actionBranchButton.f_93623_ = editable;
        actionFailurePolicyButton.f_93623_ = editable;
        onceButton.f_93623_ = editable;
        previousActionButton.f_93623_ = editable && selectedAction > 0;
        nextActionButton.f_93623_ = editable && selectedAction + 1 < actions.size();
        addActionButton.f_93623_ = editable && actions.size() < 256;
        removeActionButton.f_93623_ = editable && (failureBranch || actions.size() > 1) && !actions.isEmpty();
        moveActionUpButton.f_93623_ = editable && selectedAction > 0;
        moveActionDownButton.f_93623_ = editable && selectedAction + 1 < actions.size();
        chooseChanceAttributeButton.f_93623_ = editable;
        clearChanceAttributeButton.f_93623_ = editable && chanceSource != null;
        chanceSourceButton.f_93623_ = editable;
        targetButton.f_93623_ = editable;
        filterButton.f_93623_ = editable;
        chooseEffectButton.f_93623_ = editable;
        damageAmountField.m_94186_(editable);
        damageMinimumField.m_94186_(editable);
        damageMaximumField.m_94186_(editable);
        damageOperationButton.f_93623_ = editable;
        searchTargetButton.f_93623_ = editable;
        searchGuaranteedField.m_94186_(editable);
        chooseSearchValueButton.f_93623_ = editable;
        chooseSearchPoolButton.f_93623_ = editable;
        clearSearchPoolButton.f_93623_ = editable && searchPool != null;
        chooseFilterButton.f_93623_ = editable && filterIndex > 0;
        ambientButton.f_93623_ = editable;
        particlesButton.f_93623_ = editable;
        iconButton.f_93623_ = editable;
        removeButton.f_93623_ = editable;
        updateLabels();
        // Captured after updateLabels so button states from loading count as the starting point,
        // not as changes.
        initialForm = triggerFormState();
    }

    /**
     * Copies one action entry into the shared action widgets and fields. Unknown enum or name
     * values fall back to index 0.
     */
    private void loadAction(TalentDraft.TriggerActionDraft action) {
        actionIndex = Math.max(0, List.of(actions()).indexOf(action.action()));
        durationField.m_94144_(Integer.toString(action.durationTicks()));
        amplifierField.m_94144_(Integer.toString(action.amplifier()));
        damageOperationIndex = Math.max(0, DAMAGE_OPERATIONS.indexOf(action.damageOperation()));
        damageAmountField.m_94144_(Double.toString(action.damageAmount()));
        damageMinimumField.m_94144_(Double.toString(action.damageMinimum()));
        damageMaximumField.m_94144_(Double.toString(action.damageMaximum()));
        entityRadiusField.m_94144_(Double.toString(action.entityRadius()));
        selectedEffect = action.effect();
        targetIndex = Math.max(0, TARGETS.indexOf(action.target()));
        ambient = action.ambient();
        showParticles = action.showParticles();
        showIcon = action.showIcon();
        // Enum constants are located by position in values(), so searchTargetIndex is the ordinal.
        searchTargetIndex = Math.max(0, List.of(TalentDraft.DrawSearchTarget.values()).indexOf(action.searchTarget()));
        searchValue = action.searchValue();
        searchPool = action.searchPool();
        searchQueueModeIndex = Math.max(0, SEARCH_QUEUE_MODES.indexOf(action.searchQueueMode()));
        searchSuccessCounter = action.searchSuccessCounter();
        searchMilestoneTargetIndex = Math.max(0, List.of(TalentDraft.DrawSearchTarget.values())
                .indexOf(action.searchMilestoneTarget()));
        searchMilestoneValue = action.searchMilestoneValue();
        searchGuaranteedField.m_94144_(Integer.toString(action.searchGuaranteed()));
        searchValueField.m_94144_(searchValue == null ? "" : searchValue.toString());
        searchPoolField.m_94144_(searchPool == null ? "" : searchPool.toString());
        searchSuccessCounterField.m_94144_(searchSuccessCounter == null ? "" : searchSuccessCounter.toString());
        searchSuccessIncrementField.m_94144_(Long.toString(action.searchSuccessIncrement()));
        searchMilestoneEveryField.m_94144_(Integer.toString(action.searchMilestoneEvery()));
        searchMilestoneValueField.m_94144_(searchMilestoneValue == null ? "" : searchMilestoneValue.toString());
        searchMilestoneGuaranteedField.m_94144_(Integer.toString(action.searchMilestoneGuaranteed()));
        if (effectField != null) effectField.m_94144_(selectedEffect.toString());
    }

    /**
     * Changing the event alone is not checked; actions that require a damage event are rejected
     * later by captureDraft.
     */
    private void chooseEvent() {
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                EVENTS.stream().map(event -> Component.m_237115_("screen.talent_editor.trigger.event." + event)).toList(),
                eventIndex, index -> {
                    eventIndex = index;
                    updateLabels();
                }, f_96544_);
    }

    /**
     * Offers every action type. Nothing opens when the active branch is empty, since there is no
     * entry to change.
     */
    private void chooseAction() {
        if (activeActions().isEmpty()) return;
        TalentDraft.TriggerAction[] values = actions();
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                Arrays.stream(values).map(action -> Component.m_237115_("screen.talent_editor.trigger.action."
                        + action.name().toLowerCase(Locale.ROOT))).toList(), actionIndex, this::selectAction, f_96544_);
    }

    /**
     * Switches type on the shown entry and loads type-specific defaults into the boxes and fields.
     * Picking the same type is a no-op, so typed values survive.
     */
    private void selectAction(int index) {
        if (activeActions().isEmpty() || index == actionIndex) return;
        actionIndex = index;
        TalentDraft.TriggerAction action = actions()[actionIndex];
        // Attribute changes start at attack damage with amount 1.0 and bounds -1e9 to 1e9, inside
        // validAttributeChange's limits.
        if (action == TalentDraft.TriggerAction.MODIFY_ENTITY_ATTRIBUTE) {
            selectedEffect = new ResourceLocation("minecraft", "generic.attack_damage");
            damageAmountField.m_94144_("1.0");
            damageMinimumField.m_94144_("-1.0E9");
            damageMaximumField.m_94144_("1.0E9");
        } else if (action == TalentDraft.TriggerAction.DAMAGE_ENTITY || action == TalentDraft.TriggerAction.HEAL_ENTITY) {
            damageAmountField.m_94144_("2.0");
        } else if (action == TalentDraft.TriggerAction.ADD_EFFECT || action == TalentDraft.TriggerAction.REMOVE_EFFECT) {
            selectedEffect = new ResourceLocation("minecraft", "speed");
        }
        // chooseTarget offers only self and event_entity to other actions, so a nearby or
        // damage-source choice is reset to self.
        if (!supportsExtendedTarget(action) && targetIndex > 1) targetIndex = 0;
        effectField.m_94144_(selectedEffect.toString());
        updateLabels();
    }

    private void chooseSearchTarget() {
        TalentDraft.DrawSearchTarget[] values = TalentDraft.DrawSearchTarget.values();
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                Arrays.stream(values).map(target -> Component.m_237115_("screen.talent_editor.trigger.search_target."
                        + target.name().toLowerCase(Locale.ROOT))).toList(), searchTargetIndex,
                index -> selectSearchTarget(index), f_96544_);
    }

    /**
     * A value picked for one search target type does not fit another, so the value and its box are
     * cleared.
     */
    private void selectSearchTarget(int index) {
        if (index == searchTargetIndex) return;
        searchTargetIndex = index;
        searchValue = null;
        searchValueField.m_94144_("");
        updateLabels();
    }

    private void chooseSearchQueueMode() {
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                SEARCH_QUEUE_MODES.stream().map(mode -> Component.m_237115_(
                        "screen.talent_editor.trigger.search_queue_mode." + mode)).toList(),
                searchQueueModeIndex, index -> {
                    searchQueueModeIndex = index;
                    updateLabels();
                }, f_96544_);
    }

    private void chooseSearchMilestoneTarget() {
        TalentDraft.DrawSearchTarget[] values = TalentDraft.DrawSearchTarget.values();
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                Arrays.stream(values).map(target -> Component.m_237115_("screen.talent_editor.trigger.search_target."
                        + target.name().toLowerCase(Locale.ROOT))).toList(), searchMilestoneTargetIndex,
                index -> selectSearchMilestoneTarget(index), f_96544_);
    }

    /**
     * Same reason as selectSearchTarget: the milestone value belongs to the old target type.
     */
    private void selectSearchMilestoneTarget(int index) {
        if (index == searchMilestoneTargetIndex) return;
        searchMilestoneTargetIndex = index;
        searchMilestoneValue = null;
        searchMilestoneValueField.m_94144_("");
        updateLabels();
    }

    /**
     * Stores only the shown action, not the trigger. Callers use it before moving within or
     * between action lists and stay put when it returns false.
     */
    private boolean storeCurrentAction() {
        ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
        if (actions.isEmpty()) return true;
        int duration;
        int amplifier;
        int searchGuaranteed;
        double damageAmount;
        double damageMinimum;
        double damageMaximum;
        double entityRadius;
        try {
            duration = Integer.parseInt(durationField.m_94155_().strip());
            amplifier = Integer.parseInt(amplifierField.m_94155_().strip());
            searchGuaranteed = Integer.parseInt(searchGuaranteedField.m_94155_().strip());
            damageAmount = Double.parseDouble(damageAmountField.m_94155_().strip());
            damageMinimum = Double.parseDouble(damageMinimumField.m_94155_().strip());
            damageMaximum = Double.parseDouble(damageMaximumField.m_94155_().strip());
            entityRadius = Double.parseDouble(entityRadiusField.m_94155_().strip());
        } catch (NumberFormatException exception) {
            status = Component.m_237115_("screen.talent_editor.trigger.invalid_number").getString();
            return false;
        }
        TalentDraft.TriggerActionDraft captured = captureAction(EVENTS.get(eventIndex), duration, amplifier, damageAmount,
                damageMinimum, damageMaximum, entityRadius, searchGuaranteed);
        if (captured == null) return false;
        // Writes at selectedAction unclamped; callers keep it inside the list.
        actions.set(selectedAction, captured);
        return true;
    }

    /**
     * Stores first so leaving the entry keeps its edits; an invalid entry blocks the move and
     * shows why.
     */
    private void previousAction() {
        ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
        if (selectedAction <= 0 || !storeCurrentAction()) return;
        selectedAction--;
        loadAction(actions.get(selectedAction));
        updateLabels();
    }

    private void nextAction() {
        ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
        if (selectedAction + 1 >= actions.size() || !storeCurrentAction()) return;
        selectedAction++;
        loadAction(actions.get(selectedAction));
        updateLabels();
    }

    /**
     * Inserts a default entry right after the current one, or at 0 in an empty list. Example:
     * three actions with index 1 selected put the new entry at 2, and the old third moves to 3.
     */
    private void addAction() {
        ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
        if (actions.size() >= 256 || !storeCurrentAction()) return;
        selectedAction = actions.isEmpty() ? 0 : selectedAction + 1;
        actions.add(selectedAction, TalentDraft.TriggerActionDraft.defaults());
        loadAction(actions.get(selectedAction));
        status = "";
        updateLabels();
    }

    /**
     * Primary actions must keep at least one entry while the failure branch may become empty. The
     * removed entry is not stored first since it is discarded.
     */
    private void removeAction() {
        ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
        if (actions.isEmpty() || !failureBranch && actions.size() <= 1) {
            status = Component.m_237115_("screen.talent_editor.trigger.action_required").getString();
            return;
        }
        actions.remove(selectedAction);
        // Example: three actions with index 2 selected leave two, so selection becomes 1. An
        // emptied failure branch leaves 0 and loads defaults.
        selectedAction = Math.max(0, Math.min(selectedAction, actions.size() - 1));
        loadAction(actions.isEmpty() ? TalentDraft.TriggerActionDraft.defaults() : actions.get(selectedAction));
        status = "";
        updateLabels();
    }

    /**
     * Stores first so the swapped entry carries the current edits. The widgets already show the
     * moved entry, so no reload is needed.
     */
    private void moveAction(int offset) {
        if (!storeCurrentAction()) return;
        ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
        int target = selectedAction + offset;
        if (target < 0 || target >= actions.size()) return;
        Collections.swap(actions, selectedAction, target);
        selectedAction = target;
        updateLabels();
    }

    /**
     * Every action button and captureDraft's single-entry write go through this, so failureBranch
     * decides which list they change.
     */
    private ArrayList<TalentDraft.TriggerActionDraft> activeActions() {
        return failureBranch ? editingFailureActions : editingActions;
    }

    /**
     * Stores the shown entry, flips branch and shows the first entry of the other list, or
     * defaults if it is empty.
     */
    private void switchActionBranch() {
        if (!storeCurrentAction()) return;
        failureBranch = !failureBranch;
        selectedAction = 0;
        ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
        loadAction(actions.isEmpty() ? TalentDraft.TriggerActionDraft.defaults() : actions.get(0));
        updateLabels();
    }

    /**
     * Steps continue, stop, continue and so on.
     */
    private void cycleActionFailurePolicy() {
        actionFailurePolicyIndex = (actionFailurePolicyIndex + 1) % ACTION_FAILURE_POLICIES.size();
        updateLabels();
    }

    /**
     * Any text other than exactly "1" becomes "1", so "5" turns into "1" and "1" turns into "0".
     */
    private void toggleOnce() {
        activationLimitField.m_94144_(activationLimitField.m_94155_().strip().equals("1") ? "0" : "1");
        updateLabels();
    }

    private void cycleDamageOperation() {
        damageOperationIndex = (damageOperationIndex + 1) % DAMAGE_OPERATIONS.size();
        updateLabels();
    }

    /**
     * Leaving the action page stores the shown entry first and stays if it is invalid. Pages are
     * clamped to 0 through 4.
     */
    private void switchPage(int page) {
        if (pageIndex == 1 && selected >= 0 && actionButton.f_93623_ && !storeCurrentAction()) return;
        // Example: from page 2 choosing advanced sets previousPageIndex 2, and back returns to
        // page 2. Re-entering page 4 from page 4 keeps the old value.
        if (page == 4 && pageIndex != 4) previousPageIndex = pageIndex;
        pageIndex = Math.max(0, Math.min(4, page));
        updateLabels();
    }

    /**
     * Page 3 is offered only when the shown action is a draw constraint. Popup positions map to
     * page numbers through pages, so with [0, 1, 2, 4] position 3 is page 4.
     */
    private void choosePage() {
        List<Integer> pages = new ArrayList<>(List.of(0, 1, 2));
        if (selected >= 0 && !activeActions().isEmpty()
                && actions()[actionIndex] == TalentDraft.TriggerAction.QUEUE_DRAW_CONSTRAINT) pages.add(3);
        pages.add(4);
        // Current page is highlighted by its position in the list, or position 0 when it is not
        // offered.
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                pages.stream().map(page -> Component.m_237115_("screen.talent_editor.trigger.page." + switch (page) {
                    case 1 -> "action";
                    case 2 -> "condition";
                    case 3 -> "search";
                    case 4 -> "advanced";
                    default -> "base";
                })).toList(), Math.max(0, pages.indexOf(pageIndex)), index -> switchPage(pages.get(index)), f_96544_);
    }

    /**
     * Limits the popup to the first two targets unless the action supports extended targets. The
     * chosen index maps directly into TARGETS.
     */
    private void chooseTarget() {
        int availableTargets = supportsExtendedTarget(actions()[actionIndex]) ? TARGETS.size() : 2;
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                TARGETS.subList(0, availableTargets).stream().map(value -> Component.m_237115_(
                        "screen.talent_editor.trigger.target." + value)).toList(), targetIndex, index -> {
                    targetIndex = index;
                    updateLabels();
                }, f_96544_);
    }

    private void chooseFilterType() {
        TalentDraft.TriggerFilter[] values = filters();
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                Arrays.stream(values).map(value -> Component.m_237115_("screen.talent_editor.trigger.filter."
                        + value.name().toLowerCase(Locale.ROOT))).toList(), filterIndex, index -> selectFilter(index), f_96544_);
    }

    /**
     * Clears the value when the filter type changes, because a value picked for one type does not
     * fit another.
     */
    private void selectFilter(int index) {
        if (index == filterIndex) return;
        filterIndex = index;
        filterValue = null;
        filterValueField.m_94144_("");
        updateLabels();
    }

    private void toggleAmbient() {
        ambient = !ambient;
        updateLabels();
    }

    private void toggleParticles() {
        showParticles = !showParticles;
        updateLabels();
    }

    private void toggleIcon() {
        showIcon = !showIcon;
        updateLabels();
    }

    /**
     * Recomputes labels, visibility and editability from the current page, branch, action type and
     * row editability. Visibility follows the page and action type, while editability follows
     * whether the row and action can be edited.
     */
    private void updateLabels() {
        ArrayList<TalentDraft.TriggerActionDraft> actions = activeActions();
        List<TalentDraft.TriggerRow> rows = working.triggerRows();
        boolean editable = selected >= 0 && selected < rows.size() && rows.get(selected).editable();
        // Looks up the advanced row at the same display index as the simple list selection to
        // decide whether the advanced buttons can be used.
        List<TalentDraft.AdvancedTriggerRow> advancedRows = working.advancedTriggerRows();
        boolean advancedEditable = selected >= 0 && selected < advancedRows.size()
                && advancedRows.get(selected).editable();
        // Most action widgets below key off actionButton's state, which is this value, so a
        // read-only row or empty branch locks them all.
        boolean hasAction = editable && !actions.isEmpty();
        actionButton.f_93623_ = hasAction;
        actionBranchButton.f_93623_ = editable;
        actionFailurePolicyButton.f_93623_ = editable;
        onceButton.f_93623_ = editable;
        eventButton.m_93666_(Component.m_237115_("screen.talent_editor.trigger.event." + EVENTS.get(eventIndex)));
        chanceSourceButton.m_93666_(Component.m_237115_("screen.talent_editor.trigger.chance_source."
                + CHANCE_SOURCES.get(chanceSourceIndex)));
        actionBranchButton.m_93666_(Component.m_237115_("screen.talent_editor.trigger.branch."
                + (failureBranch ? "failure" : "primary")));
        actionFailurePolicyButton.m_93666_(Component.m_237115_(
                "screen.talent_editor.trigger.failure_policy." + ACTION_FAILURE_POLICIES.get(actionFailurePolicyIndex)));
        onceButton.m_93666_(Component.m_237110_("screen.talent_editor.trigger.once",
                Component.m_237115_("options." + (activationLimitField.m_94155_().strip().equals("1") ? "on" : "off"))));
        // Example: second of five entries shows "2/5 · " followed by the translated action name.
        if (actions.isEmpty()) {
            actionButton.m_93666_(Component.m_237115_("screen.talent_editor.trigger.action.empty"));
        } else actionButton.m_93666_(Component.m_237113_(selectedAction + 1 + "/" + actions.size() + " · ").m_7220_(
                Component.m_237115_("screen.talent_editor.trigger.action."
                        + actions()[actionIndex].name().toLowerCase(Locale.ROOT))));
        searchTargetButton.m_93666_(Component.m_237115_("screen.talent_editor.trigger.search_target."
                + TalentDraft.DrawSearchTarget.values()[searchTargetIndex].name().toLowerCase(Locale.ROOT)));
        searchQueueModeButton.m_93666_(Component.m_237115_("screen.talent_editor.trigger.search_queue_mode."
                + SEARCH_QUEUE_MODES.get(searchQueueModeIndex)));
        searchMilestoneTargetButton.m_93666_(Component.m_237115_("screen.talent_editor.trigger.search_target."
                + TalentDraft.DrawSearchTarget.values()[searchMilestoneTargetIndex].name().toLowerCase(Locale.ROOT)));
        damageOperationButton.m_93666_(Component.m_237115_("screen.talent_editor.trigger.damage_operation."
                + DAMAGE_OPERATIONS.get(damageOperationIndex)));
        targetButton.m_93666_(Component.m_237115_("screen.talent_editor.trigger.target." + TARGETS.get(targetIndex)));
        TalentDraft.TriggerFilter filter = filters()[filterIndex];
        filterButton.m_93666_(Component.m_237115_("screen.talent_editor.trigger.filter."
                + filter.name().toLowerCase(Locale.ROOT)));
        if (chooseFilterButton != null) chooseFilterButton.f_93623_ = filterButton.f_93623_
                && filterIndex > 0 && filter.requiresValue();
        boolean addEffect = actions()[actionIndex] == TalentDraft.TriggerAction.ADD_EFFECT;
        boolean modifyDamage = actions()[actionIndex] == TalentDraft.TriggerAction.MODIFY_DAMAGE;
        boolean modifyAttribute = actions()[actionIndex] == TalentDraft.TriggerAction.MODIFY_ENTITY_ATTRIBUTE;
        boolean entityHealthChange = actions()[actionIndex] == TalentDraft.TriggerAction.DAMAGE_ENTITY
                || actions()[actionIndex] == TalentDraft.TriggerAction.HEAL_ENTITY;
        boolean cancelDamage = actions()[actionIndex] == TalentDraft.TriggerAction.CANCEL_DAMAGE;
        boolean queueDrawConstraint = actions()[actionIndex] == TalentDraft.TriggerAction.QUEUE_DRAW_CONSTRAINT;
        // Page 3 exists only for draw constraints, so switching to another action type moves the
        // view back to the action page.
        if (!queueDrawConstraint && pageIndex == 3) pageIndex = 1;
        boolean effectAction = addEffect || actions()[actionIndex] == TalentDraft.TriggerAction.REMOVE_EFFECT;
        // Attribute changes reuse the effect box and picker for the attribute id.
        boolean usesEffectReference = effectAction || modifyAttribute;
        // These three types show the amount box. Only damage and attribute changes also show
        // minimum, maximum and operation.
        boolean numericAction = modifyDamage || modifyAttribute || entityHealthChange;
        boolean editAddEffect = hasAction && addEffect;
        boolean basePage = pageIndex == 0;
        boolean actionPage = pageIndex == 1;
        boolean conditionPage = pageIndex == 2;
        boolean searchPage = pageIndex == 3;
        boolean advancedPage = pageIndex == 4;
        pageButton.m_93666_(Component.m_237110_("screen.talent_editor.trigger.page.selected",
                Component.m_237115_("screen.talent_editor.trigger.page." + switch (pageIndex) {
                    case 1 -> "action";
                    case 2 -> "condition";
                    case 3 -> "search";
                    case 4 -> "advanced";
                    default -> "base";
                })));
        // Base page widgets are shown only on page 0, whatever the row's editability.
        idField.f_93624_ = basePage;
        priorityField.f_93624_ = basePage;
        chanceField.f_93624_ = basePage;
        cooldownField.f_93624_ = basePage;
        activationLimitField.f_93624_ = basePage;
        eventButton.f_93624_ = basePage;
        chanceAttributeField.f_93624_ = basePage;
        chooseChanceAttributeButton.f_93624_ = basePage;
        clearChanceAttributeButton.f_93624_ = basePage;
        chanceSourceButton.f_93624_ = basePage;
        chancePerPointField.f_93624_ = basePage;
        // Distance field is shown and editable only for the movement-distance event.
        boolean movementDistanceEvent = EVENTS.get(eventIndex).equals("player_move_distance");
        distanceIntervalField.f_93624_ = basePage && movementDistanceEvent;
        actionButton.f_93624_ = actionPage;
        actionBranchButton.f_93624_ = actionPage;
        previousActionButton.f_93624_ = actionPage;
        nextActionButton.f_93624_ = actionPage;
        addActionButton.f_93624_ = actionPage;
        removeActionButton.f_93624_ = actionPage;
        moveActionUpButton.f_93624_ = actionPage;
        moveActionDownButton.f_93624_ = actionPage;
        effectField.f_93624_ = actionPage && usesEffectReference;
        chooseEffectButton.f_93624_ = actionPage && usesEffectReference;
        chooseEffectButton.f_93623_ = actionButton.f_93623_ && usesEffectReference;
        damageAmountField.f_93624_ = actionPage && numericAction;
        damageMinimumField.f_93624_ = actionPage && (modifyDamage || modifyAttribute);
        damageMaximumField.f_93624_ = actionPage && (modifyDamage || modifyAttribute);
        damageOperationButton.f_93624_ = actionPage && (modifyDamage || modifyAttribute);
        damageAmountField.m_94186_(actionButton.f_93623_ && numericAction);
        damageMinimumField.m_94186_(actionButton.f_93623_ && (modifyDamage || modifyAttribute));
        damageMaximumField.m_94186_(actionButton.f_93623_ && (modifyDamage || modifyAttribute));
        damageOperationButton.f_93623_ = actionButton.f_93623_ && (modifyDamage || modifyAttribute);
        durationField.f_93624_ = actionPage && addEffect;
        amplifierField.f_93624_ = actionPage && addEffect;
        durationField.m_94186_(editAddEffect);
        amplifierField.m_94186_(editAddEffect);
        // Target chooser appears only when the action uses an effect or attribute reference or
        // supports extended targets; other actions have no target.
        targetButton.f_93624_ = conditionPage && (usesEffectReference || supportsExtendedTarget(actions()[actionIndex]));
        targetButton.f_93623_ = actionButton.f_93623_ && (usesEffectReference || supportsExtendedTarget(actions()[actionIndex]));
        entityRadiusField.f_93624_ = conditionPage && supportsExtendedTarget(actions()[actionIndex]);
        entityRadiusField.m_94186_(actionButton.f_93623_ && supportsExtendedTarget(actions()[actionIndex]));
        filterButton.f_93624_ = conditionPage;
        filterValueField.f_93624_ = conditionPage && filter.requiresValue();
        chooseFilterButton.f_93624_ = conditionPage && filter.requiresValue();
        actionFailurePolicyButton.f_93624_ = conditionPage;
        onceButton.f_93624_ = conditionPage;
        chooseFilterButton.f_93623_ = actionButton.f_93623_ && filterIndex > 0 && filter.requiresValue();
        ambientButton.f_93624_ = actionPage && addEffect;
        particlesButton.f_93624_ = actionPage && addEffect;
        iconButton.f_93624_ = actionPage && addEffect;
        ambientButton.f_93623_ = editAddEffect;
        particlesButton.f_93623_ = editAddEffect;
        iconButton.f_93623_ = editAddEffect;
        searchTargetButton.f_93624_ = actionPage && queueDrawConstraint;
        searchTargetButton.f_93623_ = actionButton.f_93623_ && queueDrawConstraint;
        searchGuaranteedField.f_93624_ = actionPage && queueDrawConstraint;
        searchGuaranteedField.m_94186_(actionButton.f_93623_ && queueDrawConstraint);
        searchValueField.f_93624_ = actionPage && queueDrawConstraint;
        chooseSearchValueButton.f_93624_ = actionPage && queueDrawConstraint;
        // Tag searches are typed into the box; other targets are chosen through the picker, so
        // exactly one of the two can be used.
        boolean tagSearch = TalentDraft.DrawSearchTarget.values()[searchTargetIndex] == TalentDraft.DrawSearchTarget.TAG;
        searchValueField.m_94186_(actionButton.f_93623_ && queueDrawConstraint && tagSearch);
        chooseSearchValueButton.f_93623_ = actionButton.f_93623_ && queueDrawConstraint && !tagSearch;
        searchPoolField.f_93624_ = actionPage && queueDrawConstraint;
        chooseSearchPoolButton.f_93624_ = actionPage && queueDrawConstraint;
        chooseSearchPoolButton.f_93623_ = actionButton.f_93623_ && queueDrawConstraint;
        clearSearchPoolButton.f_93624_ = actionPage && queueDrawConstraint;
        clearSearchPoolButton.f_93623_ = actionButton.f_93623_ && queueDrawConstraint && searchPool != null;
        searchQueueModeButton.f_93624_ = searchPage && queueDrawConstraint;
        searchSuccessCounterField.f_93624_ = searchPage && queueDrawConstraint;
        chooseSearchSuccessCounterButton.f_93624_ = searchPage && queueDrawConstraint;
        clearSearchSuccessCounterButton.f_93624_ = searchPage && queueDrawConstraint;
        searchSuccessIncrementField.f_93624_ = searchPage && queueDrawConstraint;
        searchMilestoneEveryField.f_93624_ = searchPage && queueDrawConstraint;
        searchMilestoneTargetButton.f_93624_ = searchPage && queueDrawConstraint;
        searchMilestoneGuaranteedField.f_93624_ = searchPage && queueDrawConstraint;
        searchMilestoneValueField.f_93624_ = searchPage && queueDrawConstraint;
        chooseSearchMilestoneValueButton.f_93624_ = searchPage && queueDrawConstraint;
        // Increment, milestone fields and milestone picker can be used only once a success counter
        // is set, matching captureAction's rules.
        boolean milestoneTagSearch = TalentDraft.DrawSearchTarget.values()[searchMilestoneTargetIndex]
                == TalentDraft.DrawSearchTarget.TAG;
        searchQueueModeButton.f_93623_ = actionButton.f_93623_ && queueDrawConstraint;
        chooseSearchSuccessCounterButton.f_93623_ = actionButton.f_93623_ && queueDrawConstraint;
        clearSearchSuccessCounterButton.f_93623_ = actionButton.f_93623_ && queueDrawConstraint && searchSuccessCounter != null;
        searchSuccessIncrementField.m_94186_(actionButton.f_93623_ && queueDrawConstraint && searchSuccessCounter != null);
        searchMilestoneEveryField.m_94186_(actionButton.f_93623_ && queueDrawConstraint && searchSuccessCounter != null);
        searchMilestoneTargetButton.f_93623_ = actionButton.f_93623_ && queueDrawConstraint && searchSuccessCounter != null;
        searchMilestoneGuaranteedField.m_94186_(actionButton.f_93623_ && queueDrawConstraint && searchSuccessCounter != null);
        searchMilestoneValueField.m_94186_(actionButton.f_93623_ && queueDrawConstraint && searchSuccessCounter != null
                && milestoneTagSearch);
        chooseSearchMilestoneValueButton.f_93623_ = actionButton.f_93623_ && queueDrawConstraint
                && searchSuccessCounter != null && !milestoneTagSearch;
        // Advanced condition button lives on the condition page; both advanced action buttons live
        // on page 4.
        advancedConditionButton.f_93624_ = conditionPage;
        advancedActionsButton.f_93624_ = advancedPage;
        advancedFailureButton.f_93624_ = advancedPage;
        advancedConditionButton.f_93623_ = advancedEditable;
        advancedActionsButton.f_93623_ = advancedEditable;
        advancedFailureButton.f_93623_ = advancedEditable;
        // Action navigation depends on there being an entry and on its position. Example: first of
        // three enables only next and move-down.
        previousActionButton.f_93623_ = hasAction && selectedAction > 0;
        nextActionButton.f_93623_ = hasAction && selectedAction + 1 < actions.size();
        addActionButton.f_93623_ = editable && actions.size() < 256;
        removeActionButton.f_93623_ = hasAction && (failureBranch || actions.size() > 1);
        moveActionUpButton.f_93623_ = hasAction && selectedAction > 0;
        moveActionDownButton.f_93623_ = hasAction && selectedAction + 1 < actions.size();
        // The per-point chance field and the clear button can be used only once a chance reference
        // is set.
        ResourceLocation chanceSource = chanceSource();
        chooseChanceAttributeButton.f_93623_ = editable;
        chanceSourceButton.f_93623_ = editable;
        clearChanceAttributeButton.f_93623_ = editable && chanceSource != null;
        chancePerPointField.m_94186_(editable && chanceSource != null);
        distanceIntervalField.m_94186_(editable && movementDistanceEvent);
        ambientButton.m_93666_(toggleLabel("ambient", ambient));
        particlesButton.m_93666_(toggleLabel("particles", showParticles));
        iconButton.m_93666_(toggleLabel("icon_visible", showIcon));
    }

    /**
     * Builds an on/off label from a key under the trigger prefix.
     */
    private Component toggleLabel(String key, boolean value) {
        return Component.m_237110_("screen.talent_editor.trigger." + key,
                Component.m_237115_("options." + (value ? "on" : "off")));
    }

    /**
     * Stores the form before leaving so nothing typed is lost. Invalid input keeps the user here.
     * The picker lists attributes for attribute changes and mob effects otherwise.
     */
    private void chooseEffect() {
        if (f_96541_ == null || !storeSelected()) return;
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                actions()[actionIndex] == TalentDraft.TriggerAction.MODIFY_ENTITY_ATTRIBUTE
                        ? ResourceReferencePickerScreen.Source.ATTRIBUTE
                        : ResourceReferencePickerScreen.Source.MOB_EFFECT, bootstrap, this::replaceEffect));
    }

    /**
     * Source follows chanceSourceIndex using the same 0, 1, 2 order as CHANCE_SOURCES.
     */
    private void chooseChanceAttribute() {
        if (f_96541_ == null || !storeSelected()) return;
        ResourceReferencePickerScreen.Source source = switch (chanceSourceIndex) {
            case 0 -> ResourceReferencePickerScreen.Source.ATTRIBUTE;
            case 1 -> ResourceReferencePickerScreen.Source.COUNTER;
            default -> ResourceReferencePickerScreen.Source.CATEGORY;
        };
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this, source, bootstrap,
                this::replaceChanceSource));
    }

    /**
     * Keeps only the reference of the current kind and clears the others, so chanceSource and
     * loadSelected's index agree. Then it stores right away.
     */
    private void replaceChanceSource(ResourceLocation value) {
        if (chanceSourceIndex == 0) {
            chanceAttribute = value;
            chanceCounter = null;
            chanceCategory = null;
        } else if (chanceSourceIndex == 1) {
            chanceCounter = value;
            chanceAttribute = null;
            chanceCategory = null;
        } else {
            chanceCategory = value;
            chanceAttribute = null;
            chanceCounter = null;
        }
        chanceAttributeField.m_94144_(value.toString());
        chancePerPointField.m_94186_(true);
        storeSelected();
    }

    /**
     * Resets the per-point chance to 0.0 along with the reference and does not store; the change
     * reaches working on the next store.
     */
    private void clearChanceAttribute() {
        chanceAttribute = null;
        chanceCounter = null;
        chanceCategory = null;
        chanceAttributeField.m_94144_("");
        chancePerPointField.m_94144_("0.0");
        chancePerPointField.m_94186_(false);
        updateLabels();
    }

    private void chooseChanceSource() {
        options.open(Component.m_237115_("screen.talent_editor.option.choose"),
                CHANCE_SOURCES.stream().map(source -> Component.m_237115_(
                        "screen.talent_editor.trigger.chance_source." + source)).toList(),
                chanceSourceIndex, index -> selectChanceSource(index), f_96544_);
    }

    /**
     * Re-selecting the same kind keeps the reference. A new kind clears it because the old id
     * belongs to another registry.
     */
    private void selectChanceSource(int index) {
        if (index == chanceSourceIndex) return;
        chanceSourceIndex = index;
        chanceAttribute = null;
        chanceCounter = null;
        chanceCategory = null;
        chanceAttributeField.m_94144_("");
        chancePerPointField.m_94144_("0.0");
        updateLabels();
    }

    /**
     * Returns the reference of the current kind, or null when that kind has none set.
     */
    private ResourceLocation chanceSource() {
        return switch (chanceSourceIndex) {
            case 0 -> chanceAttribute;
            case 1 -> chanceCounter;
            default -> chanceCategory;
        };
    }

    /**
     * Stores right away so the picked id reaches working. If another field is invalid, status says
     * why and the id stays only in the screen.
     */
    private void replaceEffect(ResourceLocation value) {
        selectedEffect = value;
        effectField.m_94144_(value.toString());
        storeSelected();
    }

    /**
     * Opens nothing for tag searches, since searchSource gives no picker for TAG.
     */
    private void chooseSearchValue() {
        if (f_96541_ == null || selected < 0) return;
        ResourceReferencePickerScreen.Source source = searchSource(TalentDraft.DrawSearchTarget.values()[searchTargetIndex]);
        if (source == null) return;
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this, source, bootstrap, this::replaceSearchValue));
    }

    private void replaceSearchValue(ResourceLocation value) {
        searchValue = value;
        searchValueField.m_94144_(value.toString());
        storeSelected();
    }

    /**
     * Pools have one picker regardless of the search target.
     */
    private void chooseSearchPool() {
        if (f_96541_ == null || selected < 0) return;
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this,
                ResourceReferencePickerScreen.Source.POOL, bootstrap, this::replaceSearchPool));
    }

    private void replaceSearchPool(ResourceLocation value) {
        searchPool = value;
        searchPoolField.m_94144_(value.toString());
        storeSelected();
    }

    /**
     * Stores right away, unlike the chance and counter clears.
     */
    private void clearSearchPool() {
        searchPool = null;
        searchPoolField.m_94144_("");
        storeSelected();
        updateLabels();
    }

    private void chooseSearchSuccessCounter() {
        if (f_96541_ == null || selected < 0) return;
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this, ResourceReferencePickerScreen.Source.COUNTER,
                bootstrap, this::replaceSearchSuccessCounter));
    }

    /**
     * An increment of 0 is rejected once a counter is set, so it is raised to 1 before storing.
     * Other values are kept.
     */
    private void replaceSearchSuccessCounter(ResourceLocation value) {
        searchSuccessCounter = value;
        searchSuccessCounterField.m_94144_(value.toString());
        if (searchSuccessIncrementField.m_94155_().strip().equals("0")) searchSuccessIncrementField.m_94144_("1");
        storeSelected();
        updateLabels();
    }

    /**
     * Zeroes increment and interval and drops the milestone value, since captureAction requires
     * all three to be empty without a counter. Does not store.
     */
    private void clearSearchSuccessCounter() {
        searchSuccessCounter = null;
        searchSuccessCounterField.m_94144_("");
        searchSuccessIncrementField.m_94144_("0");
        searchMilestoneEveryField.m_94144_("0");
        searchMilestoneValue = null;
        searchMilestoneValueField.m_94144_("");
        updateLabels();
    }

    private void chooseSearchMilestoneValue() {
        if (f_96541_ == null || selected < 0) return;
        ResourceReferencePickerScreen.Source source = searchSource(
                TalentDraft.DrawSearchTarget.values()[searchMilestoneTargetIndex]);
        if (source == null) return;
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this, source, bootstrap,
                this::replaceSearchMilestoneValue));
    }

    /**
     * An interval of 0 with a value is rejected, so a 0 interval is raised to 1 before storing.
     */
    private void replaceSearchMilestoneValue(ResourceLocation value) {
        searchMilestoneValue = value;
        searchMilestoneValueField.m_94144_(value.toString());
        if (searchMilestoneEveryField.m_94155_().strip().equals("0")) searchMilestoneEveryField.m_94144_("1");
        storeSelected();
    }

    /**
     * Covers every DrawSearchTarget constant. Null for TAG tells callers to skip the picker.
     */
    private static ResourceReferencePickerScreen.Source searchSource(TalentDraft.DrawSearchTarget target) {
        return switch (target) {
            case TALENT -> ResourceReferencePickerScreen.Source.TALENT;
            case CATEGORY -> ResourceReferencePickerScreen.Source.CATEGORY;
            case RARITY -> ResourceReferencePickerScreen.Source.RARITY;
            case TAG -> null;
        };
    }

    /**
     * Index 0 has no value to pick. Each other filter type maps to the registry or tag picker that
     * holds its values.
     */
    private void chooseFilter() {
        if (f_96541_ == null || selected < 0 || filterIndex == 0) return;
        ResourceReferencePickerScreen.Source source = switch (filters()[filterIndex]) {
            case ENTITY_TYPE -> ResourceReferencePickerScreen.Source.ENTITY_TYPE;
            case ENTITY_TAG -> ResourceReferencePickerScreen.Source.ENTITY_TYPE_TAG;
            case ENTITY_EFFECT -> ResourceReferencePickerScreen.Source.MOB_EFFECT;
            case DAMAGE_TAG -> ResourceReferencePickerScreen.Source.DAMAGE_TYPE_TAG;
            case EVENT_TALENT -> ResourceReferencePickerScreen.Source.TALENT;
            case EVENT_TALENT_CATEGORY -> ResourceReferencePickerScreen.Source.CATEGORY;
            case EVENT_TALENT_RARITY -> ResourceReferencePickerScreen.Source.RARITY;
            case ITEM -> ResourceReferencePickerScreen.Source.ITEM;
            case ITEM_TAG -> ResourceReferencePickerScreen.Source.ITEM_TAG;
            case ITEM_EDIBLE -> throw new IllegalStateException();
            case BLOCK -> ResourceReferencePickerScreen.Source.BLOCK;
            case BLOCK_TAG -> ResourceReferencePickerScreen.Source.BLOCK_TAG;
            // Curios filters pick their value from the item registry.
            case CURIOS_EQUIPPED -> ResourceReferencePickerScreen.Source.ITEM;
            default -> throw new IllegalStateException();
        };
        f_96541_.m_91152_(new ResourceReferencePickerScreen(this, source, bootstrap, this::replaceFilter));
    }

    /**
     * Stores right away like the other replace methods; the value stays in the screen if the rest
     * of the form is invalid.
     */
    private void replaceFilter(ResourceLocation value) {
        filterValue = value;
        filterValueField.m_94144_(value.toString());
        storeSelected();
    }

    /**
     * Leaves only after a successful store. Without a selection the owner receives raw index -1.
     */
    private void apply() {
        if (!storeSelected()) return;
        List<TalentDraft.TriggerRow> rows = working.triggerRows();
        int rawIndex = selected >= 0 && selected < rows.size() ? rows.get(selected).rawIndex() : -1;
        owner.applyTriggerDraft(working, rawIndex);
        if (f_96541_ != null) f_96541_.m_91152_(returnScreen);
    }

    /**
     * Stores and returns the selected row's raw index, or -1 when storing fails or nothing is
     * selected.
     */
    private int applyForAdvancedEditor() {
        if (!storeSelected()) return -1;
        List<TalentDraft.TriggerRow> rows = working.triggerRows();
        int rawIndex = selected >= 0 && selected < rows.size() ? rows.get(selected).rawIndex() : -1;
        if (rawIndex < 0) return -1;
        return rawIndex;
    }

    /**
     * Advanced editors get advancedOwner and this screen as their parent, so they return here.
     */
    private void openAdvancedCondition() {
        int rawIndex = applyForAdvancedEditor();
        if (f_96541_ != null && rawIndex >= 0) {
            f_96541_.m_91152_(new TalentExpressionConditionScreen(this, advancedOwner, rawIndex));
        }
    }

    /**
     * One screen serves both branches; the flag chooses primary or failure actions as the
     * location.
     */
    private void openAdvancedActions(boolean failureActions) {
        int rawIndex = applyForAdvancedEditor();
        if (f_96541_ != null && rawIndex >= 0) {
            f_96541_.m_91152_(new TalentAdvancedActionListScreen(this, advancedOwner,
                    failureActions ? TalentDraft.AdvancedActionLocation.TRIGGER_FAILURE_ACTIONS
                            : TalentDraft.AdvancedActionLocation.TRIGGER_ACTIONS, rawIndex));
        }
    }

    /**
     * Called from outside after an advanced editor changes the draft, to drop a stale error
     * message.
     */
    void refreshAdvancedChanges() {
        status = "";
    }

    /**
     * Leaves at once only when nothing was stored into working and nothing typed differs from
     * initialForm. Otherwise it asks through EditorLeaveScreen whether to discard or apply.
     */
    private void returnWithoutApplying() {
        if (f_96541_ == null) return;
        String form = triggerFormState();
        if (working.snapshot().equals(initialTriggers) && form.equals(initialForm)) f_96541_.m_91152_(returnScreen);
        else f_96541_.m_91152_(new EditorLeaveScreen(this, () -> f_96541_.m_91152_(returnScreen), this::apply));
    }

    /**
     * From page 4 goes back to the previous page; from any other page it leaves the screen.
     */
    private void backOnePage() {
        if (pageIndex == 4) switchPage(previousPageIndex);
        else returnWithoutApplying();
    }

    /**
     * Routes closing through backOnePage, so closing from page 4 steps back and other pages get
     * the unsaved-changes check.
     */
    @Override
    public void m_7379_() {
        backOnePage();
    }

    /**
     * Leaves out CURIOS_EQUIPPED unless the curios mod is loaded, so filterIndex positions depend
     * on that mod. Built again on each call.
     */
    private static TalentDraft.TriggerFilter[] filters() {
        return Arrays.stream(TalentDraft.TriggerFilter.values())
                .filter(filter -> filter != TalentDraft.TriggerFilter.CURIOS_EQUIPPED || ModList.get().isLoaded("curios"))
                .toArray(TalentDraft.TriggerFilter[]::new);
    }

    /**
     * All action types in declaration order; actionIndex is an ordinal into this array.
     */
    private static TalentDraft.TriggerAction[] actions() {
        return TalentDraft.TriggerAction.values();
    }

    /**
     * The five events that carry damage; damage-changing actions are allowed only on these.
     */
    private static boolean isDamageEvent(String event) {
        return event.equals("damage_dealt_pre") || event.equals("damage_taken_pre") || event.equals("damage_dealt")
                || event.equals("damage_taken") || event.equals("fatal_damage");
    }

    /**
     * These three types may pick all four targets and use the nearby radius.
     */
    private static boolean supportsExtendedTarget(TalentDraft.TriggerAction action) {
        return action == TalentDraft.TriggerAction.MODIFY_ENTITY_ATTRIBUTE
                || action == TalentDraft.TriggerAction.DAMAGE_ENTITY
                || action == TalentDraft.TriggerAction.HEAL_ENTITY;
    }
}
