/*
 * Edits one rarity definition. m_7856_ builds text boxes and toggle buttons from a RarityDraft,
 * and m_88315_ draws the labels, a colour swatch and the submission result. submit checks the
 * boxes through readValues, then sends JSON built on a copy of the draft, together with the
 * revision the screen started from, to be validated or saved. Typed text survives widget rebuilds
 * through fieldValues, which field keys by call order, so m_7856_ must reset fieldIndex first and
 * create the boxes in the same order every time. After a commit, committed moves the base revision
 * forward and locks the id box, so later submissions target the stored definition.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.ValidationResultPacket;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Editor screen for a single rarity definition with a colour preview. */
public final class RarityEditScreen extends EditorDefinitionScreen {
   /**
    * Snapshot the screen was opened with; baseRevision starts from its revision, and leaveNow
    * falls back to it when ClientEditorState holds no bootstrap.
    */
   private final EditorBootstrap bootstrap;
   private final RarityDraft draft;
   private final ResourceLocation initialId;
   /**
    * False for new and copied definitions; committed sets it to true, which also lets
    * openReferences proceed.
    */
   private boolean existing;
   /**
    * Revision sent with every submission; committed replaces it with the active revision from the
    * result packet.
    */
   private long baseRevision;
   /**
    * enabled and offerable are copied out of the draft at construction; the toggle buttons change
    * only these copies, and submit writes them into the outgoing JSON.
    */
   private boolean enabled;
   private boolean offerable;
   private EditBox idField;
   private EditBox nameField;
   private EditBox colorField;
   private EditBox orderField;
   private EditBox weightField;
   private Button enabledButton;
   private Button offerableButton;
   /**
    * Message from local validation or the waiting notice, passed to renderSubmissionResult on
    * every frame.
    */
   private String localStatus = "";
   /** Field text kept across re-initialisation, keyed by field creation order. */
   private final Map<Integer, String> fieldValues = new HashMap<>();
   /**
    * Next key handed out by field; reset to zero at the start of m_7856_.
    */
   private int fieldIndex;

   private RarityEditScreen(
      final EditorBootstrap bootstrap,
      final RarityDraft draft,
      final ResourceLocation id,
      final boolean existing
   ) {
      super(Component.m_237115_(existing ? "screen.talent_editor.rarity.edit.title" : "screen.talent_editor.rarity.create.title"));
      this.bootstrap = bootstrap;
      this.draft = draft;
      this.initialId = id;
      this.existing = existing;
      this.baseRevision = bootstrap.revision();
      this.enabled = draft.enabled();
      this.offerable = draft.offerable();
   }

   public static RarityEditScreen createNew(final EditorBootstrap bootstrap) {
      // New definitions start from RarityDraft.create() with the placeholder id custom:new_rarity,
      // which stays editable because existing is false.
      return new RarityEditScreen(bootstrap, RarityDraft.create(), new ResourceLocation("custom", "new_rarity"), false);
   }

   public static RarityEditScreen editExisting(final EditorBootstrap bootstrap, final ResourceLocation id, final String customDefinitionJson) {
      return new RarityEditScreen(bootstrap, RarityDraft.parse(customDefinitionJson), id, true);
   }

   /** Opens a new, unsaved definition prefilled with an existing rarity's values. */
   static RarityEditScreen copyOf(final EditorBootstrap bootstrap, final ResourceLocation originalId, final String customDefinitionJson) {
      // Passing existing as false gives the create title and keeps the id box editable, although
      // it starts out holding originalId.
      return new RarityEditScreen(bootstrap, RarityDraft.parse(customDefinitionJson), originalId, false);
   }

   @Override
   protected void m_7856_() {
      // Resetting here makes field hand out the same keys 0 to 4 (id, name, colour, order, weight)
      // on every rebuild, so each box gets its own typed text back from fieldValues.
      this.fieldIndex = 0;
      // Example: a screen 400 wide gives width 368 and x 16; threeWide is (368 - 12) / 3 = 118,
      // and the weight box takes 368 - 2 * 124 = 120, so rounding leftovers land in the last
      // column.
      final int width = Math.min(650, this.f_96543_ - 32);
      final int x = (this.f_96543_ - width) / 2;
      this.idField = this.field(x, 36, width, this.initialId.toString(), 256);
      // The id box gets m_94186_ with !existing, the same call that committed makes with false.
      this.idField.m_94186_(!this.existing);
      this.nameField = this.field(x, 69, width, this.draft.name(), 512);
      final int gap = 6;
      final int threeWide = (width - gap * 2) / 3;
      this.colorField = this.field(x, 103, threeWide, this.draft.color(), 9);
      this.orderField = this.field(x + threeWide + gap, 103, threeWide, Integer.toString(this.draft.order()), 8);
      this.orderField.m_257544_(Tooltip.m_257550_(Component.m_237115_("screen.talent_editor.rarity.order")));
      this.weightField = this.field(x + (threeWide + gap) * 2, 103, width - 2 * (threeWide + gap), compact(this.draft.baseWeight()), 32);

      final int halfWidth = (width - gap) / 2;
      // Each toggle flips its flag, relabels its own button and clears validation, since an
      // earlier result no longer matches the form.
      this.enabledButton = this.m_142416_(
         EditorWidgets.button(
            this.enabledLabel(),
            button -> {
               this.enabled = !this.enabled;
               button.m_93666_(this.enabledLabel());
               ClientEditorState.clearValidation();
            }
         )
            .m_252987_(x, 131, halfWidth, 20)
            .m_253136_()
      );
      this.offerableButton = this.m_142416_(
         EditorWidgets.button(
            this.offerableLabel(),
            button -> {
               this.offerable = !this.offerable;
               button.m_93666_(this.offerableLabel());
               ClientEditorState.clearValidation();
            }
         )
            .m_252987_(x + halfWidth + gap, 131, width - halfWidth - gap, 20)
            .m_253136_()
      );

      final int y = this.f_96544_ - 28;
      final int back = 6;
      // Four action buttons share the row: with width 368, actionWidth is max(54, 350 / 4) = 87,
      // and Save takes the remaining 368 - 3 * 93 = 89.
      final int actionWidth = Math.max(54, (width - back * 3) / 4);
      this.m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), button -> this.returnList()).m_252987_(x, y, actionWidth, 20).m_253136_());
      // Inbound references are counted once, for initialId, when the widgets are built; the button
      // reads the id box only when it is pressed.
      final int references = DefinitionReferenceScreen.inboundCount(this.bootstrap, DefinitionKind.RARITY, this.initialId);
      final Button referenceButton = this.m_142416_(
         EditorWidgets.button(
               DefinitionReferenceScreen.buttonLabel(references),
               button -> this.definitionActions(
                  this.bootstrap,
                  ResourceLocation.m_135820_(this.idField.m_94155_().strip()),
                  this.existing,
                  this::openReferences
               )
            )
            .m_252987_(x + actionWidth + back, y, actionWidth, 20)
            .m_253136_()
      );
      referenceButton.f_93623_ = true;
      this.m_142416_(
         EditorWidgets.button(Component.m_237115_("screen.talent_editor.validate"), button -> this.submit(false))
            .m_252987_(x + (actionWidth + back) * 2, y, actionWidth, 20)
            .m_253136_()
      );
      this.m_142416_(
         EditorWidgets.button(Component.m_237115_("screen.talent_editor.save"), EditorTheme.Tone.PRIMARY, button -> this.submit(true))
            .m_252987_(x + (actionWidth + back) * 3, y, width - (actionWidth + back) * 3, 20)
            .m_253136_()
      );
      this.watchDefinition(DefinitionKind.RARITY);
   }

   private EditBox field(final int x, final int y, final int width, final String initial, final int maxLength) {
      final EditBox box = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
      box.m_94199_(maxLength);
      // The key is captured by the responder, so later edits keep updating the same slot after
      // fieldIndex has moved on.
      final int stableIndex = this.fieldIndex++;
      // A stored value wins over initial, so text typed before a rebuild replaces the draft value;
      // the responder then records each change and clears stale validation.
      box.m_94144_(this.fieldValues.getOrDefault(stableIndex, initial));
      box.m_94151_(value -> {
         this.fieldValues.put(stableIndex, value);
         ClientEditorState.clearValidation();
      });
      this.m_142416_(box);
      return box;
   }

   @Override
   public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
      this.m_280273_(graphics);
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
      final int width = Math.min(650, this.f_96543_ - 32);
      final int x = (this.f_96543_ - width) / 2;
      final int gap = 6;
      final int threeWide = (width - gap * 2) / 3;
      EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
      this.label(graphics, "screen.talent_editor.rarity.id", x, 25);
      this.label(graphics, "screen.talent_editor.rarity.name", x, 58);
      this.label(graphics, "screen.talent_editor.rarity.color", x, 92);
      // colorField is null if m_88315_ runs before m_7856_ has built it; the swatch then shows the
      // fallback colour.
      final Integer color = this.colorField == null ? null : RarityDraft.tryParseColor(this.colorField.m_94155_());
      // Draws an 11-pixel swatch inside the colour column that shrinks to fit a narrow column;
      // with threeWide 118 it spans x + 65 to x + 76. A failed parse shows 0xFFFF5555; otherwise
      // alpha is forced to FF and only the low 24 bits of the parsed value are used.
      graphics.m_280509_(
         x + Math.min(65, threeWide - 14),
         91,
         x + Math.min(76, threeWide - 3),
         100,
         color == null ? 0xFFFF5555 : 0xFF000000 | color & 0xFFFFFF
      );
      this.label(graphics, "screen.talent_editor.rarity.order_short", x + threeWide + gap, 92);
      this.label(graphics, "screen.talent_editor.rarity.weight", x + (threeWide + gap) * 2, 92);
      graphics.m_280056_(
         this.f_96547_,
         this.f_96547_.m_92834_(Component.m_237115_("screen.talent_editor.rarity.help").getString(), width),
         x,
         160,
         0xFF9AAFC4,
         false
      );
      this.renderResult(graphics, x, width);
   }

   private void label(final GuiGraphics graphics, final String key, final int x, final int y) {
      graphics.m_280614_(this.f_96547_, Component.m_237115_(key), x, y, 0xFF9AAFC4, false);
   }

   private void renderResult(final GuiGraphics graphics, final int x, final int width) {
      this.renderSubmissionResult(graphics, x, width, this.localStatus);
   }

   private Component enabledLabel() {
      return Component.m_237115_(this.enabled ? "screen.talent_editor.rarity.enabled_yes" : "screen.talent_editor.rarity.enabled_no");
   }

   private Component offerableLabel() {
      return Component.m_237115_(this.offerable ? "screen.talent_editor.rarity.offerable_yes" : "screen.talent_editor.rarity.offerable_no");
   }

   private void submit(final boolean shouldSave) {
      // Ignores presses while an earlier submission is waiting for its result, so a validate and a
      // save cannot overlap.
      if (this.submissionPending()) {
         return;
      }

      // readValues has already set localStatus on failure, so nothing is sent.
      final RarityValues values = this.readValues();
      if (values == null) {
         return;
      }
      ClientEditorState.clearValidation();
      this.localStatus = Component.m_237115_("screen.talent_editor.result.waiting").getString();
      // The JSON is built on a draft re-parsed from this.draft's snapshot rather than on
      // this.draft itself. The validated values and both toggles overwrite its fields, and the
      // colour goes back out through formatColor.
      this.sendDefinition(
         this.baseRevision,
         values.id(),
         RarityDraft.parse(this.draft.snapshot()).toJson(
            values.displayName(),
            this.enabled,
            RarityDraft.formatColor(values.color()),
            values.order(),
            this.offerable,
            values.weight()
         ),
         shouldSave
      );
   }

   private record RarityValues(ResourceLocation id, String displayName, int color, int order, double weight) {
   }

   /**
    * Checks the boxes in the order id, name, colour, order, weight and stops at the first failure,
    * setting its message through invalid and returning null; only fully valid input yields a
    * RarityValues.
    */
   private RarityValues readValues() {
      // m_135820_ gives null for text that is not a valid id, which is reported as invalid_id.
      final ResourceLocation id = ResourceLocation.m_135820_(this.idField.m_94155_().strip());
      if (id == null) {
         this.invalid("screen.talent_editor.rarity.invalid_id");
         return null;
      }
      final String name = this.nameField.m_94155_().strip();
      if (name.isBlank()) {
         this.invalid("screen.talent_editor.form.empty_name");
         return null;
      }
      final Integer color = RarityDraft.tryParseColor(this.colorField.m_94155_());
      if (color == null) {
         this.invalid("screen.talent_editor.rarity.invalid_color");
         return null;
      }
      final int order;
      try {
         // Out-of-range values reuse the parse-failure path: "100001" parses but throws here,
         // giving the same invalid_order message as "abc".
         order = Integer.parseInt(this.orderField.m_94155_().strip());
         if (order < -100_000 || order > 100_000) {
            throw new NumberFormatException();
         }
      } catch (final NumberFormatException ignored) {
         this.invalid("screen.talent_editor.rarity.invalid_order");
         return null;
      }
      final double weight;
      try {
         weight = Double.parseDouble(this.weightField.m_94155_().strip());
         // Double.parseDouble accepts "NaN", "Infinity" and exponents, so the finite check and the
         // 0 to 1e9 range are needed; "1e10" and "-0.5" are both rejected.
         if (!Double.isFinite(weight) || weight < 0.0 || weight > 1_000_000_000.0) {
            throw new NumberFormatException();
         }
      } catch (final NumberFormatException ignored) {
         this.invalid("screen.talent_editor.rarity.invalid_weight");
         return null;
      }
      return new RarityValues(id, name, color, order, weight);
   }

   private void openReferences() {
      final EditorBootstrap currentBootstrap = this.latestBootstrap(this.bootstrap);
      // Only existing definitions open the reference screen, and the form must first pass
      // readValues, so references are counted with the latest bootstrap for the id currently
      // typed.
      if (this.existing && this.f_96541_ != null) {
         final RarityValues values = this.readValues();
         if (values == null) {
            return;
         }
         final RarityDraft currentDraft = RarityDraft.parse(this.draft.snapshot());
         currentDraft.toJson(
            values.displayName(),
            this.enabled,
            RarityDraft.formatColor(values.color()),
            values.order(),
            this.offerable,
            values.weight()
         );
         final int references = DefinitionReferenceScreen.inboundCount(
            currentBootstrap,
            DefinitionKind.RARITY,
            values.id()
         );
         this.f_96541_.m_91152_(new DefinitionReferenceScreen(
            this,
            currentBootstrap,
            DefinitionKind.RARITY,
            values.id(),
            references
         ));
      }
   }

   /**
    * Clears any server validation so that only the local message is shown.
    */
   private void invalid(final String key) {
      ClientEditorState.clearValidation();
      this.localStatus = Component.m_237115_(key).getString();
   }

   private void returnList() {
      // Leaving goes through leaveDefinition, with leaveNow as the action to run.
      this.leaveDefinition(this::leaveNow);
   }

   private void leaveNow() {
      if (this.f_96541_ == null) {
         return;
      }
      // Prefers the latest bootstrap from ClientEditorState and falls back to the one this screen
      // was opened with.
      final EditorBootstrap fresh = ClientEditorState.bootstrap();
      this.f_96541_.m_91152_(new RarityListScreen(fresh == null ? this.bootstrap : fresh));
   }

   @Override
   public void m_7379_() {
      // m_7379_ takes the same path as the Back button.
      this.returnList();
   }

   private static String compact(final double value) {
      // Whole numbers print without a decimal point: 3.0 gives "3".
      if (value == Math.rint(value)) {
         return Long.toString((long)value);
      }
      // Other values use eight decimals, then trailing zeros and a bare point are removed: 0.125
      // becomes "0.12500000" and then "0.125", and 1.5e-9 becomes "0.00000000", then "0.", then
      // "0".
      return String.format(Locale.ROOT, "%.8f", value).replaceFirst("0+$", "").replaceFirst("\\.$", "");
   }

   @Override
   protected String draftState() {
      // Joins field text, both toggles and the draft snapshot into one string, so a change to any
      // of them changes the result.
      return this.fieldsState() + this.enabled + this.offerable + this.draft.snapshot();
   }

   @Override
   protected void saveDraft() {
      // saveDraft is a full save through submit(true), so it goes through the same pending check
      // and field validation.
      this.submit(true);
   }

   @Override
   protected void committed(final ValidationResultPacket result) {
      // Later submissions build on the revision the server reports as active. The definition now
      // counts as existing, so the id box is locked and openReferences can proceed.
      this.baseRevision = result.activeRevision();
      this.existing = true;
      this.idField.m_94186_(false);
   }
}
