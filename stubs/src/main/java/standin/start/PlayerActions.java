// Stand-in for the player's PointBlank client and vanilla /give, /summon, /setblock, /loot: console lines acting as they would.
package standin.start;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.feature.FireModeFeature;
import com.vicmatskiv.pointblank.item.FireMode;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;
import com.vicmatskiv.pointblank.network.MainHeldSimplifiedStateSyncRequest;
import com.vicmatskiv.pointblank.network.Network;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;

/**
 * {@code give <item> [count]}, {@code summon <entity> <x> <y> <z>}, {@code setblock <x> <y> <z> <block>}, {@code select <slot>}, {@code look <yaw> <pitch>},
 * {@code look at <x> <y> <z>}, {@code aim on|off}, {@code reload} and {@code fire [pulls]}: what the player's client
 * would send for these, delivered to PointBlank's server side the way its network handlers deliver it. Also
 * {@code loot}, {@code creative}, {@code ability}, {@code curio}, {@code tp} and {@code packets} (see each method).
 */
final class PlayerActions {
    private final ServerStart start;
    private final UUID stateId = UUID.randomUUID();
    private int correlationId;
    private long lastShotNanos;
    private long pendingMillis;

    PlayerActions(ServerStart start) {
        this.start = start;
    }

    /** Runs {@code line} when it is one of the actions and returns what it reports; null when it is not an action. */
    List<String> run(String line) {
        String[] w = line.split("\\s+");
        try {
            return switch (w[0]) {
                case "give" -> give(new ResourceLocation(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                case "summon" -> summon(new ResourceLocation(w[1]), num(w[2]), num(w[3]), num(w[4]));
                case "setblock" -> setblock(BlockPos.m_274446_(new Vec3(num(w[1]), num(w[2]), num(w[3]))), w[4]);
                case "select" -> select(Integer.parseInt(w[1]));
                case "look" -> w[1].equals("at") ? lookAt(new Vec3(num(w[2]), num(w[3]), num(w[4])))
                        : look((float) num(w[1]), (float) num(w[2]));
                case "aim" -> aim(w[1].equals("on"));
                case "reload" -> reload();
                case "fire" -> fire(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "loot" -> loot(line.substring(4).strip());
                case "creative" -> creative(Integer.parseInt(w[1]), w[2], Integer.parseInt(w[3]));
                case "ability" -> ability(w[1]);
                case "curio" -> curio(w[1]);
                case "tp" -> tp(num(w[1]), num(w[2]), num(w[3]));
                case "packets" -> packets();
                default -> null;
            };
        } catch (InvocationTargetException e) {
            return List.of(line + " failed: " + e.getCause());
        } catch (IOException | ReflectiveOperationException | JsonParseException | IllegalStateException e) {
            return List.of(line + " failed: " + e);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return List.of("Usage: give <item> [count] | summon <entity> <x> <y> <z> | setblock <x> <y> <z> <block>"
                    + " | select <0-8> | look <yaw> <pitch> | look at <x> <y> <z> | aim on|off | reload | fire [pulls]"
                    + " | loot <file.json|{json}> | creative <menu slot> copy|catalog <n>"
                    + " | ability <0-3|keybind|hold_reload> | curio <slot type> | tp <x> <y> <z> | packets");
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private ServerPlayer player() {
        return start.player;
    }

    private List<String> give(ResourceLocation id, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return List.of("Unknown item " + id);
        }
        ItemStack stack = new ItemStack(item);
        stack.m_41764_(count);
        // Vanilla /give drops what does not fit as an item entity at the player; here a stack the
        // inventory cannot take is only reported and nothing is given.
        if (!player().m_150109_().m_36054_(stack)) {
            return List.of("The inventory is full");
        }
        start.tick(1); // the server's next tick: the stack's first inventory tick
        return List.of("Gave " + count + " " + id);
    }

    private List<String> summon(ResourceLocation id, double x, double y, double z) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        Entity entity = type == null ? null : type.m_20615_(start.level);
        if (entity == null) {
            return List.of("Unknown entity " + id);
        }
        // Unlike vanilla /summon, a mob gets no finalizeSpawn here, so none of its spawn-time
        // setup, such as equipment, runs.
        entity.m_7678_(x, y, z, 0.0F, 0.0F);
        start.level.m_7967_(entity);
        return List.of("Summoned " + id + " #" + entity.m_19879_() + " at " + x + " " + y + " " + z);
    }

    /** {@code <block>} is an id, a hanging pointed dripstone is {@code minecraft:pointed_dripstone[vertical_direction=down]}. */
    private List<String> setblock(BlockPos pos, String spec) {
        int bracket = spec.indexOf('[');
        ResourceLocation id = new ResourceLocation(bracket < 0 ? spec : spec.substring(0, bracket));
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        if (block == null) {
            return List.of("Unknown block " + id);
        }
        BlockState state = block.m_49966_();
        // Only this one property suffix is read: any other bracketed suffix is dropped and the
        // block keeps its default state, where vanilla /setblock parses every property given.
        if (spec.endsWith("[vertical_direction=down]")) {
            state = state.m_61124_(PointedDripstoneBlock.f_154009_, Direction.DOWN);
        }
        start.level.m_46597_(pos, state);
        return List.of("Placed " + id + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
    }

    private List<String> select(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("slot");
        }
        // The hotbar slot is set on the server directly, where a real client sends
        // ServerboundSetCarriedItemPacket for the server to handle.
        player().m_150109_().f_35977_ = slot;
        start.tick(2);
        return List.of("Holding " + player().m_21205_() + " in slot " + slot);
    }

    private List<String> look(float yaw, float pitch) {
        ServerPlayer p = player();
        p.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), yaw, Math.max(-90.0F, Math.min(90.0F, pitch)));
        return List.of(String.format(java.util.Locale.ROOT, "Looking at yaw %.1f pitch %.1f", yaw + 0.0F, pitch + 0.0F));
    }

    private List<String> lookAt(Vec3 target) {
        Vec3 d = target.m_82546_(player().m_146892_());
        double horizontal = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        return look((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)),
                (float) Math.toDegrees(-Math.atan2(d.f_82480_, horizontal)));
    }

    private ItemStack heldGun() {
        ItemStack held = player().m_21205_();
        return held.m_41720_() instanceof GunItem ? held : null;
    }

    private List<String> aim(boolean aiming) {
        ItemStack gun = heldGun();
        if (gun == null) {
            return List.of("Not holding a gun");
        }
        ((GunItem) gun.m_41720_()).handleAimingChangeRequest(player(), gun, stateId, player().m_150109_().f_35977_, aiming);
        return List.of("Aiming " + (GunItem.isAiming(gun) ? "on" : "off"));
    }

    /** Reports the reload state to the server, lets the reload time pass, then reports the gun idle again. */
    private List<String> reload() {
        ItemStack gun = heldGun();
        if (gun == null) {
            return List.of("Not holding a gun");
        }
        GunItem item = (GunItem) gun.m_41720_();
        FireModeInstance mode = GunItem.getFireModeInstance(gun);
        int before = GunItem.getAmmo(gun, mode);
        Network.networkChannel.sendToServer(new MainHeldSimplifiedStateSyncRequest(GunClientState.FireState.RELOAD));
        long millis = 0;
        for (GunItem.ReloadPhase phase : GunItem.ReloadPhase.values()) {
            millis += item.getReloadingCooldownTime(phase, player(), null, gun);
        }
        start.tick((int) (millis / 50));
        Network.networkChannel.sendToServer(new MainHeldSimplifiedStateSyncRequest(GunClientState.FireState.IDLE));
        ItemStack after = player().m_21205_();
        return List.of("Reloaded " + item.getName() + ": ammo " + before + " -> " + GunItem.getAmmo(after, mode));
    }

    /**
     * Pulls the trigger {@code pulls} times (a burst fire mode fires its burst per pull), spacing the shots by the
     * gun's rate of fire in real time and game ticks, as a client holding the trigger would.
     */
    private List<String> fire(int pulls) {
        ItemStack gun = heldGun();
        if (gun == null) {
            return List.of("Not holding a gun");
        }
        GunItem item = (GunItem) gun.m_41720_();
        FireModeInstance mode = GunItem.getFireModeInstance(gun);
        int slot = player().m_150109_().f_35977_;
        int before = GunItem.getAmmo(gun, mode);
        int shots = pulls * (mode != null && mode.getType() == FireMode.BURST ? item.getBurstShots(gun, mode) : 1);
        boolean projectile = mode != null && mode.getActualAmmo().stream().anyMatch(a -> a != null && a.createsProjectiles());
        for (int i = 0; i < shots; i++) {
            waitForCadence(gun, i > 0);
            ServerPlayer p = player();
            boolean aiming = GunItem.isAiming(gun);
            long seed = p.m_217043_().m_188505_();
            if (projectile) {
                Vec3 eye = p.m_146892_();
                Vec3 look = p.m_20154_();
                item.handleClientProjectileFireRequest(p, mode, stateId, slot, ++correlationId, aiming, eye.f_82479_,
                        eye.f_82480_, eye.f_82481_, look.f_82479_, look.f_82480_, look.f_82481_, -1, seed);
            } else {
                item.handleClientHitScanFireRequest(p, mode, stateId, slot, ++correlationId, aiming, seed);
            }
            start.server.runAllTasks();
        }
        ItemStack after = player().m_150109_().m_8020_(slot);
        return List.of("Fired " + item.getName() + " (" + mode + ") " + shots + " time(s): ammo " + before + " -> "
                + GunItem.getAmmo(after, mode));
    }

    /** Waits out the gun's fire cooldown since the previous shot; within one command also lets the game ticks pass. */
    private void waitForCadence(ItemStack gun, boolean held) {
        int rpm = FireModeFeature.getRpm(gun);
        long cooldownNanos = rpm <= 0 ? 0L : 60_000_000_000L / rpm;
        long waitNanos = lastShotNanos + cooldownNanos - System.nanoTime();
        if (lastShotNanos != 0 && waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1_000_000L, (int) (waitNanos % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (held) {
            pendingMillis += cooldownNanos / 1_000_000L;
            start.tick((int) (pendingMillis / 50));
            pendingMillis %= 50;
        }
        lastShotNanos = System.nanoTime();
    }
    /** Stand-in of vanilla /loot: runs a loot function (its JSON inline or in a file) on the held stack, as a table entry would. */
    private List<String> loot(String json) throws IOException {
        JsonObject declared = JsonParser.parseString(json.startsWith("{") ? json : Files.readString(Path.of(json)))
                .getAsJsonObject();
        ResourceLocation id = new ResourceLocation(GsonHelper.m_13906_(declared, "function"));
        LootItemFunctionType type = ForgeRegistry.<LootItemFunctionType>forKey(Registries.f_257015_).getValue(id);
        if (type == null) {
            return List.of("Unknown loot function " + id);
        }
        Gson gson = new Gson();
        // Nested values are read with a plain Gson, without the game's loot type adapters for
        // number providers and conditions, so such fields need not parse as they do in a data
        // pack.
        LootItemConditionalFunction function = type.m_79331_().m_7561_(declared, new JsonDeserializationContext() {
            @Override
            public <T> T deserialize(JsonElement element, java.lang.reflect.Type of) {
                return gson.fromJson(element, of);
            }
        });
        ServerPlayer p = player();
        // The context carries only a random source and the player's luck, not the parameters such
        // as origin or this_entity that a real loot context supplies.
        ItemStack rolled = function.apply(p.m_21205_(), new LootContext(p.m_217043_(), p.m_36336_()));
        p.m_21008_(InteractionHand.MAIN_HAND, rolled);
        return List.of("Loot " + id + " made " + rolled + " " + rolled.m_41783_());
    }

    /**
     * A creative client putting a stack into inventory-menu slot {@code slot}: a copy of menu slot {@code n}
     * ({@code copy}), or entry {@code n} of the mod's gun catalog, the creative tab's contents ({@code catalog}).
     */
    private List<String> creative(int slot, String source, int n) throws ReflectiveOperationException {
        ServerPlayer p = player();
        ItemStack stack;
        if (source.equals("copy")) {
            stack = p.f_36095_.m_38853_(n).m_7993_();
        } else if (source.equals("catalog")) {
            List<?> chunks = (List<?>) modClass("service.GunCatalog").getMethod("chunks").invoke(null);
            List<?> stacks = chunks.stream().flatMap(c -> ((List<?>) c).stream()).toList();
            if (n < 0 || n >= stacks.size()) {
                return List.of("The gun catalog has " + stacks.size() + " entries");
            }
            stack = (ItemStack) stacks.get(n);
        } else {
            throw new IllegalArgumentException(source);
        }
        p.f_8906_.handleSetCreativeModeSlot(new ServerboundSetCreativeModeSlotPacket(slot, stack));
        ItemStack placed = p.f_36095_.m_38853_(slot).m_7993_();
        return List.of("Slot " + slot + " holds " + placed + " " + placed.m_41783_());
    }

    /** The client's ability key: slot 0-3, or an input (keybind, hold_reload), sent through the mod's channel. */
    private List<String> ability(String key) throws ReflectiveOperationException {
        Class<?> network = modClass("network.PBEventsNetwork");
        int before = player().f_8906_.sentPackets().size();
        if (key.matches("\\d+")) {
            network.getMethod("sendAbilityUse", int.class).invoke(null, Integer.parseInt(key));
        } else {
            Class<?> input = modClass("register.PBEventAbilities$AbilityInput");
            Object value = input.getMethod("valueOf", String.class).invoke(null, key.toUpperCase(Locale.ROOT));
            network.getMethod("sendAbilityInput", input).invoke(null, value);
        }
        start.server.runAllTasks();
        List<Object> replies = player().f_8906_.sentPackets();
        List<String> told = new ArrayList<>(List.of("Sent ability key " + key));
        told.addAll(describe(replies.subList(Math.min(before, replies.size()), replies.size())));
        return told;
    }

    /** Stand-in of equipping the held stack in the first free Curios slot of {@code type}. */
    private List<String> curio(String type) {
        if (!ModList.get().isLoaded("curios")) {
            return List.of("Curios is not loaded");
        }
        ServerPlayer p = player();
        if (p.m_21205_().m_41619_()) {
            return List.of("Not holding anything");
        }
        ICurioStacksHandler handler = CuriosApi.getCuriosInventory(p).resolve().orElseThrow().getCurios().get(type);
        if (handler == null) {
            return List.of("No curio slot type " + type);
        }
        IDynamicStackHandler stacks = handler.getStacks();
        for (int i = 0; i < stacks.getSlots(); i++) {
            if (stacks.getStackInSlot(i).m_41619_()) {
                // The stack is put in without the Curios checks on whether the item may sit in
                // that slot type.
                stacks.setStackInSlot(i, p.m_21205_());
                p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                return List.of("Equipped " + stacks.getStackInSlot(i) + " in curio slot " + type + " " + i);
            }
        }
        return List.of("No free " + type + " curio slot");
    }

    /** Stand-in of vanilla /tp: moves the player to the position. */
    private List<String> tp(double x, double y, double z) {
        player().m_6034_(x, y, z);
        return List.of("Teleported Dev to " + x + " " + y + " " + z);
    }

    /** The mod packets the server sent this player's client since the last {@code packets}, decoded. */
    private List<String> packets() {
        List<Object> sent = player().f_8906_.sentPackets();
        List<String> told = describe(sent);
        sent.clear();
        return told.isEmpty() ? List.of("No packets sent") : told;
    }

    private static List<String> describe(List<Object> packets) {
        List<String> told = new ArrayList<>();
        for (Object packet : packets) {
            StringJoiner fields = new StringJoiner(", ", packet.getClass().getSimpleName() + "[", "]");
            for (RecordComponent c : packet.getClass().isRecord() ? packet.getClass().getRecordComponents()
                    : new RecordComponent[0]) {
                try {
                    Object v = c.getAccessor().invoke(packet);
                    fields.add(c.getName() + "=" + (v instanceof double[] d ? Arrays.toString(d) : v));
                } catch (ReflectiveOperationException e) {
                    fields.add(c.getName() + "=?");
                }
            }
            String text = fields.toString();
            told.add(text.length() > 300 ? text.substring(0, 300) + "..." : text);
        }
        return told;
    }

    private static Class<?> modClass(String name) throws ClassNotFoundException {
        return Class.forName("org.bridatro.pointblankevents." + name, true, PlayerActions.class.getClassLoader());
    }
}
