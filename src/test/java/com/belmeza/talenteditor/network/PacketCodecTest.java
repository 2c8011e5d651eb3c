/*
 * Runs the network packet codecs the way the channel does: each packet is encoded into a
 * FriendlyByteBuf and decoded from the same buffer. The first test builds a bootstrap and a
 * player-state packet from a pack that uses most definition kinds, sends them through roundTrip,
 * and compares them with equals. Every round trip must also consume every byte written. The second
 * test checks that the limits on requirement counts, content hashes, revisions, category counts
 * and icon sizes hold both when a packet is built or sent and when it is read. Each rejected case
 * is expected to throw IllegalArgumentException.
 */
package com.belmeza.talenteditor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.TestPacks;
import com.belmeza.talenteditor.client.ClientEditorState;
import com.belmeza.talenteditor.domain.TalentBookLayoutDefinition;
import com.belmeza.talenteditor.resource.ClientResourceRequirement;
import com.belmeza.talenteditor.resource.ClientResourceStatus;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.launcher.Game;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The packet codecs as SimpleChannel runs them (encode, then decode from the same FriendlyByteBuf): the larger packets
 * come back field for field, and the limits each side enforces agree.
 */
class PacketCodecTest {
    /**
     * 64 lowercase hex characters, the hash length the resource packets accept. The requirements
     * packet also takes the upper-case form.
     */
    private static final String HASH = "0123456789abcdef".repeat(4);
    private static final ResourceLocation SWIFT = new ResourceLocation("mymap", "swift");
    /** Longer than both the editor catalog's 512 and the player view's 1024 characters, and not ASCII. */
    private static final String LONG_NAME = "\u015a".repeat(1500);

    @Test
    void bootstrapAndPlayerStateBuiltFromARichPackComeBackWhole(@TempDir Path dir) {
        // Rarity, pool, counter, two talents, layout and configured item, filled with optional
        // fields so the codecs carry more than defaults. The long name tests truncation and
        // swift's three active effects span several kinds.
        TestPacks.write(dir, "mymap",
                "mymap/talent_editor/rarities/rare.json", "{\"schema\": 2, \"name\": \"Rare\", \"color\": \"#FF00AA\", \"order\": 3,"
                        + " \"offerable\": false, \"baseWeight\": 2.5}",
                "mymap/talent_editor/pools/deep.json", "{\"schema\": 2, \"name\": \"Deep\", \"choices\": 2, \"refreshes\": 3,"
                        + " \"maxOwned\": 7, \"rarityWeights\": {\"mymap:rare\": 4}}",
                "mymap/talent_editor/counters/kills.json", "{\"schema\": 2, \"name\": \"Kills\", \"event\": \"kill\", \"maximum\": 100,"
                        + " \"categories\": [\"mymap:war\"]}",
                "mymap/talent_editor/talents/swift.json", "{\"schema\": 2, \"text\": {\"name\": \"" + LONG_NAME + "\","
                        + " \"description\": [\"Runs\", \"fast\"]}, \"rarity\": \"mymap:rare\", \"icon\": \"mymap:textures/swift.png\","
                        + " \"categories\": [\"mymap:speed\"], \"activeEffects\": ["
                        + "{\"type\": \"attribute_modifier\", \"attribute\": \"minecraft:generic.movement_speed\", \"amount\": 0.1},"
                        + "{\"type\": \"hud_resource\", \"state\": \"mymap:mana\", \"maximum\": \"50\"},"
                        + "{\"type\": \"player_render\", \"alpha\": \"0.5\", \"scale\": \"2\"}]}",
                "mymap/talent_editor/talents/fleet.json", "{\"schema\": 2, \"text\": {\"name\": \"Fleet\"}, \"rarity\": \"mymap:rare\","
                        + " \"synthesis\": {\"enabled\": true, \"consumeTalents\": [\"mymap:swift\"], \"consumeCounters\": {\"mymap:kills\": 5}}}",
                "mymap/talent_editor/layouts/book.json", "{\"schema\": 2, \"priority\": 10, \"columns\": 3, \"rows\": 2,"
                        + " \"background\": \"mymap:textures/bg.png\", \"pages\": [{\"id\": \"first\", \"slots\": [{\"id\": \"a\","
                        + " \"x\": 10, \"y\": 20, \"width\": 60, \"height\": 40, \"iconSize\": 24, \"talent\": \"mymap:swift\"}]}]}",
                "mymap/talent_editor/items/coin.json", "{\"schema\": 2, \"name\": \"Coin\", \"customModelData\": 5, \"glint\": true}");
        Game game = Game.start(dir, true);
        game.command("/talent_editor grant Dev mymap:swift");
        game.command("/talent_editor counters set Dev mymap:kills 3");
        game.command("/talent_editor open");

        // What the editor received (already through the channel once) goes through again unchanged: any field written
        // in one order and read in another shows up here, as do bytes written and never read.
        BootstrapPacket bootstrap = new BootstrapPacket(ClientEditorState.bootstrap(), true);
        // Counts in order: 1 rarity, 2 talents (swift and fleet), 1 pool, 1 counter, 1 layout and
        // 1 configured item.
        assertEquals(List.of(1, 2, 1, 1, 1, 1), List.of(bootstrap.bootstrap().rarities().size(), bootstrap.bootstrap().talents().size(),
                bootstrap.bootstrap().pools().size(), bootstrap.bootstrap().counters().size(), bootstrap.bootstrap().layouts().size(),
                bootstrap.bootstrap().configuredItems().size()));
        // Swift is at index 1, so fleet comes first in the catalog.
        EditorBootstrap.TalentSummary swift = bootstrap.bootstrap().talents().get(1);
        assertEquals(SWIFT, swift.id());
        // The 1500-character name reaches the editor catalog cut to 512 characters.
        assertEquals(512, swift.name().length());
        assertEquals(bootstrap, roundTrip(bootstrap, BootstrapPacket::encode, BootstrapPacket::decode));

        // The player's state as the server builds it, with the active layout.
        TalentBookLayoutDefinition layout = TalentEditorMod.SNAPSHOTS.active().bookLayout();
        PlayerTalentStatePacket state = new PlayerTalentStatePacket(EditorNetwork.buildPlayerState(game.player()), layout, true);
        PlayerTalentState.TalentView view = state.state().talents().get(0);
        // The player view keeps 1024 characters of the same name.
        assertEquals(1024, view.name().literal().length());
        // Two description lines, and one attribute effect from the movement speed modifier; the
        // other two effects are not counted there.
        assertEquals(List.of(2, 1), List.of(view.description().size(), view.attributeEffects().size()));
        // One synthesis from fleet, one counter from kills and one HUD resource from mana.
        assertEquals(List.of(1, 1, 1), List.of(state.state().syntheses().size(), state.state().counters().size(),
                state.state().hudResources().size()));
        assertEquals(Optional.of(SWIFT), layout.pages().get(0).slots().get(0).talent());
        assertEquals(state, roundTrip(state, PlayerTalentStatePacket::encode, PlayerTalentStatePacket::decode));
        game.quit();
    }

    @Test
    void eachSideEnforcesTheSameLimits() {
        // Requirements: at most 4096 entries, both when built and when read; a 64-hex content hash in either case.
        ResourceLocation texture = new ResourceLocation("mymap", "textures/a.png");
        List<ClientResourceRequirement> full = new ArrayList<>();
        // Exactly 4096 entries, the upper bound, is accepted both when built and after the round
        // trip.
        for (int index = 0; index < 4096; index++) {
            full.add(new ClientResourceRequirement(ClientResourceRequirement.Kind.TEXTURE, new ResourceLocation("mymap", "t" + index)));
        }
        ClientResourceRequirementsPacket requirements = new ClientResourceRequirementsPacket(7, HASH.toUpperCase(), true, full);
        assertEquals(requirements, roundTrip(requirements, ClientResourceRequirementsPacket::encode, ClientResourceRequirementsPacket::decode));
        ClientResourceStatus found = new ClientResourceStatus(full.get(0), true, HASH);
        // A resource reported missing carries an empty hash and still passes.
        ClientResourceStatus missing = new ClientResourceStatus(full.get(1), false, "");
        ClientResourceStatusPacket report = new ClientResourceStatusPacket(7, HASH, List.of(found, missing));
        assertEquals(report, roundTrip(report, ClientResourceStatusPacket::encode, ClientResourceStatusPacket::decode));

        // Written field by field in the same order the constructor takes them: revision 7, the
        // 64-character hash, the flag, and then a count of 4097 with no entries after it. decode
        // must refuse on the count alone.
        FriendlyByteBuf forged = new FriendlyByteBuf(Unpooled.buffer());
        forged.m_130103_(7);
        forged.m_130072_(HASH, 64);
        forged.writeBoolean(false);
        forged.m_130130_(4097);
        // 4097 entries: the full list plus one sound.
        List<ClientResourceRequirement> tooMany = new ArrayList<>(full);
        tooMany.add(new ClientResourceRequirement(ClientResourceRequirement.Kind.SOUND, texture));
        List<ClientResourceRequirement> one = List.of(full.get(0));

        // A talent with more categories than a receiver reads, refused by the sender; a layout whose icon does not fit
        // its slot (48 in 40 high), refused by the receiver.
        List<ResourceLocation> categories = new ArrayList<>();
        // 257 categories, one more than a receiver reads.
        for (int index = 0; index < 257; index++) {
            categories.add(new ResourceLocation("mymap", "c" + index));
        }
        EditorBootstrap crowded = new EditorBootstrap(1, HASH, List.of(), List.of(new EditorBootstrap.TalentSummary(
                SWIFT, "Swift", texture, true, true, categories)), List.of(), List.of());
        FriendlyByteBuf badLayout = new FriendlyByteBuf(Unpooled.buffer());
        // Encoding this layout succeeds here; only the decode in the refused map must reject it.
        BootstrapPacket.encode(new BootstrapPacket(new EditorBootstrap(1, HASH, List.of(), List.of(), List.of(), List.of(),
                List.of(new EditorBootstrap.LayoutSummary(SWIFT, true, true, 0, Optional.empty(), 60, 2, 3, 120, 40, 48, 0, 0,
                        true, "mymap", 0)), List.of(), false, List.of(), List.of(), List.of(), List.of()), false), badLayout);

        // Each case must throw IllegalArgumentException, and its label names it in a failure.
        // Map.of gives no order, so no case may depend on another. forged and badLayout are each
        // read by one case only.
        Map<String, Executable> refused = Map.of(
                "63 hex", () -> new ClientResourceRequirementsPacket(7, HASH.substring(1), false, one),
                "not hex", () -> new ClientResourceRequirementsPacket(7, HASH.substring(1) + "g", false, one),
                "no hash", () -> new ClientResourceRequirementsPacket(7, null, false, one),
                "negative revision", () -> new ClientResourceRequirementsPacket(-1, HASH, false, one),
                "4097 built", () -> new ClientResourceRequirementsPacket(7, HASH, false, tooMany),
                "4097 read", () -> ClientResourceRequirementsPacket.decode(forged),
                "report hash", () -> new ClientResourceStatusPacket(7, HASH + "0", List.of(found)),
                "257 categories sent", () -> BootstrapPacket.encode(new BootstrapPacket(crowded, false),
                        new FriendlyByteBuf(Unpooled.buffer())),
                "icon taller than its slot read", () -> BootstrapPacket.decode(badLayout));
        refused.forEach((label, action) -> assertThrows(IllegalArgumentException.class, action, label));
    }

    /**
     * Encodes into a fresh unpooled buffer and decodes from that same buffer. If any bytes are
     * left, a field was written but never read, or the two sides disagree on a length. Callers
     * compare the returned packet with the original through equals, which catches fields read back
     * in the wrong order.
     */
    private static <T> T roundTrip(T packet, BiConsumer<T, FriendlyByteBuf> encode, Function<FriendlyByteBuf, T> decode) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(packet, buffer);
        T decoded = decode.apply(buffer);
        assertEquals(0, buffer.readableBytes(), "bytes written but never read");
        return decoded;
    }
}
