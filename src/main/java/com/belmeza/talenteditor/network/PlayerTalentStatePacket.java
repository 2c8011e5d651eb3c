/*
 * Serializes a player's talent state, a talent book layout and an open-screen flag for
 * server-to-client transfer, and rebuilds them on receipt. encode writes the fields in a fixed
 * order: revision and draw tokens, then talents, syntheses, counters and HUD resources, then
 * render settings, the layout and the flag. decode must read them in exactly that order, so a
 * field added or moved on one side must change on the other too. Every list carries a length
 * prefix and a cap. Decoding rejects out-of-range counts and values with IllegalArgumentException,
 * and the layout section adds checks on slot geometry, page ids and fixed talents. handle passes
 * the result to client code only when running on the client dist.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.compile.UiDocumentCodec;
import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.domain.UiDocument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C full typed player state and open-screen command. */
public record PlayerTalentStatePacket(
        PlayerTalentState state,
        TalentBookLayoutDefinition layout,
        boolean openScreen) {
    /**
     * Cap on the talent list, checked by requireSize in encode and by count in decode.
     */
    private static final int MAX_TALENTS = 2_048;
    private static final int MAX_DESCRIPTIONS = 64;
    private static final int MAX_EFFECTS = 256;
    private static final int MAX_TEXT = 1_024;
    private static final int MAX_OPERATION = 32;

    /**
     * Layout caps: slots per root list or per page, number of pages, and the combined
     * root-plus-page slot total that both encodeLayout and decodeLayout compute.
     */
    private static final int MAX_LAYOUT_SLOTS = 256;
    private static final int MAX_LAYOUT_PAGES = 64;
    private static final int MAX_LAYOUT_TOTAL_PAGE_SLOTS = 4_096;
    /**
     * Cap on HUD resources, applied the same way on both sides.
     */
    private static final int MAX_HUD_RESOURCES = 32;


    /**
     * Sends the state with TalentBookLayoutDefinition.DEFAULT as the layout.
     */
    public PlayerTalentStatePacket(final PlayerTalentState state, final boolean openScreen) {
        this(state, TalentBookLayoutDefinition.DEFAULT, openScreen);
    }

    static void encode(final PlayerTalentStatePacket packet, final FriendlyByteBuf buffer) {
        final PlayerTalentState state = packet.state();
        // Checked before any byte is written, so an oversized talent list fails with the buffer
        // still untouched.
        requireSize(state.talents().size(), MAX_TALENTS, "talent");
        buffer.m_130103_(state.definitionRevision());
        buffer.m_130130_(state.drawTokens());
        buffer.writeBoolean(state.truncated());
        buffer.m_130130_(state.talents().size());
        for (final PlayerTalentState.TalentView talent : state.talents()) {
            TalentViewCodec.encode(buffer, talent);
        }
        buffer.writeBoolean(state.synthesesTruncated());
        // The literal 512 must stay equal to the synthesis cap used in decode.
        requireSize(state.syntheses().size(), 512, "synthesis");
        buffer.m_130130_(state.syntheses().size());
        for (final PlayerTalentState.SynthesisView synthesis : state.syntheses()) {
            SynthesisViewCodec.encode(buffer, synthesis);
        }
        buffer.writeBoolean(state.countersTruncated());
        // The literal 4096 must stay equal to the counter cap used in decode.
        requireSize(state.counters().size(), 4096, "counter");
        buffer.m_130130_(state.counters().size());
        for (final PlayerTalentState.CounterProgressView counter : state.counters()) {
            encodeCounter(buffer, counter);
        }
        requireSize(state.hudResources().size(), MAX_HUD_RESOURCES, "HUD resource");
        buffer.m_130130_(state.hudResources().size());
        for (final PlayerTalentState.HudResourceView resource : state.hudResources()) {
            // Field order here (state, name, value, maximum, color, order, showWhenFull) is the
            // argument order of the HudResourceView constructor in decode.
            buffer.m_130085_(resource.state());
            TalentViewCodec.encodeText(buffer, resource.name());
            buffer.writeDouble(resource.value());
            buffer.writeDouble(resource.maximum());
            buffer.m_130130_(resource.color());
            buffer.m_130130_(resource.order());
            buffer.writeBoolean(resource.showWhenFull());
        }
        // Alpha, scale, then hideNameplate, matching the RenderView constructor arguments in
        // decode.
        buffer.writeDouble(state.render().alpha());
        buffer.writeDouble(state.render().scale());
        buffer.writeBoolean(state.render().hideNameplate());
        // The layout comes after the render settings, and openScreen is always the last field.
        encodeLayout(buffer, packet.layout());
        buffer.writeBoolean(packet.openScreen());
    }

    /**
     * Mirrors encode field by field. A failed check throws part-way through the buffer, so no
     * packet is produced.
     */
    static PlayerTalentStatePacket decode(final FriendlyByteBuf buffer) {
        final long revision = buffer.m_130258_();
        final int drawTokens = buffer.m_130242_();
        // A negative draw token count is rejected outright rather than clamped.
        if (drawTokens < 0) {
            throw new IllegalArgumentException("Invalid draw token count: " + drawTokens);
        }
        final boolean truncated = buffer.readBoolean();
        // The claimed length goes through count with MAX_TALENTS before it sizes the ArrayList.
        final int talentCount = count(buffer.m_130242_(), MAX_TALENTS, "talent");
        final List<PlayerTalentState.TalentView> talents = new ArrayList<>(talentCount);
        for (int index = 0; index < talentCount; index++) {
            talents.add(TalentViewCodec.decode(buffer));
        }
        final boolean synthesesTruncated = buffer.readBoolean();
        final int synthesisCount = count(
                buffer.m_130242_(), 512, "synthesis");
        final List<PlayerTalentState.SynthesisView> syntheses =
                new ArrayList<>(synthesisCount);
        for (int index = 0; index < synthesisCount; index++) {
            syntheses.add(SynthesisViewCodec.decode(buffer));
        }
        final boolean countersTruncated = buffer.readBoolean();
        final int counterCount = count(
                buffer.m_130242_(), 4096, "counter");
        final List<PlayerTalentState.CounterProgressView> counters =
                new ArrayList<>(counterCount);
        for (int index = 0; index < counterCount; index++) {
            counters.add(decodeCounter(buffer));
        }
        final int hudCount = count(
                buffer.m_130242_(), MAX_HUD_RESOURCES, "HUD resource");
        final List<PlayerTalentState.HudResourceView> hudResources =
                new ArrayList<>(hudCount);
        for (int index = 0; index < hudCount; index++) {
            // Java evaluates constructor arguments left to right, so these reads happen in the
            // same order encode wrote the fields.
            hudResources.add(new PlayerTalentState.HudResourceView(
                    buffer.m_130281_(),
                    TalentViewCodec.decodeText(buffer),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.readBoolean()));
        }
        // Left-to-right evaluation reads alpha, scale and then hideNameplate, as encode wrote
        // them.
        final PlayerTalentState.RenderView render = new PlayerTalentState.RenderView(
                buffer.readDouble(), buffer.readDouble(), buffer.readBoolean());
        final TalentBookLayoutDefinition layout = decodeLayout(buffer);
        final boolean openScreen = buffer.readBoolean();
        return new PlayerTalentStatePacket(new PlayerTalentState(
                revision,
                drawTokens,
                truncated,
                talents,
                synthesesTruncated,
                syntheses,
                countersTruncated,
                counters,
                hudResources,
                render), layout, openScreen);
    }

    /**
     * On a dedicated server the client handler is never invoked. The packet is marked handled on
     * either side.
     */
    static void handle(
            final PlayerTalentStatePacket packet,
            final Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.acceptPlayerTalentState(packet));
        contextSupplier.get().setPacketHandled(true);
    }

    /**
     * Delegates so that this packet applies the same count rule as TalentViewCodec.
     */
    private static int count(final int value, final int maximum, final String type) {
        return TalentViewCodec.count(value, maximum, type);
    }
    /**
     * Delegates so that this packet applies the same size rule as TalentViewCodec.
     */
    private static void requireSize(final int value, final int maximum, final String type) {
        TalentViewCodec.requireSize(value, maximum, type);
    }

    private static void encodeCounter(
            final FriendlyByteBuf buffer, final PlayerTalentState.CounterProgressView counter) {
        // Current and maximum must both lie in 0..1_000_000_000_000 inclusive. decodeCounter
        // enforces the same range on the receiving side.
        if (counter.current() < 0L || counter.current() > 1_000_000_000_000L
                || counter.maximum() < 0L || counter.maximum() > 1_000_000_000_000L) {
            throw new IllegalArgumentException("Counter progress value exceeds bounds");
        }
        buffer.m_130085_(counter.id());
        TalentViewCodec.encodeText(buffer, counter.name());
        // The event string limit of 32 must match the read in decodeCounter.
        buffer.m_130072_(counter.event(), 32);
        buffer.m_130103_(counter.current());
        buffer.m_130103_(counter.maximum());
        buffer.writeBoolean(counter.defined());
        buffer.writeBoolean(counter.active());
    }

    private static PlayerTalentState.CounterProgressView decodeCounter(
            final FriendlyByteBuf buffer) {
        final ResourceLocation id = buffer.m_130281_();
        final PlayerTalentState.StyledTextView name =
                TalentViewCodec.decodeText(buffer);
        final String event = buffer.m_130136_(32);
        final long current = buffer.m_130258_();
        final long maximum = buffer.m_130258_();
        // Same inclusive range as encodeCounter. For example, -1 or 1_000_000_000_001 for either
        // value throws.
        if (current < 0L || current > 1_000_000_000_000L
                || maximum < 0L || maximum > 1_000_000_000_000L) {
            throw new IllegalArgumentException("Invalid counter progress value");
        }
        // The two boolean reads run left to right, giving defined first and active second, as
        // encodeCounter wrote them.
        return new PlayerTalentState.CounterProgressView(id, name, event,
                current, maximum, buffer.readBoolean(), buffer.readBoolean());
    }

    /**
     * Writes layout fields in the order decodeLayout reads them. The value ranges that
     * decodeLayout enforces are not checked here.
     */
    static void encodeLayout(final FriendlyByteBuf buffer, final TalentBookLayoutDefinition layout) {
        buffer.m_130085_(layout.id());
        buffer.m_130130_(layout.schema());
        buffer.writeBoolean(layout.enabled());
        buffer.m_130130_(layout.priority());
        // Optional values are written as a presence flag followed by the value only when present.
        // decode reads the flag first to decide whether to read it.
        buffer.writeBoolean(layout.background().isPresent());
        layout.background().ifPresent(buffer::m_130085_);
        buffer.m_130130_(layout.panelPercent());
        buffer.m_130130_(layout.columns());
        buffer.m_130130_(layout.rows());
        buffer.m_130130_(layout.slotWidth());
        buffer.m_130130_(layout.slotHeight());
        buffer.m_130130_(layout.iconSize());
        buffer.writeBoolean(layout.showGeneratedEffects());
        requireSize(layout.slots().size(), MAX_LAYOUT_SLOTS, "layout slot");
        buffer.m_130130_(layout.slots().size());
        for (final TalentBookLayoutDefinition.SlotDefinition slot : layout.slots()) {
            encodeLayoutSlot(buffer, slot);
        }
        requireSize(layout.pages().size(), MAX_LAYOUT_PAGES, "layout page");
        // Root slots plus all page slots. For example, 10 root slots and three pages of 100 slots
        // give 310, under the cap of 4096.
        final int totalPageSlots =
                layout.slots().size() + layout.pages().stream()
                        .mapToInt(page -> page.slots().size()).sum();
        requireSize(totalPageSlots, MAX_LAYOUT_TOTAL_PAGE_SLOTS, "layout configured page slot");
        buffer.m_130130_(layout.pages().size());
        for (final TalentBookLayoutDefinition.PageDefinition page : layout.pages()) {
            // Page and slot ids use a limit of 64, matching the reads in decodeLayout and
            // decodeLayoutSlot.
            buffer.m_130072_(page.id(), 64);
            buffer.writeBoolean(page.background().isPresent());
            page.background().ifPresent(buffer::m_130085_);
            requireSize(page.slots().size(), MAX_LAYOUT_SLOTS, "layout page slot");
            buffer.m_130130_(page.slots().size());
            for (final TalentBookLayoutDefinition.SlotDefinition slot : page.slots()) {
                encodeLayoutSlot(buffer, slot);
            }
        }
        // Book UI is written before draw UI. decodeLayout reads them in that order with draw set
        // to false and then true.
        encodeUi(buffer, layout.bookUi());
        encodeUi(buffer, layout.drawUi());
    }

    /**
     * Writes a presence flag, then the document as JSON text from UiDocumentCodec, capped at
     * 262144 on both sides.
     */
    static void encodeUi(
            final FriendlyByteBuf buffer, final Optional<UiDocument> ui) {
        buffer.writeBoolean(ui.isPresent());
        ui.ifPresent(value -> buffer.m_130072_(
                UiDocumentCodec.toJson(value).toString(),
                262144));
    }

    /**
     * The draw flag is chosen by the caller and passed through to UiDocumentCodec.read.
     */
    static Optional<UiDocument> decodeUi(
            final FriendlyByteBuf buffer, final boolean draw) {
        return buffer.readBoolean()
                ? Optional.of(UiDocumentCodec.read(
                buffer.m_130136_(262144), draw))
                : Optional.empty();
    }

    /**
     * Slot fields in the order decodeLayoutSlot reads them. The talent is optional and uses the
     * presence-flag pattern.
     */
    private static void encodeLayoutSlot(
            final FriendlyByteBuf buffer,
            final TalentBookLayoutDefinition.SlotDefinition slot) {
        buffer.m_130072_(slot.id(), 64);
        buffer.m_130130_(slot.x());
        buffer.m_130130_(slot.y());
        buffer.m_130130_(slot.width());
        buffer.m_130130_(slot.height());
        buffer.m_130130_(slot.iconSize());
        buffer.writeBoolean(slot.talent().isPresent());
        slot.talent().ifPresent(buffer::m_130085_);
    }

    static TalentBookLayoutDefinition decodeLayout(final FriendlyByteBuf buffer) {
        final ResourceLocation id = buffer.m_130281_();
        // Only schema values 1 and 2 are accepted.
        final int schema = bounded(buffer.m_130242_(), 1,
                2, "schema");
        final boolean enabled = buffer.readBoolean();
        final int priority = bounded(buffer.m_130242_(), -100_000, 100_000, "priority");
        final Optional<ResourceLocation> background = buffer.readBoolean()
                ? Optional.of(buffer.m_130281_()) : Optional.empty();
        final int panelPercent = bounded(buffer.m_130242_(), 25, 70, "panelPercent");
        final int columns = bounded(buffer.m_130242_(), 1, 8, "columns");
        final int rows = bounded(buffer.m_130242_(), 1, 10, "rows");
        final int slotWidth = bounded(buffer.m_130242_(), 24, 128, "slotWidth");
        final int slotHeight = bounded(buffer.m_130242_(), 22, 96, "slotHeight");
        final int iconSize = bounded(buffer.m_130242_(), 8, 64, "iconSize");
        // The icon must be at least 4 smaller than the slot height. For example, slotHeight 22
        // allows iconSize up to 18, and 19 throws.
        if (iconSize > slotHeight - 4) {
            throw new IllegalArgumentException("Layout icon exceeds slot height");
        }
        final boolean showGeneratedEffects = buffer.readBoolean();
        final int slotCount = count(buffer.m_130242_(), MAX_LAYOUT_SLOTS, "layout slot");
        final List<TalentBookLayoutDefinition.SlotDefinition> slots = new ArrayList<>(slotCount);
        for (int index = 0; index < slotCount; index++) {
            final TalentBookLayoutDefinition.SlotDefinition slot =
                    decodeLayoutSlot(buffer, "root slot " + index);
            // Only page slots may bind a talent, and a root slot carrying one rejects the whole
            // layout.
            if (slot.talent().isPresent()) {
                throw new IllegalArgumentException("Root slots cannot bind talents");
            }
            slots.add(slot);
        }
        final int pageCount = count(
                buffer.m_130242_(), MAX_LAYOUT_PAGES, "layout page");
        final List<TalentBookLayoutDefinition.PageDefinition> pages =
                new ArrayList<>(pageCount);
        // The running total starts from the root slot count, matching the sum computed in
        // encodeLayout.
        int totalPageSlots = slotCount;
        // fixedTalents spans all pages, so a talent may be bound only once across the whole
        // layout. pageIds keeps page ids unique.
        final Set<ResourceLocation> fixedTalents = new HashSet<>();
        final Set<String> pageIds = new HashSet<>();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            final String pageId = buffer.m_130136_(64);
            // Ids must be 1 to 64 characters of lowercase letters, digits, underscore, dot or
            // hyphen. HashSet.add returns false for a repeat, which rejects duplicates.
            if (!pageId.matches("[a-z0-9_.-]{1,64}") || !pageIds.add(pageId)) {
                throw new IllegalArgumentException("Invalid or duplicate layout page id: " + pageId);
            }
            final Optional<ResourceLocation> pageBackground = buffer.readBoolean()
                    ? Optional.of(buffer.m_130281_()) : Optional.empty();
            final int pageSlotCount =
                    count(buffer.m_130242_(), MAX_LAYOUT_SLOTS, "layout page slot");
            // Each page must contain at least one slot.
            if (pageSlotCount == 0) {
                throw new IllegalArgumentException("Layout page has no slots: " + pageId);
            }
            totalPageSlots += pageSlotCount;
            // The total is checked per page, before that page's slots are read, so an oversized
            // layout fails as soon as the running sum passes 4096.
            if (totalPageSlots > MAX_LAYOUT_TOTAL_PAGE_SLOTS) {
                throw new IllegalArgumentException(
                        "Layout configured page slot count exceeds bounds");
            }
            final List<TalentBookLayoutDefinition.SlotDefinition> pageSlots =
                    new ArrayList<>(pageSlotCount);
            for (int slotIndex = 0; slotIndex < pageSlotCount; slotIndex++) {
                final TalentBookLayoutDefinition.SlotDefinition slot = decodeLayoutSlot(
                        buffer, "page " + pageId + " slot " + slotIndex);
                // Slots without a talent are unrestricted. A talent already bound by an earlier
                // page slot throws.
                if (slot.talent().isPresent() && !fixedTalents.add(slot.talent().orElseThrow())) {
                    throw new IllegalArgumentException("Duplicate fixed talent in layout pages");
                }
                pageSlots.add(slot);
            }
            pages.add(new TalentBookLayoutDefinition.PageDefinition(
                    pageId, pageBackground, pageSlots));
        }
        // The two decodeUi calls run left to right: book UI with false, then draw UI with true,
        // matching the encode order.
        return new TalentBookLayoutDefinition(id, schema, enabled, priority,
                background, panelPercent, columns, rows, slotWidth, slotHeight,
                iconSize, showGeneratedEffects, slots, pages,
                decodeUi(buffer, false), decodeUi(buffer, true));
    }

    /**
     * Reads every field before validating, so the buffer position stays correct. label only feeds
     * the error message.
     */
    private static TalentBookLayoutDefinition.SlotDefinition decodeLayoutSlot(
            final FriendlyByteBuf buffer, final String label) {
        final String slotId = buffer.m_130136_(64);
        final int x = bounded(buffer.m_130242_(), 0, 2048, "slot x");
        final int y = bounded(buffer.m_130242_(), 0, 2048, "slot y");
        final int width = bounded(buffer.m_130242_(), 24, 256, "slot width");
        final int height = bounded(buffer.m_130242_(), 22, 128, "slot height");
        final int slotIcon = bounded(buffer.m_130242_(), 8, 64, "slot icon size");
        final Optional<ResourceLocation> talent = buffer.readBoolean()
                ? Optional.of(buffer.m_130281_()) : Optional.empty();
        // Besides the id pattern and the icon rule, a slot must fit inside 2048 on each axis. For
        // example, x 2000 with width 64 reaches 2064 and is rejected.
        if (!slotId.matches("[a-z0-9_.-]{1,64}") || slotIcon > height - 4
                || x + width > 2048
                || y + height > 2048) {
            throw new IllegalArgumentException("Invalid layout " + label);
        }
        return new TalentBookLayoutDefinition.SlotDefinition(
                slotId, x, y, width, height, slotIcon, talent);
    }

    /**
     * Inclusive range check that returns the value unchanged, so callers can read and validate in
     * one expression.
     */
    private static int bounded(
            final int value, final int minimum, final int maximum, final String field) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("Invalid layout " + field + ": " + value);
        }
        return value;
    }
}
