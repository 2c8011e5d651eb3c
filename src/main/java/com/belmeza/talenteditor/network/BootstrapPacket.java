/*
 * Moves a full editor snapshot between sides: an EditorBootstrap plus a flag saying whether to
 * open the screen. encode writes each section in a fixed order: rarities, talents, pools,
 * counters, layouts, definition references with a truncation flag, three tag id lists, attributes,
 * configured items, numeric states, then the flag. decode reads them back in exactly that order,
 * and handle passes the result to ClientPacketHandlers.acceptBootstrap on the client only. Each
 * variable-length section is preceded by its element count, and decode checks every count against
 * a per-section maximum before allocating its list, so an out-of-range count fails with
 * IllegalArgumentException. Several scalar fields are also range-checked on decode.
 */
package com.belmeza.talenteditor.network;

import com.belmeza.talenteditor.catalog.AttributeDescriptor;
import com.belmeza.talenteditor.client.ClientPacketHandlers;
import com.belmeza.talenteditor.domain.DefinitionKind;
import com.belmeza.talenteditor.domain.DefinitionReference;
import com.belmeza.talenteditor.domain.DefinitionTarget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Bounded full-state packet. Individual collections, strings and references are capped before decoding memory is retained. */
public record BootstrapPacket(EditorBootstrap bootstrap, boolean openScreen) {
    /**
     * Upper bounds on element counts. decode rejects any count above the matching limit before it
     * allocates the list, so a single bad count cannot reserve a large array.
     */
    private static final int MAX_RARITIES = 2048;
    private static final int MAX_TALENTS = 10_000;
    private static final int MAX_CATEGORIES_PER_TALENT = 256;
    private static final int MAX_POOLS = 2048;
    private static final int MAX_COUNTERS = 4096;
    private static final int MAX_LAYOUTS = 512;
    private static final int MAX_CONFIGURED_ITEMS = 10_000;
    private static final int MAX_NUMERIC_STATES = 10_000;
    private static final int MAX_CATEGORIES_PER_COUNTER = 256;
    private static final int MAX_RARITY_WEIGHTS = 256;
    private static final int MAX_ATTRIBUTES = 10_000;
    private static final int MAX_TAGS = 20_000;
    /**
     * Package-visible, unlike the other limits, so other classes in this package can read the same
     * cap on definition references.
     */
    static final int MAX_REFERENCES = 50_000;
    /**
     * Length cap passed with names, sources and descriptions. Each write uses the same cap as the
     * matching read in decode.
     */
    private static final int MAX_TEXT = 512;
    /**
     * Cap for a reference's usage string, shared by encode and decode.
     */
    private static final int MAX_USAGE = 64;
    /**
     * Cap for a reference's path string, shared by encode and decode.
     */
    private static final int MAX_PATH = 512;

    /**
     * Writes the snapshot in the exact order decode reads it. Any change to a field's position or
     * type here must be mirrored in decode, or every later field is misread. Some lists are
     * checked against their decode limits before writing: talent and counter categories, talent
     * relation lists, layouts, references, tag lists, configured items and numeric states. An
     * oversized one throws IllegalArgumentException, which aborts the whole encode.
     */
    static void encode(final BootstrapPacket packet, final FriendlyByteBuf buffer) {
        final EditorBootstrap bootstrap = packet.bootstrap();
        buffer.m_130103_(bootstrap.revision());
        // The length limit of 64 must match the one decode passes when it reads the hash.
        buffer.m_130072_(bootstrap.contentHash(), 64);
        buffer.m_130130_(bootstrap.rarities().size());
        for (final EditorBootstrap.RaritySummary rarity : bootstrap.rarities()) {
            buffer.m_130085_(rarity.id());
            buffer.m_130072_(rarity.name(), MAX_TEXT);
            buffer.writeInt(rarity.color());
            buffer.m_130130_(rarity.order());
            buffer.writeBoolean(rarity.enabled());
            buffer.writeBoolean(rarity.offerable());
            buffer.writeDouble(rarity.baseWeight());
            buffer.m_130072_(rarity.source(), MAX_TEXT);
            buffer.m_130130_(rarity.inboundReferences());
        }
        buffer.m_130130_(bootstrap.talents().size());
        for (final EditorBootstrap.TalentSummary talent : bootstrap.talents()) {
            buffer.m_130085_(talent.id());
            buffer.m_130072_(talent.name(), MAX_TEXT);
            buffer.m_130085_(talent.rarity());
            buffer.writeBoolean(talent.enabled());
            buffer.writeBoolean(talent.available());
            // The check runs before the count is written and uses the same 256 limit that decode
            // applies to this list.
            if (talent.categories().size() > MAX_CATEGORIES_PER_TALENT) {
                throw new IllegalArgumentException(
                    "Talent category count exceeds " + MAX_CATEGORIES_PER_TALENT);
            }
            buffer.m_130130_(talent.categories().size());
            talent.categories().forEach(buffer::m_130085_);
            buffer.m_130072_(talent.source(), MAX_TEXT);
            buffer.m_130130_(talent.inboundReferences());
            // A presence flag precedes the optional icon, and decode reads that flag to decide
            // whether an id follows.
            buffer.writeBoolean(talent.icon().isPresent());
            talent.icon().ifPresent(buffer::m_130085_);
            // Acquisition relations reuse the 256 category cap, and decode applies the same cap to
            // this list.
            if (talent.acquireTalents().size() > MAX_CATEGORIES_PER_TALENT) {
                throw new IllegalArgumentException(
                    "Talent acquisition relation count exceeds "
                        + MAX_CATEGORIES_PER_TALENT);
            }
            buffer.m_130130_(talent.acquireTalents().size());
            talent.acquireTalents().forEach(buffer::m_130085_);
            buffer.writeBoolean(talent.acquireRelationsEditable());
            // Mode text is capped at 16 characters, matching decode.
            buffer.m_130072_(talent.acquireMode(), 16);
            // decode accepts this value only within 0..256 inclusive, so a larger count fails on
            // the receiving side.
            buffer.m_130130_(talent.acquireOtherConditions());
            buffer.writeBoolean(talent.synthesisEnabled());
            if (talent.synthesisTalents().size() > MAX_CATEGORIES_PER_TALENT) {
                throw new IllegalArgumentException(
                    "Talent synthesis relation count exceeds "
                        + MAX_CATEGORIES_PER_TALENT);
            }
            buffer.m_130130_(talent.synthesisTalents().size());
            talent.synthesisTalents().forEach(buffer::m_130085_);
            // As with acquireOtherConditions, decode requires 0..256 here.
            buffer.m_130130_(talent.synthesisOtherCosts());
        }
        buffer.m_130130_(bootstrap.pools().size());
        for (final EditorBootstrap.PoolSummary pool : bootstrap.pools()) {
            buffer.m_130085_(pool.id());
            buffer.m_130072_(pool.name(), MAX_TEXT);
            buffer.writeBoolean(pool.enabled());
            buffer.m_130130_(pool.choices());
            buffer.m_130130_(pool.refreshes());
            buffer.m_130130_(pool.maxOwned());
            buffer.writeBoolean(pool.excludeOwned());
            // Weights are written as id/double pairs in the map's iteration order. decode refills
            // a LinkedHashMap, which keeps that order.
            buffer.m_130130_(pool.rarityWeights().size());
            pool.rarityWeights().forEach((rarity, weight) -> {
                buffer.m_130085_(rarity);
                buffer.writeDouble(weight);
            });
            buffer.m_130072_(pool.source(), MAX_TEXT);
            buffer.m_130130_(pool.inboundReferences());
        }
        buffer.m_130130_(bootstrap.counters().size());
        for (final EditorBootstrap.CounterSummary counter : bootstrap.counters()) {
            buffer.m_130085_(counter.id());
            buffer.m_130072_(counter.name(), MAX_TEXT);
            // Event text is capped at 32 characters, and so is visibility below; decode uses the
            // same caps.
            buffer.m_130072_(counter.event(), 32);
            buffer.writeBoolean(counter.enabled());
            buffer.writeBoolean(counter.available());
            if (counter.categories().size() > MAX_CATEGORIES_PER_COUNTER) {
                throw new IllegalArgumentException(
                    "Counter category count exceeds " + MAX_CATEGORIES_PER_COUNTER);
            }
            buffer.m_130130_(counter.categories().size());
            counter.categories().forEach(buffer::m_130085_);
            buffer.m_130072_(counter.visibility(), 32);
            buffer.m_130072_(counter.source(), MAX_TEXT);
            buffer.m_130130_(counter.inboundReferences());
        }
        if (bootstrap.layouts().size() > MAX_LAYOUTS) {
            throw new IllegalArgumentException("Layout count exceeds " + MAX_LAYOUTS);
        }
        buffer.m_130130_(bootstrap.layouts().size());
        // decode range-checks most of these layout fields and also requires iconSize <= slotHeight
        // - 4. For example, slotHeight 22 allows an icon of at most 18.
        for (final var layout : bootstrap.layouts()) {
            buffer.m_130085_(layout.id());
            buffer.writeBoolean(layout.enabled());
            buffer.writeBoolean(layout.active());
            // decode accepts priority only within -100,000..100,000.
            buffer.m_130130_(layout.priority());
            // Presence flag for the optional background, mirrored by decode's ternary read.
            buffer.writeBoolean(layout.background().isPresent());
            layout.background().ifPresent(buffer::m_130085_);
            buffer.m_130130_(layout.panelPercent());
            buffer.m_130130_(layout.columns());
            buffer.m_130130_(layout.rows());
            buffer.m_130130_(layout.slotWidth());
            buffer.m_130130_(layout.slotHeight());
            buffer.m_130130_(layout.iconSize());
            buffer.m_130130_(layout.freeSlotCount());
            buffer.m_130130_(layout.pageCount());
            buffer.writeBoolean(layout.showGeneratedEffects());
            buffer.m_130072_(layout.source(), MAX_TEXT);
            buffer.m_130130_(layout.inboundReferences());
        }
        if (bootstrap.references().size() > MAX_REFERENCES) {
            throw new IllegalArgumentException("Definition reference count exceeds " + MAX_REFERENCES);
        }
        buffer.m_130130_(bootstrap.references().size());
        for (final DefinitionReference reference : bootstrap.references()) {
            // Target kind and id come first, then source kind and id. decode builds the
            // DefinitionTarget from the first pair.
            buffer.m_130068_(reference.target().kind());
            buffer.m_130085_(reference.target().id());
            buffer.m_130068_(reference.sourceKind());
            buffer.m_130085_(reference.sourceId());
            buffer.m_130072_(reference.usage(), MAX_USAGE);
            buffer.m_130072_(reference.path(), MAX_PATH);
        }
        buffer.writeBoolean(bootstrap.referencesTruncated());
        // Each tag list is capped at MAX_TAGS separately, so the three lists together may carry up
        // to 60,000 ids.
        writeIds(buffer, bootstrap.entityTypeTags(), "entity type tag");
        writeIds(buffer, bootstrap.itemTags(), "item tag");
        writeIds(buffer, bootstrap.damageTypeTags(), "damage type tag");
        buffer.m_130130_(bootstrap.attributes().size());
        for (final AttributeDescriptor attribute : bootstrap.attributes()) {
            buffer.m_130085_(attribute.id());
            buffer.m_130072_(attribute.descriptionId(), MAX_TEXT);
            buffer.writeDouble(attribute.defaultValue());
            // One flag covers both bounds: min and max are written together only when minValue is
            // non-null, so decode sets both or neither.
            buffer.writeBoolean(attribute.minValue() != null);
            if (attribute.minValue() != null) {
                buffer.writeDouble(attribute.minValue());
                buffer.writeDouble(attribute.maxValue());
            }
            buffer.writeBoolean(attribute.clientSyncable());
            buffer.writeBoolean(attribute.attachedToTarget());
        }
        if (bootstrap.configuredItems().size() > MAX_CONFIGURED_ITEMS) {
            throw new IllegalArgumentException(
                "Configured item count exceeds " + MAX_CONFIGURED_ITEMS);
        }
        buffer.m_130130_(bootstrap.configuredItems().size());
        for (final EditorBootstrap.ConfiguredItemSummary item : bootstrap.configuredItems()) {
            buffer.m_130085_(item.id());
            buffer.m_130072_(item.name(), MAX_TEXT);
            buffer.writeBoolean(item.enabled());
            buffer.writeBoolean(item.available());
            // decode requires this value within 0..0x00ff_ffff (0..16,777,215).
            buffer.m_130130_(item.customModelData());
            buffer.writeBoolean(item.glint());
            buffer.m_130072_(item.source(), MAX_TEXT);
            buffer.m_130130_(item.inboundReferences());
        }
        if (bootstrap.numericStates().size() > MAX_NUMERIC_STATES) {
            throw new IllegalArgumentException(
                "Numeric state count exceeds " + MAX_NUMERIC_STATES);
        }
        buffer.m_130130_(bootstrap.numericStates().size());
        bootstrap.numericStates().forEach(buffer::m_130085_);
        // The open-screen flag is the last field; decode reads it after the numeric states.
        buffer.writeBoolean(packet.openScreen());
    }

    /**
     * Reads fields in encode's order. Many reads sit inline as constructor arguments; Java
     * evaluates arguments left to right, so they consume the buffer in the order the record
     * components are listed. Reordering those arguments or the records' components would feed
     * bytes to the wrong fields. Any failed count or range check throws IllegalArgumentException
     * and no packet is produced.
     */
    static BootstrapPacket decode(final FriendlyByteBuf buffer) {
        final long revision = buffer.m_130258_();
        // Same 64 limit as encode. The hash format itself is not checked here.
        final String hash = buffer.m_130136_(64);
        final int rarityCount = boundedCount(buffer.m_130242_(), MAX_RARITIES, "rarity");
        final List<EditorBootstrap.RaritySummary> rarities = new ArrayList<>(rarityCount);
        for (int index = 0; index < rarityCount; index++) {
            // Argument order matches the rarity write order: id, name, color, order, enabled,
            // offerable, base weight, source, inbound references.
            rarities.add(new EditorBootstrap.RaritySummary(
                buffer.m_130281_(), buffer.m_130136_(MAX_TEXT), buffer.readInt(),
                buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readDouble(), buffer.m_130136_(MAX_TEXT), buffer.m_130242_()));
        }
        final int talentCount = boundedCount(buffer.m_130242_(), MAX_TALENTS, "talent");
        final List<EditorBootstrap.TalentSummary> talents = new ArrayList<>(talentCount);
        for (int index = 0; index < talentCount; index++) {
            final var id = buffer.m_130281_();
            final var name = buffer.m_130136_(MAX_TEXT);
            final var rarity = buffer.m_130281_();
            final var enabled = buffer.readBoolean();
            final var available = buffer.readBoolean();
            final int categoryCount = boundedCount(
                buffer.m_130242_(), MAX_CATEGORIES_PER_TALENT, "talent category");
            final List<ResourceLocation> categories = new ArrayList<>(categoryCount);
            for (int categoryIndex = 0; categoryIndex < categoryCount; categoryIndex++) {
                categories.add(buffer.m_130281_());
            }
            final var source = buffer.m_130136_(MAX_TEXT);
            final var inboundReferences = buffer.m_130242_();
            // The condition reads the presence flag first; the id is read only when it is true,
            // matching encode.
            final Optional<ResourceLocation> icon = buffer.readBoolean()
                ? Optional.of(buffer.m_130281_()) : Optional.empty();
            final int acquireCount = boundedCount(
                buffer.m_130242_(), MAX_CATEGORIES_PER_TALENT,
                "talent acquisition relation");
            final List<ResourceLocation> acquireTalents = new ArrayList<>(acquireCount);
            for (int relationIndex = 0; relationIndex < acquireCount; relationIndex++) {
                acquireTalents.add(buffer.m_130281_());
            }
            final var acquireRelationsEditable = buffer.readBoolean();
            final var acquireMode = buffer.m_130136_(16);
            // boundedValue with minimum 0 also rejects a negative count.
            final int acquireOtherConditions = boundedValue(
                buffer.m_130242_(), 0, MAX_CATEGORIES_PER_TALENT,
                "other acquisition condition count");
            final var synthesisEnabled = buffer.readBoolean();
            final int synthesisCount = boundedCount(
                buffer.m_130242_(), MAX_CATEGORIES_PER_TALENT,
                "talent synthesis relation");
            final List<ResourceLocation> synthesisTalents = new ArrayList<>(synthesisCount);
            for (int relationIndex = 0; relationIndex < synthesisCount; relationIndex++) {
                synthesisTalents.add(buffer.m_130281_());
            }
            final int synthesisOtherCosts = boundedValue(
                buffer.m_130242_(), 0, MAX_CATEGORIES_PER_TALENT,
                "other synthesis cost count");
            talents.add(new EditorBootstrap.TalentSummary(
                id, name, rarity, enabled, available,
                categories, source, inboundReferences, icon, acquireTalents,
                acquireRelationsEditable, acquireMode, acquireOtherConditions,
                synthesisEnabled, synthesisTalents, synthesisOtherCosts));
        }
        final int poolCount = boundedCount(buffer.m_130242_(), MAX_POOLS, "pool");
        final List<EditorBootstrap.PoolSummary> pools = new ArrayList<>(poolCount);
        for (int index = 0; index < poolCount; index++) {
            final var id = buffer.m_130281_();
            final var name = buffer.m_130136_(MAX_TEXT);
            final var enabled = buffer.readBoolean();
            final var choices = buffer.m_130242_();
            final var refreshes = buffer.m_130242_();
            final var maxOwned = buffer.m_130242_();
            final var excludeOwned = buffer.readBoolean();
            final int weightCount = boundedCount(
                buffer.m_130242_(), MAX_RARITY_WEIGHTS, "rarity weight");
            // Not presized, because weightCount only bounds the number of puts.
            final Map<ResourceLocation, Double> weights = new LinkedHashMap<>();
            for (int weightIndex = 0; weightIndex < weightCount; weightIndex++) {
                // A repeated rarity id overwrites the earlier value, so the map can hold fewer
                // than weightCount entries.
                weights.put(buffer.m_130281_(), buffer.readDouble());
            }
            // Name and inbound references come after the weight pairs, because encode writes them
            // after the map.
            pools.add(new EditorBootstrap.PoolSummary(
                id, name, enabled, choices, refreshes, maxOwned, excludeOwned,
                weights, buffer.m_130136_(MAX_TEXT), buffer.m_130242_()));
        }
        final int counterCount = boundedCount(buffer.m_130242_(), MAX_COUNTERS, "counter");
        final List<EditorBootstrap.CounterSummary> counters = new ArrayList<>(counterCount);
        for (int index = 0; index < counterCount; index++) {
            final var id = buffer.m_130281_();
            final var name = buffer.m_130136_(MAX_TEXT);
            final var event = buffer.m_130136_(32);
            final var enabled = buffer.readBoolean();
            final var available = buffer.readBoolean();
            final int categoryCount = boundedCount(
                buffer.m_130242_(), MAX_CATEGORIES_PER_COUNTER, "counter category");
            final List<ResourceLocation> categories = new ArrayList<>(categoryCount);
            for (int categoryIndex = 0; categoryIndex < categoryCount; categoryIndex++) {
                categories.add(buffer.m_130281_());
            }
            // The first 32-capped read is visibility, then source, then inbound references,
            // matching encode.
            counters.add(new EditorBootstrap.CounterSummary(
                id, name, event, enabled, available, categories,
                buffer.m_130136_(32), buffer.m_130136_(MAX_TEXT), buffer.m_130242_()));
        }
        final int layoutCount = boundedCount(buffer.m_130242_(), MAX_LAYOUTS, "layout");
        final List<EditorBootstrap.LayoutSummary> layouts = new ArrayList<>(layoutCount);
        for (int index = 0; index < layoutCount; index++) {
            final var id = buffer.m_130281_();
            final var enabled = buffer.readBoolean();
            final var active = buffer.readBoolean();
            final int priority = boundedValue(
                buffer.m_130242_(), -100_000, 100_000, "layout priority");
            final Optional<ResourceLocation> background = buffer.readBoolean()
                ? Optional.of(buffer.m_130281_()) : Optional.empty();
            // All bounds are inclusive. For example, panel percent 25 and 70 pass, and 24 or 71
            // throws.
            final int panelPercent = boundedValue(
                buffer.m_130242_(), 25, 70, "layout panel percent");
            final int columns = boundedValue(buffer.m_130242_(), 1, 8, "layout columns");
            final int rows = boundedValue(buffer.m_130242_(), 1, 10, "layout rows");
            final int slotWidth = boundedValue(buffer.m_130242_(), 24, 128, "layout slot width");
            final int slotHeight = boundedValue(buffer.m_130242_(), 22, 96, "layout slot height");
            final int iconSize = boundedValue(buffer.m_130242_(), 8, 64, "layout icon size");
            final int freeSlots = boundedValue(
                buffer.m_130242_(), 0, 256, "layout free slot count");
            // freeSlots and pages may be 0, unlike columns and rows, whose minimum is 1.
            final int pages = boundedValue(buffer.m_130242_(), 0, 64, "layout page count");
            // Checked after the individual ranges. With slotHeight 30, iconSize 26 passes and 27
            // throws.
            if (iconSize > slotHeight - 4) {
                throw new IllegalArgumentException("Layout icon exceeds slot height");
            }
            // The trailing inline reads are showGeneratedEffects, source and inbound references,
            // in encode's order.
            layouts.add(new EditorBootstrap.LayoutSummary(
                id, enabled, active, priority, background, panelPercent, columns, rows,
                slotWidth, slotHeight, iconSize, freeSlots, pages,
                buffer.readBoolean(), buffer.m_130136_(MAX_TEXT), buffer.m_130242_()));
        }
        final int referenceCount = boundedCount(buffer.m_130242_(), MAX_REFERENCES, "definition reference");
        final List<DefinitionReference> references = new ArrayList<>(referenceCount);
        for (int index = 0; index < referenceCount; index++) {
            references.add(new DefinitionReference(
                new DefinitionTarget(buffer.m_130066_(DefinitionKind.class), buffer.m_130281_()),
                buffer.m_130066_(DefinitionKind.class), buffer.m_130281_(),
                buffer.m_130136_(MAX_USAGE), buffer.m_130136_(MAX_PATH)));
        }
        final boolean referencesTruncated = buffer.readBoolean();
        final List<ResourceLocation> entityTypeTags = readIds(buffer, "entity type tag");
        final List<ResourceLocation> itemTags = readIds(buffer, "item tag");
        final List<ResourceLocation> damageTypeTags = readIds(buffer, "damage type tag");
        final int attributeCount = boundedCount(buffer.m_130242_(), MAX_ATTRIBUTES, "attribute");
        final List<AttributeDescriptor> attributes = new ArrayList<>(attributeCount);
        for (int index = 0; index < attributeCount; index++) {
            final var id = buffer.m_130281_();
            final var description = buffer.m_130136_(MAX_TEXT);
            final double defaultValue = buffer.readDouble();
            Double min = null;
            Double max = null;
            // Both bounds are read under one flag, mirroring encode, so min and max are either
            // both set or both null.
            if (buffer.readBoolean()) {
                min = buffer.readDouble();
                max = buffer.readDouble();
            }
            // The two trailing booleans are clientSyncable and then attachedToTarget, in the order
            // encode wrote them.
            attributes.add(new AttributeDescriptor(
                id, description, defaultValue, min, max,
                buffer.readBoolean(), buffer.readBoolean()));
        }
        final int configuredCount = boundedCount(
            buffer.m_130242_(), MAX_CONFIGURED_ITEMS, "configured item");
        final List<EditorBootstrap.ConfiguredItemSummary> configuredItems =
            new ArrayList<>(configuredCount);
        for (int index = 0; index < configuredCount; index++) {
            // Inline reads follow encode's order. Custom model data must fall in 0..16,777,215 or
            // decoding fails.
            configuredItems.add(new EditorBootstrap.ConfiguredItemSummary(
                buffer.m_130281_(), buffer.m_130136_(MAX_TEXT),
                buffer.readBoolean(), buffer.readBoolean(),
                boundedValue(buffer.m_130242_(), 0, 0x00ff_ffff, "custom model data"),
                buffer.readBoolean(), buffer.m_130136_(MAX_TEXT), buffer.m_130242_()));
        }
        final int numericStateCount = boundedCount(
            buffer.m_130242_(), MAX_NUMERIC_STATES, "numeric state");
        final List<ResourceLocation> numericStates = new ArrayList<>(numericStateCount);
        for (int index = 0; index < numericStateCount; index++) {
            numericStates.add(buffer.m_130281_());
        }
        // Last field, read only after every section has been consumed.
        final boolean openScreen = buffer.readBoolean();
        return new BootstrapPacket(new EditorBootstrap(revision, hash, rarities, talents, pools, counters, layouts,
            references, referencesTruncated, entityTypeTags, itemTags, damageTypeTags, attributes,
            configuredItems, numericStates), openScreen);
    }

    /**
     * DistExecutor runs the inner lambda only on the client dist, so ClientPacketHandlers is
     * referenced only there. On any other dist nothing runs, yet the packet is still marked
     * handled.
     */
    static void handle(final BootstrapPacket packet, final Supplier<NetworkEvent.Context> contextSupplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientPacketHandlers.acceptBootstrap(packet));
        contextSupplier.get().setPacketHandled(true);
    }

    /**
     * Rejects a negative count or one above maximum and otherwise returns it unchanged. For
     * example, 10,001 talents or -1 rarities throw, while exactly 10,000 talents pass.
     */
    private static int boundedCount(final int count, final int maximum, final String type) {
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("Invalid " + type + " count: " + count);
        }
        return count;
    }

    /**
     * Both ends are inclusive. For example, layout columns 1 and 8 pass and 9 throws. The message
     * includes the offending value.
     */
    private static int boundedValue(
        final int value, final int minimum, final int maximum, final String type
    ) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("Invalid " + type + ": " + value);
        }
        return value;
    }

    /**
     * Shared by the three tag lists. The size is checked before anything is written, and the count
     * prefix matches what readIds expects.
     */
    private static void writeIds(
        final FriendlyByteBuf buffer, final List<ResourceLocation> ids, final String type
    ) {
        if (ids.size() > MAX_TAGS) {
            throw new IllegalArgumentException(type + " count exceeds " + MAX_TAGS);
        }
        buffer.m_130130_(ids.size());
        ids.forEach(buffer::m_130085_);
    }

    /**
     * Returns List.copyOf, so tag lists come out unmodifiable, unlike the ArrayLists decode builds
     * for other sections.
     */
    private static List<ResourceLocation> readIds(
        final FriendlyByteBuf buffer, final String type
    ) {
        // The count is validated before the list is presized with it.
        final int count = boundedCount(buffer.m_130242_(), MAX_TAGS, type);
        final List<ResourceLocation> ids = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ids.add(buffer.m_130281_());
        }
        return List.copyOf(ids);
    }
}
