/*
 * Shows rarity summaries from an EditorBootstrap as a scrollable list narrowed by search text, a
 * state filter and a source filter, which filteredRarities applies each time it is called.
 * Clicking a row, or pressing Enter on the keyboard selection, sends EditorNetwork.requestRarity
 * for that id instead of opening an editor directly. The option popup gets first claim on clicks,
 * wheel scrolls, keys and typed characters. Search text, filters, scroll and selection are saved
 * under the "Rarity" key in m_7861_ and restored in m_7856_.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.network.EditorBootstrap;
import com.belmeza.talenteditor.network.EditorNetwork;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Searchable, filterable list of rarity definitions.
 */
public final class RarityListScreen extends EditorScreen {
   /**
    * Row height shared by drawing, click hit-testing, wheel scrolling and keyboard scrolling,
    * which all use the same list area, from y 83 down to 39 pixels above the bottom.
    */
   private static final int ROW_HEIGHT = 28;

   private final EditorBootstrap bootstrap;
   /**
    * Source choices are computed once from the bootstrap in the constructor and offered by
    * chooseSource.
    */
   private final List<String> sources;
   private EditBox search;
   private Button stateButton;
   private Button sourceButton;
   private DefinitionListFilter.State filterState = DefinitionListFilter.State.ALL;
   /**
    * A blank source means no source filter, as sourceLabel shows.
    */
   private String selectedSource = "";
   private int scroll;
   /**
    * Keyboard selection as an index into the filtered list; -1 means none. Any change to the
    * search or the filters resets it, because the indices then point at different rows.
    */
   private int keyboardIndex = -1;
   private String status = "";
   private final EditorOptionPopup options = new EditorOptionPopup();

   public RarityListScreen(final EditorBootstrap bootstrap) {
      super(Component.m_237115_("screen.talent_editor.rarity_list.title"));
      this.bootstrap = bootstrap;
      this.sources = DefinitionListFilter.raritySources(bootstrap);
   }

   @Override
   protected void m_7856_() {
      // Restores the view saved under the same "Rarity" key in m_7861_. A resize re-runs init
      // without removal, so the live view is kept.
      final EditorListMemory.View remembered = this.search == null ? EditorListMemory.get("Rarity")
            : new EditorListMemory.View(this.search.m_94155_(), this.filterState, this.selectedSource, this.scroll, this.keyboardIndex);
      this.filterState = remembered.state();
      this.selectedSource = remembered.source();
      this.scroll = remembered.scroll();
      this.keyboardIndex = remembered.selected();

      this.m_142416_(
         EditorWidgets.button(Component.m_237115_("screen.talent_editor.rarity.new"), button -> this.openNew())
            .m_252987_(16, 38, 104, 20)
            .m_253136_()
      );

      // Example: a screen 480 wide gives sourceWidth 80 (480 / 6, kept between 64 and 92), sourceX
      // 384 and stateX 314; the search box starts at 126 and is 184 wide, ending 4 pixels before
      // the state button.
      final int sourceWidth = Math.min(92, Math.max(64, this.f_96543_ / 6));
      final int stateWidth = 66;
      final int sourceX = this.f_96543_ - 16 - sourceWidth;
      final int stateX = sourceX - 4 - stateWidth;
      this.search = new EditBox(this.f_96547_, 126, 38, Math.max(40, stateX - 130), 20, Component.m_237115_("screen.talent_editor.filter.search"));
      this.search.m_257771_(Component.m_237115_("screen.talent_editor.filter.search"));
      this.search.m_94144_(remembered.query());
      // Typing changes the filtered list, so scroll and selection go back to the top.
      this.search.m_94151_(value -> {
         this.scroll = 0;
         this.keyboardIndex = -1;
      });
      this.m_142416_(this.search);

      this.stateButton = this.m_142416_(
         EditorWidgets.button(this.stateLabel(), button -> this.chooseState())
            .m_252987_(stateX, 38, stateWidth, 20)
            .m_253136_()
      );
      this.sourceButton = this.m_142416_(
         EditorWidgets.button(this.sourceLabel(), button -> this.chooseSource())
            .m_252987_(sourceX, 38, sourceWidth, 20)
            .m_253136_()
      );

      this.m_142416_(
         EditorWidgets.button(Component.m_237115_("gui.back"), button -> this.returnHome())
            .m_252987_(this.f_96543_ - 86, this.f_96544_ - 28, 70, 20)
            .m_253136_()
      );
   }

   @Override
   public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
      this.m_280273_(graphics);
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
      EditorTheme.title(graphics, this.f_96547_, this.f_96539_, this.f_96543_);
      final List<EditorBootstrap.RaritySummary> rarities = this.filteredRarities();
      graphics.m_280614_(
         this.f_96547_,
         Component.m_237110_("screen.talent_editor.filter.count", rarities.size(), this.bootstrap.rarities().size()),
         16,
         66,
         0xFF9AAFC4,
         false
      );

      final int listTop = 83;
      // Example: a height of 240 gives (240 - 83 - 39) / 28 = 4 visible rows, and at least one row
      // is always counted. Clamping here also corrects a scroll left too far after the list
      // shrank.
      final int visible = Math.max(1, (this.f_96544_ - listTop - 39) / ROW_HEIGHT);
      this.scroll = clamp(this.scroll, rarities.size(), visible);
      final int end = Math.min(rarities.size(), this.scroll + visible);
      for (int index = this.scroll; index < end; index++) {
         final EditorBootstrap.RaritySummary rarity = rarities.get(index);
         final int y = listTop + (index - this.scroll) * ROW_HEIGHT;
         final boolean hovered = mouseX >= 12 && mouseX < this.f_96543_ - 12 && mouseY >= y && mouseY < y + ROW_HEIGHT;
         // Alpha is forced to FF and only the low 24 bits of the stored colour are kept; disabled
         // rows use the grey label colour instead.
         final int color = 0xFF000000 | rarity.color() & 0xFFFFFF;
         // Flags read enabled/offerable, but a disabled rarity always shows "-/-" whatever its
         // offerable value.
         final String flags = rarity.enabled() ? (rarity.offerable() ? "E/O" : "E/-") : "-/-";
         final String meta = rarity.id() + "  [" + rarity.order() + " / " + compact(rarity.baseWeight()) + " / " + flags + "]  {"
            + DefinitionListFilter.compactSource(rarity.source()) + "}";
         EditorTheme.definitionRow(graphics, this.f_96547_, 12, y, this.f_96543_ - 24,
            index == this.keyboardIndex, hovered, rarity.name(), meta, rarity.enabled() ? color : 0xFF9AAFC4);
      }

      if (rarities.isEmpty()) {
         graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.talent_editor.filter.empty"), this.f_96543_ / 2, listTop + 10, 0x808080);
      }
      if (!this.status.isBlank()) {
         graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.status, this.f_96543_ - 112), 16, this.f_96544_ - 24, 0xFF9AAFC4, false);
      }
      this.options.render(graphics, this.f_96547_, this.f_96543_, this.f_96544_);
   }

   @Override
   public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
      if (this.options.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_)) {
         return true;
      }
      // Only the left button inside the list area counts. The row is scroll plus (mouseY - 83) /
      // 28, so with scroll 2 a click at y 130 picks index 3.
      if (button == 0 && mouseX >= 12 && mouseX < this.f_96543_ - 12 && mouseY >= 83 && mouseY < this.f_96544_ - 39) {
         final int index = this.scroll + (int)((mouseY - 83) / ROW_HEIGHT);
         final List<EditorBootstrap.RaritySummary> rarities = this.filteredRarities();
         // The extra bound rejects the strip below the last visible row, where no row is drawn.
         if (index >= 0 && index < rarities.size() && index < this.scroll + Math.max(1, (this.f_96544_ - 83 - 39) / ROW_HEIGHT)) {
            this.status = Component.m_237115_("screen.talent_editor.rarity.loading").getString();
            EditorNetwork.requestRarity(rarities.get(index).id());
            return true;
         }
      }
      return super.m_6375_(mouseX, mouseY, button);
   }

   @Override
   public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
      if (this.options.mouseScrolled(delta, this.f_96544_)) {
         return true;
      }
      final int visible = Math.max(1, (this.f_96544_ - 83 - 39) / ROW_HEIGHT);
      // Each wheel notch moves three rows, up for a positive delta, clamped so the last page stays
      // full; the event is always consumed.
      this.scroll = clamp(this.scroll - (int)Math.signum(delta) * 3, this.filteredRarities().size(), visible);
      return true;
   }

   private void openNew() {
      if (this.f_96541_ == null) {
         return;
      }
      // Validation results are cleared before the new editor opens.
      ClientEditorState.clearValidation();
      this.f_96541_.m_91152_(RarityEditScreen.createNew(this.bootstrap));
   }

   private List<EditorBootstrap.RaritySummary> filteredRarities() {
      return DefinitionListFilter.rarities(
         this.bootstrap,
         this.search == null ? "" : this.search.m_94155_(),
         this.filterState,
         this.selectedSource
      );
   }

   private void chooseState() {
      // Choosing a state or a source resets scroll and selection and relabels the matching button.
      DefinitionListFilter.chooseState(this.options, this.filterState, false, this.f_96544_, state -> {
         this.filterState = state;
         this.scroll = 0;
         this.keyboardIndex = -1;
         this.stateButton.m_93666_(this.stateLabel());
      });
   }

   private void chooseSource() {
      DefinitionListFilter.chooseSource(this.options, this.selectedSource, this.sources, this.f_96544_, source -> {
         this.selectedSource = source;
         this.scroll = 0;
         this.keyboardIndex = -1;
         this.sourceButton.m_93666_(this.sourceLabel());
      });
   }

   @Override
   public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
      if (this.options.keyPressed(keyCode, this.f_96544_)) {
         return true;
      }
      final List<EditorBootstrap.RaritySummary> rarities = this.filteredRarities();
      if (!rarities.isEmpty() && (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP)) {
         // Up and Down move within 0 to size - 1; with no selection (-1), either key lands on row
         // 0.
         this.keyboardIndex = Math.max(0, Math.min(rarities.size() - 1, this.keyboardIndex + (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? 1 : -1)));
         final int visible = Math.max(1, (this.f_96544_ - 83 - 39) / ROW_HEIGHT);
         // These two steps scroll just enough to show the selection: with 4 visible rows, scroll 0
         // and selection 6, the first step leaves 0 and the second raises it to 6 - 4 + 1 = 3.
         this.scroll = Math.max(0, Math.min(this.scroll, this.keyboardIndex));
         this.scroll = Math.max(this.scroll, this.keyboardIndex - visible + 1);
         return true;
      }
      // Enter sends a request only when the keyboard selection points inside the current filtered
      // list.
      if ((keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER)
         && this.keyboardIndex >= 0 && this.keyboardIndex < rarities.size()) {
         EditorNetwork.requestRarity(rarities.get(this.keyboardIndex).id());
         return true;
      }
      return super.m_7933_(keyCode, scanCode, modifiers);
   }

   @Override
   public boolean m_5534_(final char codePoint, final int modifiers) {
      // While the popup is open, typed characters are consumed and not passed to super, so they do
      // not reach the search box.
      return this.options.isOpen() || super.m_5534_(codePoint, modifiers);
   }

   private Component stateLabel() {
      return Component.m_237115_("screen.talent_editor.filter.state." + this.filterState.translationSuffix());
   }

   private Component sourceLabel() {
      return this.selectedSource.isBlank() ? Component.m_237115_("screen.talent_editor.filter.source.all") : Component.m_237110_("screen.talent_editor.filter.source", DefinitionListFilter.compactSource(this.selectedSource));
   }

   private void returnHome() {
      if (this.f_96541_ == null) {
         return;
      }
      // Prefers the latest bootstrap from ClientEditorState and falls back to the one this list
      // was built from.
      final EditorBootstrap fresh = ClientEditorState.bootstrap();
      this.f_96541_.m_91152_(new EditorHomeScreen(fresh == null ? this.bootstrap : fresh));
   }

   @Override
   public void m_7379_() {
      this.returnHome();
   }

   private static int clamp(final int value, final int size, final int visible) {
      // Keeps value between 0 and size - visible; when every row fits, the only allowed scroll is
      // 0. Example: with 10 rows, 4 visible and value 9, the result is 6.
      return Math.max(0, Math.min(value, Math.max(0, size - visible)));
   }

   /**
    * Same rounding as RarityEditScreen.compact but with five decimals, so 0.333333 shows as
    * "0.33333".
    */
   private static String compact(final double value) {
      if (value == Math.rint(value)) {
         return Long.toString((long)value);
      }
      return String.format(Locale.ROOT, "%.5f", value).replaceFirst("0+$", "").replaceFirst("\\.$", "");
   }

   @Override
   public void m_7861_() {
      // Saving the view here, before super, is what lets m_7856_ restore it when the list is
      // opened again.
      EditorListMemory.put("Rarity", new EditorListMemory.View(
         this.search == null ? "" : this.search.m_94155_(), this.filterState, this.selectedSource,
         this.scroll, this.keyboardIndex));
      super.m_7861_();
   }
}
