/*
 * Lets the user pick one resource id from a single source, passes it to a callback and then
 * returns to the parent screen. The constructor builds an immutable entry list once, from the
 * bootstrap data, Forge registries or client resources depending on the source, and each entry
 * carries an id, a display label and a status that colours its row. Rendering, clicks, scrolling
 * and keys all work on the same filtered view, which is recomputed on demand from the namespace
 * choice, the recent-only toggle and the search text. Each pick is recorded in a static per-source
 * recent list that every picker instance shares, and an open option popup takes input before the
 * list does.
 */
package com.belmeza.talenteditor.client;

import com.belmeza.talenteditor.catalog.AttributeDescriptor;
import com.belmeza.talenteditor.domain.UiDocument;
import com.belmeza.talenteditor.network.EditorBootstrap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Picker that lists the resource ids of one source, bounded and sorted, and hands the chosen id
 * to a callback.
 */
public final class ResourceReferencePickerScreen extends EditorScreen {
    /**
     * Y coordinate of the first list row. Row count, click hit-testing and key scrolling all
     * subtract it, together with a 39-pixel bottom margin, from f_96544_.
     */
    private static final int TOP = 110;
    /**
     * Cap on entries per source. For ITEM it is shared between configured items and registry
     * items, so registry items only fill the capacity that configured items leave.
     */
    private static final int MAX_ENTRIES = 20_000;

    /**
     * Each constant carries two keys. serializedName completes the title's translation key, and
     * originName completes the key of the caption drawn above the list.
     */
    public enum Source {
        TALENT("talent", "server_definition"),
        COUNTER("counter", "server_definition"),
        NUMERIC_STATE("numeric_state", "defined_state"),
        COUNTER_CATEGORY("counter_category", "derived_counter_category"),
        CATEGORY("category", "derived_category"),
        ITEM("item", "registry_or_definition"),
        BLOCK("block", "client_registry"),
        SOUND_EVENT("sound_event", "client_resources"),
        TEXTURE("texture", "client_resources"),
        POOL("pool", "server_definition"),
        RARITY("rarity", "server_definition"),
        MOB_EFFECT("mob_effect", "client_registry"),
        ATTRIBUTE("attribute", "server_definition"),
        ENTITY_TYPE("entity_type", "client_registry"),
        ENTITY_TYPE_TAG("entity_type_tag", "server_tag"),
        ITEM_TAG("item_tag", "server_tag"),
        DAMAGE_TYPE_TAG("damage_type_tag", "server_tag"),
        BLOCK_TAG("block_tag", "client_registry");
        private final String serializedName;
        private final String originName;
        Source(String serializedName, String originName) {
            this.serializedName = serializedName;
            this.originName = originName;
        }
        public String serializedName() { return serializedName; }
        public String originName() { return originName; }
    }

    /**
     * One pickable row. The status supplies the text colour, and the label is searched together
     * with the id.
     */
    private record Entry(ResourceLocation id, String label, ReferenceDiagnostics.Status status) {}
    /**
     * Recent picks per source, shared by every picker instance for the life of the class. Each set
     * keeps insertion order, oldest first, and holds at most 32 ids.
     */
    private static final java.util.Map<Source, java.util.LinkedHashSet<ResourceLocation>> RECENT =
            new java.util.EnumMap<>(Source.class);
    private final EditorOptionPopup options = new EditorOptionPopup();
    /**
     * Per-screen cache of the size text for each texture id. A failed read is cached as well, so
     * it is not retried while this screen lives.
     */
    private final java.util.Map<ResourceLocation, String> dimensions =
            new java.util.LinkedHashMap<>();

    static void clearRecent() {
        RECENT.clear();
    }
    private final Screen parent;
    private final Source source;
    private final Consumer<ResourceLocation> selection;
    private final List<Entry> entries;
    private EditBox search;
    private String namespace = "";
    private String query = "";
    private boolean recentOnly;
    private int selected = -1;
    /**
     * Texture rows are taller so that they fit a 28-pixel thumbnail and a second text line at
     * y+18. Other rows use 24.
     */
    private int rowHeight() { return source == Source.TEXTURE ? 36 : 24; }
    private int scroll;

    /**
     * Convenience constructor with no extra ids. The additional ids only affect the NUMERIC_STATE
     * source.
     */
    public ResourceReferencePickerScreen(Screen parent, Source source, EditorBootstrap bootstrap,
            Consumer<ResourceLocation> selection) {
        this(parent, source, bootstrap, List.of(), selection);
    }

    public ResourceReferencePickerScreen(Screen parent, Source source, EditorBootstrap bootstrap,
            List<ResourceLocation> additionalIds, Consumer<ResourceLocation> selection) {
        super(Component.m_237110_("screen.talent_editor.reference_picker.title",
                Component.m_237115_("screen.talent_editor.reference_picker.source." + source.serializedName())));
        this.parent = parent;
        this.source = source;
        this.selection = selection;
        // Entries are built once here. Later changes to the bootstrap or the registries do not
        // show until a new picker is opened.
        this.entries = buildEntries(source, bootstrap, additionalIds);
    }

    @Override
    protected void m_7856_() {
        // The form is at most 620 wide, keeps 16 pixels of margin on each side and is centred.
        int formWidth = Math.min(620, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        this.search = new EditBox(this.f_96547_, x, 32, formWidth, 20, Component.m_237115_("screen.talent_editor.reference_picker.search"));
        this.search.m_257771_(Component.m_237115_("screen.talent_editor.reference_picker.search"));
        // Restores the typed query when the widgets are built again, so the search text survives a
        // rebuild.
        this.search.m_94144_(query);
        // Any edit resets scrolling and the selection, because the old selected index would point
        // into a different filtered list.
        this.search.m_94151_(value -> {
            query = value;
            scroll = 0;
            selected = -1;
        });
        m_142416_(search);
        // Three buttons share the row, with two 6-pixel gaps. For example, formWidth 620 gives
        // each button (620-12)/3 = 202.
        int bw = (formWidth - 12) / 3;
        m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr("namespace",
                        namespace.isBlank() ? "*" : namespace), b -> {
                    // The first option is the empty namespace, shown as "*", which means no
                    // namespace filter. The remaining options are the distinct sorted namespaces
                    // of all entries, not only the filtered ones.
                    List<String> names = new ArrayList<>();
                    names.add("");
                    entries.stream().map(e -> e.id().m_135827_()).distinct()
                            .sorted().forEach(names::add);
                    // The popup opens on the current namespace, or on index 0 if indexOf returns
                    // -1.
                    options.open(EditorDefinitionScreen.tr("namespace", ""), names.stream()
                            .map(n -> Component.m_237113_(n.isBlank() ? "*" : n)).toList(),
                            Math.max(0, names.indexOf(namespace)), i -> {
                                namespace = names.get(i);
                                // Choosing a namespace resets scroll and selection for the same
                                // reason the search responder does.
                                scroll = 0;
                                selected = -1;
                                m_232761_();
                            }, this.f_96544_);
                })
                .m_252987_(x, 58, bw, 20).m_253136_());
        m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr(
                recentOnly ? "recent_only" : "all_resources"), b -> {
                    // The toggle's state is read by filtered(). While it is on, a source with no
                    // picks yet shows an empty list.
                    recentOnly = !recentOnly;
                    scroll = 0;
                    selected = -1;
                    m_232761_();
                })
                .m_252987_(x + bw + 6, 58, bw, 20).m_253136_());
        // Only textures get an import button. It fills the width the third button slot leaves.
        if (source == Source.TEXTURE) {
            // The import callback records and delivers the id, then goes straight to the parent,
            // skipping this picker.
            m_142416_(EditorWidgets.button(EditorDefinitionScreen.tr("import_use"), b ->
                    f_96541_.m_91152_(new ClientResourceImportScreen(this, id -> {
                                remember(id);
                                selection.accept(id);
                                f_96541_.m_91152_(parent);
                            })))
                    .m_252987_(x + 2 * (bw + 6), 58, formWidth - 2 * (bw + 6), 20).m_253136_());
        }
        // Back leaves without calling the selection callback.
        m_142416_(EditorWidgets.button(Component.m_237115_("gui.back"), b -> m_7379_())
                .m_252987_(x, this.f_96544_ - 28, 76, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        EditorTheme.title(g, this.f_96547_, this.f_96539_, this.f_96543_);
        int formWidth = Math.min(620, this.f_96543_ - 32);
        int x = (this.f_96543_ - formWidth) / 2;
        // The caption shows the total number of entries, not the number that pass the filters.
        g.m_280614_(this.f_96547_, Component.m_237110_(
                        "screen.talent_editor.reference_picker.origin." + source.originName(), entries.size()),
                x, 86, 0xFF909090, false);
        // The clamp is repeated on every frame, because filters or the space given by f_96544_ can
        // change between frames. For example, with 50 visible entries and 6 rows, scroll is held
        // within 0..44.
        List<Entry> visible = filtered();
        // For example, f_96544_ 300 gives (300-110-39)/24 = 6 rows, or 151/36 = 4 rows for
        // textures. It is never less than 1.
        int rows = Math.max(1, (this.f_96544_ - TOP - 39) / rowHeight());
        scroll = clamp(scroll, visible.size(), rows);
        int end = Math.min(visible.size(), scroll + rows);
        for (int index = scroll; index < end; index++) {
            Entry entry = visible.get(index);
            // Rows are placed relative to the scroll offset, so the first visible entry always
            // sits at TOP.
            int y = TOP + (index - scroll) * rowHeight();
            boolean hovered = mouseX >= x && mouseX < x + formWidth
                    && mouseY >= y && mouseY < y + rowHeight();
            // The row is drawn 2 pixels shorter than its slot, which leaves a gap between rows. It
            // is highlighted when it is the keyboard selection.
            EditorTheme.row(g, x, y, formWidth, rowHeight() - 2, index == selected, hovered);
            int textX = x + 6;
            if (source == Source.TEXTURE) {
                // The thumbnail is drawn from the texture id itself, and the text is moved right
                // to clear it.
                UiScene.image(g, entry.id().toString(), new UiDocument.Rect(x + 3, y + 3, 28, 28), 1);
                textX = x + 38;
            }
            String label = entry.id() + " — " + entry.label();
            // The label is passed through m_92834_ with the width left in the row. For example,
            // 620 - 38 - 8 = 574 for a texture row.
            g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(label,
                            formWidth - (textX - x) - 8),
                    textX, y + 4, entry.status().color(), false);
            // The second line reads the cached size text, so each texture is read from resources
            // at most once per screen.
            if (source == Source.TEXTURE) g.m_280056_(this.f_96547_, dimensions(entry.id()),
                    textX, y + 18, 0xFF9AAFC4, false);
        }
        if (visible.isEmpty()) {
            g.m_280653_(this.f_96547_, Component.m_237115_(
                    "screen.talent_editor.reference_picker.empty"), this.f_96543_ / 2,
                    this.f_96544_ / 2, 0x808080);
        }
        // The popup is drawn last so that it appears over the list rows.
        options.render(g, this.f_96547_, this.f_96543_, this.f_96544_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // An open popup consumes the click before the list sees it.
        if (options.mouseClicked(mouseX, mouseY, button, f_96543_, f_96544_)) return true;
        if (button == 0) {
            int formWidth = Math.min(620, this.f_96543_ - 32);
            int x = (this.f_96543_ - formWidth) / 2;
            int top = TOP;
            if (mouseX >= x && mouseX < x + formWidth && mouseY >= top && mouseY < this.f_96544_ - 39) {
                // Maps the y position to a row. For example, mouseY 170 with 24-pixel rows gives
                // (170-110)/24 = 2, which is entry scroll+2.
                int index = scroll + (int) ((mouseY - top) / rowHeight());
                // Clicks in the leftover space below the last full row are swallowed without
                // selecting anything.
                if (index >= scroll + Math.max(1,
                        (this.f_96544_ - TOP - 39) / rowHeight())) return true;
                List<Entry> visible = filtered();
                if (index >= 0 && index < visible.size()) {
                    // A click picks at once: it is recorded as recent, delivered, and the picker
                    // closes.
                    remember(visible.get(index).id());
                    this.selection.accept(visible.get(index).id());
                    returnParent();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each scroll step moves 3 rows, against the sign of delta, and is clamped like the render
        // pass. The wheel event is always consumed.
        if (options.mouseScrolled(delta, f_96544_)) return true;
        int rows = Math.max(1, (this.f_96544_ - TOP - 39) / rowHeight());
        this.scroll = clamp(this.scroll - (int) Math.signum(delta) * 3, this.filtered().size(), rows);
        return true;
    }

    @Override
    public void m_7379_() {
        // Closing goes back to the parent without delivering an id.
        returnParent();
    }

    private void returnParent() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    private List<Entry> filtered() {
        // Before the widgets exist, the stored query stands in for the search box text.
        String text = this.search == null ? this.query : this.search.m_94155_();
        // A source with no history falls back to an empty set, so recent-only then filters out
        // every entry.
        java.util.LinkedHashSet<ResourceLocation> recent = RECENT.getOrDefault(source,
                new java.util.LinkedHashSet<>());
        // The three filters are combined with AND. A blank namespace lets every namespace through.
        return this.entries.stream()
                .filter(e -> this.namespace.isBlank() || e.id().m_135827_().equals(this.namespace))
                .filter(e -> !recentOnly || recent.contains(e.id()))
                .filter(e -> matchesSearch(e.id(), e.label(), text))
                .toList();
    }

    private void remember(ResourceLocation id) {
        java.util.LinkedHashSet<ResourceLocation> recent = RECENT.computeIfAbsent(source,
                k -> new java.util.LinkedHashSet<>());
        // Removing before adding moves an already known id to the newest position. After that, the
        // oldest ids are dropped until 32 remain.
        recent.remove(id); recent.add(id);
        while (recent.size() > 32) recent.remove(recent.iterator().next());
    }

    private String dimensions(ResourceLocation id) {
        // The image size is read from the resource header through an ImageIO reader, without
        // decoding the pixels. A stream with no matching reader gives an empty string.
        return dimensions.computeIfAbsent(id, key -> {
            try (InputStream input = f_96541_.m_91098_().m_215595_(key);
                 javax.imageio.stream.ImageInputStream image = javax.imageio.ImageIO
                         .createImageInputStream(input)) {
                java.util.Iterator<javax.imageio.ImageReader> readers =
                        javax.imageio.ImageIO.getImageReaders(image);
                if (!readers.hasNext()) return "";
                javax.imageio.ImageReader reader = readers.next();
                try {
                    // The reader is set to seek forward only and to ignore metadata. dispose()
                    // frees it whether or not the read succeeds.
                    reader.setInput(image, true, true);
                    return reader.getWidth(0) + " × " + reader.getHeight(0) + " px";
                } finally { reader.dispose(); }
            } catch (Exception exception) {
                // Any failure, such as a missing resource or an unreadable image, is shown as the
                // translated missing-texture text.
                return EditorDefinitionScreen.tr("texture_missing").getString();
            }
        });
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // An open popup takes key presses first.
        if (options.keyPressed(key, f_96544_)) return true;
        List<Entry> visible = filtered();
        if (!visible.isEmpty() && (key == 264 || key == 265)) {
            // Key 264 moves the selection down one entry and 265 moves it up, within 0..size-1.
            // From the initial -1, either key selects entry 0.
            selected = Math.max(0, Math.min(visible.size() - 1,
                    selected + (key == 264 ? 1 : -1)));
            int rows = Math.max(1, (this.f_96544_ - TOP - 39) / rowHeight());
            // Scrolls just enough to keep the selection in view. For example, with 6 rows, scroll
            // 0 and selection 8, scroll becomes 8-6+1 = 3.
            scroll = Math.max(0, Math.min(scroll, selected));
            scroll = Math.max(scroll, selected - rows + 1);
            return true;
        }
        // Keys 257 and 335 pick the selected entry, but only while that index is inside the
        // current filtered list.
        if ((key == 257 || key == 335) && selected >= 0 && selected < visible.size()) {
            ResourceLocation id = visible.get(selected).id();
            remember(id);
            selection.accept(id);
            returnParent();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        // While the popup is open, typed characters are swallowed, so they never reach the search
        // box.
        return options.isOpen() || super.m_5534_(character, modifiers);
    }

    static boolean matchesSearch(ResourceLocation id, String localizedLabel, String query) {
        // The query is stripped and lowercased. A null or blank query matches every entry.
        String normalized = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) return true;
        // A plain substring test on "id label", lowercased. For example, " Stone " becomes "stone"
        // and matches an id or label that contains it.
        return (id + " " + (localizedLabel == null ? "" : localizedLabel))
                .toLowerCase(Locale.ROOT).contains(normalized);
    }

    private static List<Entry> buildEntries(Source source, EditorBootstrap bootstrap,
            List<ResourceLocation> additionalIds) {
        ArrayList<Entry> result = new ArrayList<>();
        switch (source) {
            // Talent, counter, pool, rarity and attribute entries keep the bootstrap order.
            // Registry and client sources are sorted by id string.
            case TALENT -> bootstrap.talents().stream().limit(MAX_ENTRIES).forEach(talent ->
                    result.add(new Entry(talent.id(), talent.name(),
                            ReferenceDiagnostics.status(talent.enabled(), talent.available()))));
            case COUNTER -> bootstrap.counters().stream().limit(MAX_ENTRIES).forEach(counter ->
                    result.add(new Entry(counter.id(), counter.name(),
                            ReferenceDiagnostics.status(counter.enabled(), counter.available()))));
            // The defined states and the caller's extra ids are merged without duplicates and
            // sorted. Every one gets the same label and the AVAILABLE status.
            case NUMERIC_STATE -> {
                LinkedHashSet<ResourceLocation> states =
                        new LinkedHashSet<>(bootstrap.numericStates());
                states.addAll(additionalIds);
                String label = Component.m_237115_(
                        "screen.talent_editor.reference_picker.numeric_state_defined")
                        .getString();
                states.stream().sorted(Comparator.comparing(ResourceLocation::toString))
                        .limit(MAX_ENTRIES).forEach(id -> result.add(new Entry(
                        id, label, ReferenceDiagnostics.Status.AVAILABLE)));
            } case COUNTER_CATEGORY -> {
                // Counts how many counters list each category. The count is shown through the
                // usage label; for example, a category listed by 3 counters gets a count of 3.
                java.util.Map<ResourceLocation, Integer> counts = new java.util.LinkedHashMap<>();
                bootstrap.counters().forEach(counter ->
                        counter.categories().forEach(category ->
                                counts.merge(category, 1, Integer::sum)));
                counts.entrySet().stream().sorted(java.util.Map.Entry.comparingByKey(
                                Comparator.comparing(ResourceLocation::toString)))
                        .limit(MAX_ENTRIES).forEach(entry -> result.add(new Entry(
                                entry.getKey(),
                                Component.m_237110_(
                                                "screen.talent_editor.reference_picker"
                                                        + ".counter_category_usage",
                                                entry.getValue()).getString(),
                                ReferenceDiagnostics.Status.AVAILABLE)));
            } case CATEGORY -> {
                // Categories are derived from the talent definitions.
                java.util.Map<ResourceLocation, Integer> counts = new java.util.LinkedHashMap<>();
                // Each talent adds 1 for every category it lists. A talent listing the same
                // category twice therefore counts twice.
                bootstrap.talents().forEach(talent -> talent.categories().forEach(category ->
                        counts.merge(category, 1, Integer::sum)));
                counts.entrySet().stream().sorted(java.util.Map.Entry.comparingByKey(
                                Comparator.comparing(ResourceLocation::toString)))
                        .limit(MAX_ENTRIES).forEach(entry -> result.add(new Entry(entry.getKey(),
                                Component.m_237110_(
                                                "screen.talent_editor.reference_picker.category_usage",
                                                entry.getValue()).getString(),
                                ReferenceDiagnostics.Status.AVAILABLE)));
            } case ITEM -> {
                // Tracks the ids already added, so registry items repeat no configured item.
                LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
                bootstrap.configuredItems().stream().sorted(Comparator.comparing(
                                value -> value.id().toString())).limit(MAX_ENTRIES)
                        .forEach(item -> { ids.add(item.id()); result.add(new Entry(item.id(),
                                item.name(), ReferenceDiagnostics.status(item.enabled(),
                                item.available()))); });
                // The filter adds each registry id to the set and keeps it only if it was new. The
                // limit then allows only the capacity left after the configured items; for
                // example, 3 configured items leave 19,997.
                ForgeRegistries.ITEMS.getKeys().stream().sorted(
                        Comparator.comparing(ResourceLocation::toString))
                        .filter(ids::add).limit(Math.max(0, MAX_ENTRIES - result.size()))
                        .forEach(id -> { Item item = ForgeRegistries.ITEMS.getValue(id);
                    // A key whose value lookup returns null is still listed, with an empty label
                    // and NOT_PRESENT.
                    result.add(new Entry(id, item == null ? "" : item.m_41466_().getString(),
                            item == null ? ReferenceDiagnostics.Status.NOT_PRESENT
                                    : ReferenceDiagnostics.Status.AVAILABLE)); });
            } case BLOCK -> ForgeRegistries.BLOCKS.getKeys().stream().sorted(
                            Comparator.comparing(ResourceLocation::toString)).limit(MAX_ENTRIES)
                    .forEach(id -> {
                        Block block = ForgeRegistries.BLOCKS.getValue(id);
                        result.add(new Entry(id, block == null ? "" : block.m_49954_().getString(),
                                block == null ? ReferenceDiagnostics.Status.NOT_PRESENT
                                        : ReferenceDiagnostics.Status.AVAILABLE));
                    });
            // Sounds and textures share one builder, which merges loaded resources with the
            // managed pack.
            case SOUND_EVENT, TEXTURE -> addClientResources(result, source);
            case POOL -> bootstrap.pools().stream().limit(MAX_ENTRIES).forEach(pool ->
                    result.add(new Entry(pool.id(), pool.name(), pool.enabled()
                            ? ReferenceDiagnostics.Status.AVAILABLE
                            : ReferenceDiagnostics.Status.DISABLED)));
            case RARITY -> bootstrap.rarities().stream().limit(MAX_ENTRIES).forEach(rarity ->
                    result.add(new Entry(rarity.id(), rarity.name(),
                            rarity.enabled() ? ReferenceDiagnostics.Status.AVAILABLE
                                    : ReferenceDiagnostics.Status.DISABLED)));
            case MOB_EFFECT -> ForgeRegistries.MOB_EFFECTS.getKeys().stream()
                    .sorted(Comparator.comparing(ResourceLocation::toString)).limit(MAX_ENTRIES)
                    .forEach(id -> { MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
                        result.add(new Entry(id, effect == null ? "" : Component.m_237115_(
                                effect.m_19481_()).getString(),
                                effect == null ? ReferenceDiagnostics.Status.NOT_PRESENT
                                        : ReferenceDiagnostics.Status.AVAILABLE)); });
            case ATTRIBUTE -> bootstrap.attributes().stream().limit(MAX_ENTRIES)
                    .forEach(attribute -> result.add(new Entry(attribute.id(),
                            attributeName(attribute), attribute.attachedToTarget()
                            ? ReferenceDiagnostics.Status.AVAILABLE
                            : ReferenceDiagnostics.Status.UNAVAILABLE)));
            case ENTITY_TYPE -> ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                    .sorted(Comparator.comparing(ResourceLocation::toString)).limit(MAX_ENTRIES)
                    .forEach(id -> { EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES
                            .getValue(id); result.add(new Entry(id, entityType == null ? ""
                            : entityType.m_20676_().getString(),
                            entityType == null ? ReferenceDiagnostics.Status.NOT_PRESENT
                                    : ReferenceDiagnostics.Status.AVAILABLE)); });
            // Server tags are listed in the order the bootstrap gives, with a shared server-tag
            // label.
            case ENTITY_TYPE_TAG -> addTags(result, bootstrap.entityTypeTags());
            case ITEM_TAG -> addTags(result, bootstrap.itemTags());
            case DAMAGE_TYPE_TAG -> addTags(result, bootstrap.damageTypeTags());
            // Block tags come from the client registry and use the client-tag label.
            case BLOCK_TAG -> addTags(result, clientBlockTags(), "client_tag");
        }
        // The returned copy cannot be modified, so the filters can rely on entries staying fixed.
        return List.copyOf(result);
    }
    private static void addTags(List<Entry> result, List<ResourceLocation> tags) {
        addTags(result, tags, "server_tag");
    }

    /**
     * Every tag in a call gets the same translated label and AVAILABLE. Only the first MAX_ENTRIES
     * tags are kept.
     */
    private static void addTags(List<Entry> result, List<ResourceLocation> tags,
            String labelType) {
        String label = Component.m_237115_("screen.talent_editor.reference_picker."
                + labelType).getString();
        tags.stream().limit(MAX_ENTRIES).forEach(id -> result.add(new Entry(
                id, label, ReferenceDiagnostics.Status.AVAILABLE)));
    }

    /**
     * With no Minecraft instance, both sets stay empty and the source lists nothing.
     */
    private static void addClientResources(List<Entry> result, Source source) {
        Minecraft minecraft = Minecraft.m_91087_();
        LinkedHashSet<ResourceLocation> loaded = new LinkedHashSet<>();
        if (minecraft != null) {
            // Textures are the .png resources found under "textures". Sounds combine the ids from
            // m_91106_().m_120354_() with the Forge sound event keys.
            if (source == Source.TEXTURE) {
                loaded.addAll(minecraft.m_91098_().m_214159_("textures",
                        id -> id.m_135815_().endsWith(".png")).keySet());
            } else {
                loaded.addAll(minecraft.m_91106_().m_120354_());
                loaded.addAll(ForgeRegistries.SOUND_EVENTS.getKeys());
            }
        }
        LinkedHashSet<ResourceLocation> managed = new LinkedHashSet<>();
        if (minecraft != null) {
            // The managed pack is opened under the path from f_91069_ and asked for the ids of the
            // kind that matches the source.
            ManagedClientResourcePack pack =
                    new ManagedClientResourcePack(minecraft.f_91069_.toPath());
            managed.addAll(pack.managedResources(source == Source.TEXTURE
                    ? ManagedClientResourcePack.ImportKind.TEXTURE
                    : ManagedClientResourcePack.ImportKind.SOUND));
        }
        // Loaded ids come first in the union, but the result is sorted anyway.
        LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>(loaded);
        ids.addAll(managed);
        String loadedLabel = Component.m_237115_("screen.talent_editor.reference_picker"
                + ".client_resource_loaded").getString();
        String pendingLabel = Component.m_237115_("screen.talent_editor.reference_picker"
                + ".client_resource_managed_pending").getString();
        // An id that is loaded is AVAILABLE with the loaded label. An id found only in the managed
        // pack is UNAVAILABLE with the pending label.
        ids.stream().sorted(Comparator.comparing(ResourceLocation::toString))
                .limit(MAX_ENTRIES).forEach(id -> result.add(new Entry(id,
                        loaded.contains(id) ? loadedLabel : pendingLabel,
                        loaded.contains(id) ? ReferenceDiagnostics.Status.AVAILABLE
                                : ReferenceDiagnostics.Status.UNAVAILABLE)));
    }
    /**
     * Single-id form of the same three-way rule: AVAILABLE when loaded, UNAVAILABLE when only the
     * managed pack has it, NOT_PRESENT otherwise or when there is no Minecraft instance.
     */
    static ReferenceDiagnostics.Status clientResourceStatus(Source source, ResourceLocation id) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) return ReferenceDiagnostics.Status.NOT_PRESENT;
        boolean loaded = source == Source.TEXTURE
                ? minecraft.m_91098_().m_213713_(id).isPresent()
                : minecraft.m_91106_().m_120384_(id) != null
                || ForgeRegistries.SOUND_EVENTS.containsKey(id);
        if (loaded) return ReferenceDiagnostics.Status.AVAILABLE;
        ManagedClientResourcePack pack =
                new ManagedClientResourcePack(minecraft.f_91069_.toPath());
        return pack.managedResources(source == Source.TEXTURE
                ? ManagedClientResourcePack.ImportKind.TEXTURE
                : ManagedClientResourcePack.ImportKind.SOUND).contains(id)
                ? ReferenceDiagnostics.Status.UNAVAILABLE
                : ReferenceDiagnostics.Status.NOT_PRESENT;
    }

    /**
     * For every block whose value is not null, takes the entries of m_204297_().m_203616_() and
     * maps each to its f_203868_ id. The ids are deduplicated, sorted by string and capped at
     * MAX_ENTRIES.
     */
    static List<ResourceLocation> clientBlockTags() {
        return ForgeRegistries.BLOCKS.getKeys().stream()
                .map(ForgeRegistries.BLOCKS::getValue).filter(java.util.Objects::nonNull)
                .flatMap(block -> block.m_204297_().m_203616_())
                .map(tag -> tag.f_203868_()).distinct()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .limit(MAX_ENTRIES).toList();
    }

    private static String attributeName(AttributeDescriptor attribute) {
        String translated = Component.m_237115_(attribute.descriptionId()).getString();
        // When no translation exists, the lookup returns the key, so both branches yield the same
        // text.
        return translated.equals(attribute.descriptionId())
                ? attribute.descriptionId() : translated;
    }

    /**
     * Limits scroll to 0..size-rows. For example, 50 entries and 10 rows allow at most 40; with 5
     * entries and 10 rows, scroll stays 0.
     */
    private static int clamp(int value, int size, int rows) {
        return Math.max(0, Math.min(value, Math.max(0, size - rows)));
    }
}
