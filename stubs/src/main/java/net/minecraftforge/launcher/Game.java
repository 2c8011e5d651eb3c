// Stand-in's launcher: one game in this process - the mod loaded as Forge loads it, the game folder's world on the integrated server, one local player "Dev" with its client - and what that player does.
package net.minecraftforge.launcher;

import com.belmeza.talenteditor.TalentEditorMod;
import com.belmeza.talenteditor.client.ClientVisualState;
import com.belmeza.talenteditor.client.PresentationChatPlayback;
import com.belmeza.talenteditor.domain.ConfiguredItemDefinition;
import com.belmeza.talenteditor.item.ConfiguredItem;
import com.belmeza.talenteditor.item.ModCreativeTabs;
import com.belmeza.talenteditor.network.PlayerTalentState;
import com.mojang.authlib.GameProfile;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICurioStacksHandler;

public final class Game {
    /** Blocks walked per tick at walking speed (4.317 blocks a second). */
    private static final double WALK_PER_TICK = 0.21585D;
    private static boolean modLoaded;

    private final MinecraftServer server;
    private final Minecraft client;
    private ServerPlayer player;
    /** What the player saw that the client records nowhere else (items received, a target's health ...), not yet reported. */
    private final List<String> noticed = new ArrayList<>();
    private int receivedReported;
    private int soundsReported;
    private int clientEventsReported;
    /** What seen last reported of the player's effects, nameplate, model and HUD overlays (only changes are reported). */
    private final Map<String, String> statesReported = new HashMap<>(Map.of("effects", "none", "nameplate", "shown",
            "model", "scale 1.00, alpha 1.00, offset 0.00 0.00 0.00", "hud", "nothing"));
    /** Renders the player as other players' clients do (the stand-in's renderer decides the nameplate). */
    private final LivingEntityRenderer othersRenderer = new LivingEntityRenderer() {
    };

    private Game(Path gameDir, boolean operator) {
        client = new Minecraft(gameDir.toFile());
        server = new MinecraftServer(gameDir);
        client.setSingleplayerServer(server);
        server.m_7038_();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, server.m_129783_(), profile);
        player.permissionLevel = operator ? 2 : 0;
        // The client joins: its level and player, the operator level the server tells it, its creative tabs built.
        ClientPacketListener connection = new ClientPacketListener(new FeatureFlagSet());
        client.f_91073_ = new ClientLevel(client, Level.f_46428_, server.m_206579_());
        client.f_91074_ = new LocalPlayer(client, client.f_91073_, connection, profile);
        client.f_91074_.m_108648_(player.permissionLevel);
        client.f_91073_.m_7967_(client.f_91074_);
        CreativeModeTabs.m_269226_(connection.m_247016_(), client.f_91074_.m_20310_(2), client.f_91073_.m_9598_());
        server.m_6846_().m_11261_(player);
        runTasks();
    }

    /**
     * Loads the mod (once per JVM, with the Curios API beside it, as Forge loads the mods folder), then starts the
     * world of gameDir/world on the integrated server and logs in the player "Dev" (an operator or not) with its client.
     */
    public static Game start(Path gameDir, boolean operator) {
        if (!modLoaded) {
            ModList.get().add("curios");
            ModLoader.load(TalentEditorMod.class);
            // The stand-in applies no mixins: this does what the mod's chat mixin (talent_editor.mixins.json) does.
            ChatComponent.modifyAddedTime(PresentationChatPlayback::timestamp);
            modLoaded = true;
        }
        return new Game(gameDir, operator);
    }

    public MinecraftServer server() {
        return server;
    }

    /** The player's server side; a new one after each respawn. */
    public ServerPlayer player() {
        return player;
    }

    public Minecraft client() {
        return client;
    }

    /** The player runs a chat command (the leading '/' may be left out). */
    public String command(String line) {
        CommandSourceStack source = CommandSourceStack.forPlayer(player, player.permissionLevel);
        server.m_129892_().m_230957_(source, line.startsWith("/") ? line.substring(1) : line);
        runTasks();
        return seen();
    }

    /** n game ticks: the server's (with its level, players and their tick events), then the client's. */
    public String tick(int n) {
        for (int index = 0; index < n; index++) {
            server.tickServer();
            client.m_91398_();
        }
        return seen();
    }

    /**
     * Presses and releases a key - a GLFW key name ("F8", "J", "ESCAPE", "ENTER" ...) or a key mapping's name
     * ("key.talent_editor.open") - then the game ticks once, as the client handles key presses in its tick.
     */
    public String key(String name) {
        int code = keyCode(name);
        long window = 0L;
        client.f_91068_.m_90893_(window, code, 0, 1, 0);
        client.f_91068_.m_90893_(window, code, 0, 0, 0);
        return tick(1);
    }

    /** Left-clicks the middle of the open screen's widget of that number (as seen lists them). */
    public String click(int widget) {
        press(widget(widget));
        return seen();
    }

    /** Left-clicks the open screen at the point (screen coordinates; the screen is as large as seen says). */
    public String click(int x, int y) {
        clickAt(x, y);
        return seen();
    }

    /** Turns the mouse wheel over the open screen at the point: a positive amount scrolls up, a negative one down. */
    public String scroll(int x, int y, double amount) {
        openScreen().m_6050_(x, y, amount);
        runTasks();
        return seen();
    }

    /** Clicks the widget, selects all its text (Ctrl+A) and types the text over it, character by character. */
    public String type(int widget, String text) {
        press(widget(widget));
        long window = 0L;
        client.f_91068_.m_90893_(window, 341, 0, 1, 0);
        client.f_91068_.m_90893_(window, 65, 0, 1, 0);
        client.f_91068_.m_90893_(window, 65, 0, 0, 0);
        client.f_91068_.m_90893_(window, 341, 0, 0, 0);
        text.codePoints().forEach(codePoint -> client.f_91068_.m_90889_(window, codePoint, 0));
        runTasks();
        return seen();
    }

    /** The player takes that much generic damage. */
    public String hurt(float amount) {
        player.m_6469_(player.m_269291_().m_269264_(), amount);
        noticeHealth();
        runTasks();
        return seen();
    }

    /**
     * The player hits a mob of the type (the one already there, or a new one spawned two blocks away) with a melee
     * hit of the amount, or of its attack damage when amount is null; at 0 health the mob dies and the player takes
     * its loot.
     */
    public String attack(String entityType, Float amount) {
        LivingEntity target = mob(entityType);
        target.m_6469_(player.m_269291_().m_269075_(player),
                amount != null ? amount : (float) player.m_21133_(Attributes.f_22281_));
        if (target.m_6084_()) {
            noticed.add(String.format(Locale.ROOT, "target: %s health %.1f/%.1f", entityType, target.m_21223_(), target.m_21233_()));
        } else {
            noticed.add("target: " + entityType + " died");
            // The mob's loot table, with the mob as this entity and the player as its killer.
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
            roll(new ResourceLocation(type.m_135827_(), "entities/" + type.m_135815_()),
                    Map.of(LootContextParams.f_81455_, target, LootContextParams.f_81458_, player))
                    .forEach(stack -> receive(stack, "loot: "));
        }
        runTasks();
        return seen();
    }

    /** The player right-clicks a mob of the type (the one there or a new one): Forge's EntityInteract, main hand then offhand. */
    public String interact(String entityType) {
        Entity target = mob(entityType);
        for (InteractionHand hand : InteractionHand.values()) {
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        }
        runTasks();
        return seen();
    }

    /** The player uses (right-clicks) the item in the main hand, holding it until an item used over time is used up. */
    public String use() {
        InteractionResultHolder<ItemStack> result = player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        player.m_21008_(InteractionHand.MAIN_HAND, result.m_19095_());
        while (player.m_6117_()) {
            server.tickServer();
            client.m_91398_();
        }
        runTasks();
        return seen();
    }

    /** The player picks up that many experience points. */
    public String xp(int amount) {
        player.m_6756_(amount);
        noticed.add(String.format(Locale.ROOT, "experience: level %d, %d points", player.f_36078_, player.f_36079_));
        runTasks();
        return seen();
    }

    /** The player walks east that many blocks at walking speed, the game ticking as it goes. */
    public String walk(double blocks) {
        for (double left = blocks; left > 0.0D; left -= WALK_PER_TICK) {
            player.m_6034_(player.m_20185_() + Math.min(left, WALK_PER_TICK), player.m_20186_(), player.m_20189_());
            server.tickServer();
            client.m_91398_();
        }
        runTasks();
        return seen();
    }

    /**
     * The player gets count of the item - a vanilla or mod item id, or a configured item's id (made by the mod) -
     * into its inventory (what does not fit is dropped) and holds it.
     */
    public String give(String item, int count) {
        ResourceLocation id = new ResourceLocation(item);
        ConfiguredItemDefinition definition = TalentEditorMod.SNAPSHOTS.active().configuredItems().get(id);
        Item registered = ForgeRegistries.ITEMS.getValue(id);
        if (definition == null && registered == null) {
            throw new IllegalArgumentException("Unknown item " + item);
        }
        for (int left = count; left > 0; ) {
            ItemStack stack = definition != null ? ConfiguredItem.create(definition, left) : new ItemStack(registered, Math.min(left, registered.m_41459_()));
            left -= stack.m_41613_();
            receive(stack, "gave: ");
        }
        runTasks();
        return seen();
    }

    /**
     * The player puts the main-hand stack on: an armour slot or the offhand (head, chest, legs, feet, offhand; what
     * was there goes to the hand), or one item of it in a Curios slot (ring, belt, charm, necklace: the first free
     * one, else the first), if the slot takes it.
     */
    public String equip(String slot) {
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            noticed.add("nothing in the main hand to equip");
        } else if (List.of("head", "chest", "legs", "feet", "offhand").contains(slot)) {
            EquipmentSlot equipment = EquipmentSlot.m_20747_(slot);
            player.m_8061_(EquipmentSlot.MAINHAND, player.m_6844_(equipment));
            player.m_8061_(equipment, held);
            noticed.add("equipped: " + name(held) + " in " + slot);
        } else {
            ICurioStacksHandler handler = CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getCurios().get(slot);
            if (handler == null) {
                throw new IllegalArgumentException("No slot " + slot);
            }
            int index = 0;
            while (index < handler.getStacks().getSlots() - 1 && !handler.getStacks().getStackInSlot(index).m_41619_()) {
                index++;
            }
            ItemStack one = held.m_41777_();
            one.m_41764_(1);
            ItemStack previous = handler.getStacks().getStackInSlot(index);
            if (CuriosApi.getCuriosInventory(player).resolve().orElseThrow().setStackInSlot(slot, index, one)) {
                held.m_41774_(1);
                if (!previous.m_41619_()) {
                    player.m_150109_().m_36054_(previous);
                }
                noticed.add("equipped: " + name(one) + " in " + slot);
            } else {
                noticed.add("cannot equip " + name(held) + " in " + slot);
            }
        }
        runTasks();
        return seen();
    }

    /**
     * Rolls the loot table for the player (as when it opens a chest of that table, with its luck): the stand-in has
     * no vanilla loot tables, so the loot is what Forge's global loot modifiers add; the player takes it.
     */
    public String loot(String lootTable) {
        List<ItemStack> loot = roll(new ResourceLocation(lootTable), Map.of(LootContextParams.f_81455_, player));
        if (loot.isEmpty()) {
            noticed.add("loot: nothing");
        }
        loot.forEach(stack -> receive(stack, "loot: "));
        runTasks();
        return seen();
    }

    /** The loot of the table with the parameters and the player's luck: what Forge's global loot modifiers add. */
    private List<ItemStack> roll(ResourceLocation lootTable, Map<LootContextParam<?>, Object> params) {
        LootContext context = new LootContext(player.m_284548_(), params, (float) player.m_21133_(Attributes.f_22286_),
                player.m_217043_(), lootTable);
        return LootModifierManager.modifyLoot(new ObjectArrayList<>(), context);
    }

    /** The items of the mod's creative tab (talent_editor:items) as the client built it: name, lore lines and glint. */
    public String creative() {
        List<String> lines = new ArrayList<>();
        for (ItemStack stack : ModCreativeTabs.ITEMS.get().getDisplayItems()) {
            lines.add("creative: " + name(stack) + (stack.m_41720_().m_5812_(stack) ? ", glint" : ""));
            lore(stack).forEach(line -> lines.add("  " + line));
        }
        return String.join("\n", lines);
    }

    /** The held item's tooltip with advanced tooltips on (F3+H): its name, the item's lines, its lore and its id. */
    public String tooltip() {
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            return "nothing in the main hand";
        }
        List<Component> tooltip = new ArrayList<>(List.of(held.m_41786_()));
        held.m_41720_().m_7373_(held, client.f_91073_, tooltip, () -> true);
        List<String> lines = new ArrayList<>(tooltip.stream().map(line -> "tooltip: " + line.getString()).toList());
        lore(held).forEach(line -> lines.add("tooltip: " + line));
        lines.add("tooltip: " + ForgeRegistries.ITEMS.getKey(held.m_41720_()));
        return String.join("\n", lines);
    }

    /** The stack's lore lines (display.Lore, text as JSON). */
    private static List<String> lore(ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        List<String> lines = new ArrayList<>();
        if (display != null) {
            ListTag lore = display.m_128437_("Lore", 8);
            for (int index = 0; index < lore.size(); index++) {
                lines.add(Component.Serializer.fromJson(lore.m_128778_(index)).getString());
            }
        }
        return lines;
    }

    /** The player respawns: after death, as from the death screen; alive, as when coming back from the End. */
    public String respawn() {
        player = server.m_6846_().m_11236_(player, !player.m_21224_());
        client.m_91152_(null);
        noticeHealth();
        runTasks();
        return seen();
    }

    /** The player leaves the world: its screen closes, the client logs out, the player logs out (saved), the server stops. */
    public String quit() {
        client.m_91152_(null);
        String last = seen();
        client.m_91320_(null);
        server.m_6846_().m_11286_(player);
        server.m_7041_();
        return last;
    }

    /**
     * What the player saw since the last report - chat, action bar, titles, sounds and particles started, its
     * effects, nameplate and model when they changed, items received, the HUD overlays' text when it changed - then
     * the open screen, its numbered widgets and the text it draws.
     */
    public String seen() {
        List<String> lines = new ArrayList<>();
        LocalPlayer local = client.f_91074_;
        if (local != null) {
            for (; receivedReported < local.received.size(); receivedReported++) {
                lines.add(local.received.get(receivedReported).toString());
            }
        }
        List<SoundInstance> played = client.m_91106_().played();
        for (; soundsReported < played.size(); soundsReported++) {
            lines.add("sound: " + played.get(soundsReported).m_7904_());
        }
        if (client.f_91073_ != null) {
            for (; clientEventsReported < client.f_91073_.events.size(); clientEventsReported++) {
                lines.add(client.f_91073_.events.get(clientEventsReported).toString());
            }
        }
        if (local != null) {
            List<String> effects = player.m_21220_().stream().map(effect -> Component.m_237115_(effect.m_19544_().m_19481_())
                    .getString() + (effect.m_19564_() > 0 ? " " + (effect.m_19564_() + 1) : "")).toList();
            reportChange(lines, "effects", effects.isEmpty() ? "none" : String.join(", ", effects));
            reportChange(lines, "nameplate", othersRenderer.showsNameplate(local) ? "shown" : "hidden");
            // The scale, alpha and presentation offset the mod's render hook applies to the player.
            PlayerTalentState.RenderView view = ClientVisualState.get(local.m_20148_());
            ClientVisualState.PresentationPose pose = Objects.requireNonNullElse(ClientVisualState.presentation(local.m_20148_()),
                    new ClientVisualState.PresentationPose(1.0D, 1.0D, 0.0D, 0.0D, 0.0D));
            reportChange(lines, "model", String.format(Locale.ROOT, "scale %.2f, alpha %.2f, offset %.2f %.2f %.2f",
                    view.scale(), view.alpha(), pose.x(), pose.y(), pose.z()));
        }
        lines.addAll(noticed);
        noticed.clear();
        if (client.f_91073_ != null) {
            GuiGraphics hud = new GuiGraphics();
            ((ForgeGui) client.f_91065_).renderOverlays(hud, 0.0F);
            reportChange(lines, "hud", hud.drawnStrings().isEmpty() ? "nothing" : String.join(" · ", hud.drawnStrings()));
        }
        Screen screen = client.f_91080_;
        if (screen != null) {
            lines.add("screen: " + typeName(screen.getClass()) + " \"" + screen.m_96636_().getString() + "\" "
                    + screen.f_96543_ + "x" + screen.f_96544_);
            List<AbstractWidget> widgets = widgets();
            for (int index = 0; index < widgets.size(); index++) {
                AbstractWidget widget = widgets.get(index);
                lines.add("  [" + index + "] " + typeName(widget.getClass()) + " \"" + widget.m_6035_().getString() + "\""
                        + (widget instanceof EditBox box ? " = \"" + box.m_94155_() + "\"" : "")
                        + (widget.f_93623_ ? "" : " (inactive)"));
            }
            for (String text : draw(screen)) {
                lines.add("  | " + text);
            }
        }
        return String.join("\n", lines);
    }

    private void reportChange(List<String> lines, String kind, String state) {
        if (!state.equals(statesReported.put(kind, state))) {
            lines.add(kind + ": " + state);
        }
    }

    private void runTasks() {
        server.runAllTasks();
        client.runAllTasks();
    }

    private Screen openScreen() {
        if (client.f_91080_ == null) {
            throw new IllegalStateException("No screen is open");
        }
        return client.f_91080_;
    }

    private void press(AbstractWidget widget) {
        clickAt(widget.m_252754_() + widget.m_5711_() / 2, widget.m_252907_() + widget.m_93694_() / 2);
    }

    /** The left button pressed on the open screen and released on the screen open then (if any). */
    private void clickAt(int x, int y) {
        openScreen().m_6375_(x, y, 0);
        if (client.f_91080_ != null) {
            client.f_91080_.m_6348_(x, y, 0);
        }
        runTasks();
    }

    private AbstractWidget widget(int number) {
        List<AbstractWidget> widgets = widgets();
        if (number < 0 || number >= widgets.size()) {
            throw new IllegalArgumentException("No widget " + number + " on the screen");
        }
        return widgets.get(number);
    }

    /** The open screen's visible widgets as seen numbers them, those inside containers (list rows) included, laid out by a frame. */
    public List<AbstractWidget> widgets() {
        Screen screen = openScreen();
        draw(screen);
        List<AbstractWidget> widgets = new ArrayList<>();
        collect(screen.m_6702_(), widgets);
        return widgets;
    }

    private static void collect(List<? extends GuiEventListener> children, List<AbstractWidget> widgets) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) {
                if (widget.f_93624_) {
                    widgets.add(widget);
                }
            } else if (child instanceof ContainerEventHandler container) {
                collect(container.m_6702_(), widgets);
            }
        }
    }

    /** The strings the screen draws in one frame, the mouse off the screen. */
    private static List<String> draw(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, -1, -1, 0.0F);
        return graphics.drawnStrings();
    }

    private static String typeName(Class<?> type) {
        while (type.getSimpleName().isEmpty()) {
            type = type.getSuperclass();
        }
        return type.getSimpleName();
    }

    /** A living mob of the type near the player: the first one in the level, else a new one two blocks east. */
    private LivingEntity mob(String entityType) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(entityType));
        if (type == null || type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Unknown mob " + entityType);
        }
        ServerLevel level = player.m_284548_();
        for (Entity entity : level.entities()) {
            if (entity.m_6095_() == type && entity.m_6084_() && entity instanceof LivingEntity living) {
                return living;
            }
        }
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof LivingEntity living)) {
            throw new IllegalArgumentException("Not a mob: " + entityType);
        }
        living.m_6034_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
        level.m_7967_(living);
        return living;
    }

    /** The stack goes into the inventory (the rest is dropped) and the player holds it when it is on the hotbar. */
    private void receive(ItemStack stack, String prefix) {
        ItemStack probe = stack.m_41777_();
        noticed.add(prefix + probe.m_41613_() + " " + name(probe));
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
        for (int slot = 0; slot < 9; slot++) {
            if (ItemStack.m_150942_(player.m_150109_().m_8020_(slot), probe)) {
                player.m_150109_().f_35977_ = slot;
                break;
            }
        }
    }

    private void noticeHealth() {
        noticed.add(String.format(Locale.ROOT, "health: %.1f/%.1f%s", player.m_21223_(), player.m_21233_(),
                player.m_21224_() ? " (dead)" : ""));
    }

    private static String name(ItemStack stack) {
        return stack.m_41786_().getString() + " (" + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + ")";
    }

    private int keyCode(String name) {
        for (KeyMapping mapping : client.f_91066_.f_92059_) {
            if (mapping.m_90860_().equals(name)) {
                return mapping.getKey().value();
            }
        }
        String key = name.toUpperCase(Locale.ROOT);
        if (key.length() == 1 && (Character.isLetter(key.charAt(0)) || Character.isDigit(key.charAt(0)))) {
            return key.charAt(0);
        }
        if (key.matches("F([1-9]|1[0-9]|2[0-5])")) {
            return 289 + Integer.parseInt(key.substring(1));
        }
        return switch (key) {
            case "SPACE" -> 32;
            case "ESCAPE", "ESC" -> 256;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            case "DELETE" -> 261;
            case "RIGHT" -> 262;
            case "LEFT" -> 263;
            case "DOWN" -> 264;
            case "UP" -> 265;
            case "HOME" -> 268;
            case "END" -> 269;
            case "LEFT_SHIFT", "SHIFT" -> 340;
            case "LEFT_CONTROL", "CONTROL", "CTRL" -> 341;
            default -> throw new IllegalArgumentException("Unknown key " + name);
        };
    }
}
