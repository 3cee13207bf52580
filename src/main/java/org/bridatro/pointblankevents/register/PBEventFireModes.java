/*
 * Turns a weapon's declared fire modes from JSON into Spec records, stores them in the stack's
 * NBT, and maps them onto a fixed pool of pre-built fire mode instances. parse and displaced read
 * the declaration, stamp writes it under STACK_KEY, and added and displaced(stack) read it back.
 * buildPool must run before declared, specOf or isPooled return anything: it creates up to
 * SLOTS_PER_KIND instances per kind for each gun item and records each instance's slot in SLOTS. A
 * stored spec claims a pooled instance by its position among the specs of the same kind, so the
 * order of the stored list decides the pairing.
 */
package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.feature.FireModeFeature;
import com.vicmatskiv.pointblank.item.FireMode;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public enum PBEventFireModes {
    ;

    /**
     * Key of the compound in the stack's NBT that holds the whole declaration; clear removes it
     * and stamped tests for it.
     */
    public static final String STACK_KEY = "PBEModes";
    /**
     * Key under which ensureSelection stores the UUID of the selected fire mode.
     */
    private static final String SELECTED_KEY = "fmid";

    /**
     * Caps the modes of one kind in two places: parse drops entries past it, and buildPool tries
     * exactly this many instances per kind.
     */
    public static final int SLOTS_PER_KIND = 2;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Filled once by buildPool: for each gun item, each kind that produced instances maps to them
     * in slot order; kinds without any instance are absent.
     */
    private static final Map<Item, Map<FireMode, List<FireModeInstance>>> POOL = new HashMap<>();
    /**
     * Reverse lookup from a pooled instance to its kind and slot, which specOf uses to find the
     * spec that claims it.
     */
    private static final Map<FireModeInstance, Slot> SLOTS = new HashMap<>();

    /**
     * Makes buildPool run its body only on the first call, so the pool reflects the item registry
     * at that moment.
     */
    private static boolean built = false;

    /** One declared entry: {@code type} null = remove a mode. */
    public record Spec(@NotNull String name, @Nullable FireMode type, int rpm, int burstShots) {
        public boolean removes() {
            return type == null;
        }
    }

    /**
     * Kind of a pooled instance and its zero-based index among that kind's slots.
     */
    private record Slot(@NotNull FireMode kind, int index) {}

    /**
     * Returns an empty list for null, JSON null or non-array input. Removal entries always pass
     * and do not count toward the limit. Each added entry takes the next slot number of its kind,
     * so with three burst entries the third gets slot 3, which exceeds SLOTS_PER_KIND of 2, and is
     * dropped with a warning. The result is immutable.
     */
    @NotNull
    public static List<Spec> parse(@Nullable JsonElement declared, @NotNull String owner) {
        if (declared == null || declared.isJsonNull()) {
            return List.of();
        }
        if (!declared.isJsonArray()) {
            LOGGER.warn("[{}] 'fireModes' must be an array of mode objects, ignoring", owner);
            return List.of();
        }
        List<Spec> specs = new ArrayList<>();
        Map<FireMode, Integer> used = new EnumMap<>(FireMode.class);
        for (JsonElement element : declared.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                LOGGER.warn("[{}] 'fireModes' entries must be objects, ignoring one", owner);
                continue;
            }
            Spec spec = parseOne(element.getAsJsonObject(), owner);
            if (spec == null) {
                continue;
            }
            if (spec.removes()) {
                specs.add(spec);
                continue;
            }
            // merge returns the running count for this kind, which is 1 for its first entry.
            int slot = used.merge(spec.type(), 1, Integer::sum);
            if (slot > SLOTS_PER_KIND) {
                LOGGER.warn("[{}] declares {} '{}' modes but a weapon may hold {} of one kind; dropping '{}'",
                        owner, slot, spec.type().name().toLowerCase(Locale.ROOT), SLOTS_PER_KIND, spec.name());
                continue;
            }
            specs.add(spec);
        }
        return specs.isEmpty() ? List.of() : List.copyOf(specs);
    }

    /**
     * A string "remove" wins over every other key and yields a removal spec with zero rate and
     * shots. Otherwise a nonblank "name" and a "type" naming a FireMode are required, or the
     * result is null. A missing or non-numeric "rpm" falls back to -1 and is then raised to 1, as
     * is any value below 1. burstShots is read only for BURST, with the same floor, and is 1 for
     * every other kind.
     */
    @Nullable
    private static Spec parseOne(@NotNull JsonObject json, @NotNull String owner) {
        String removed = string(json, "remove");
        if (removed != null) {
            return new Spec(removed, null, 0, 0);
        }
        String name = string(json, "name");
        if (name == null || name.isBlank()) {
            LOGGER.warn("[{}] a 'fireModes' entry has neither 'name' nor 'remove', ignoring it", owner);
            return null;
        }
        FireMode type = kind(string(json, "type"));
        if (type == null) {
            LOGGER.warn("[{}] fire mode '{}' has an unreadable 'type'; expected one of {}, ignoring it",
                    owner, name, kindNames());
            return null;
        }
        int rpm = Math.max(1, integer(json, "rpm", -1));
        int burstShots = type == FireMode.BURST ? Math.max(1, integer(json, "burstShots", -1)) : 1;
        return new Spec(name.trim(), type, rpm, burstShots);
    }

    /** Base modes this declaration takes away: own removals plus explicit replaces. */
    @NotNull
    public static Set<String> displaced(@NotNull List<Spec> specs, @NotNull JsonElement declared) {
        Set<String> names = new LinkedHashSet<>();
        for (Spec spec : specs) {
            if (spec.removes()) {
                names.add(spec.name().toLowerCase(Locale.ROOT));
            }
        }
        // "replaces" is read from the raw JSON rather than from the specs, so it still counts on
        // entries parse dropped, such as a third mode of one kind or one with an unreadable type.
        if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                String replaces = string(element.getAsJsonObject(), "replaces");
                if (replaces != null && !replaces.isBlank()) {
                    names.add(replaces.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return names.isEmpty() ? Set.of() : Set.copyOf(names);
    }

    /** Write the stack's declaration; an empty declaration clears it instead. */
    public static void stamp(@NotNull ItemStack stack, @NotNull List<Spec> specs, @NotNull Set<String> displaced) {
        // With nothing to add or displace there is nothing to store, so any block written earlier
        // is removed instead of being left in place.
        if (specs.isEmpty() && displaced.isEmpty()) {
            clear(stack);
            return;
        }
        CompoundTag root = new CompoundTag();
        ListTag added = new ListTag();
        for (Spec spec : specs) {
            if (spec.removes()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("n", spec.name());
            // The kind is stored as its enum ordinal; added maps it back through FireMode.values()
            // and skips any ordinal outside that range.
            entry.m_128405_("t", spec.type().ordinal());
            entry.m_128405_("r", spec.rpm());
            // The shot count is written only when above 1, and added reads a missing "b" as 1.
            if (spec.burstShots() > 1) {
                entry.m_128405_("b", spec.burstShots());
            }
            added.add(entry);
        }
        if (!added.isEmpty()) {
            root.m_128365_("a", added);
        }
        if (!displaced.isEmpty()) {
            ListTag removed = new ListTag();
            for (String name : displaced) {
                removed.add(StringTag.m_129297_(name));
            }
            root.m_128365_("d", removed);
        }
        // Reached when every spec is a removal and displaced is empty, a case the first check
        // misses because specs is not empty.
        if (root.m_128456_()) {
            clear(stack);
            return;
        }
        // Overwrites any block already stored under STACK_KEY.
        stack.m_41784_().m_128365_(STACK_KEY, root);
    }

    /**
     * Leaves a stack that has no tag at all untouched.
     */
    public static void clear(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            tag.m_128473_(STACK_KEY);
        }
    }

    /** True once a declaration block exists on the stack. */
    public static boolean stamped(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(STACK_KEY, Tag.TAG_COMPOUND);
    }

    /**
     * Rebuilds the specs from list "a" in stored order and raises rate and shots to at least 1;
     * removals are never stored there, so none come back.
     */
    @NotNull
    public static List<Spec> added(@NotNull ItemStack stack) {
        CompoundTag root = block(stack);
        if (root == null || !root.m_128425_("a", Tag.TAG_LIST)) {
            return List.of();
        }
        ListTag list = root.m_128437_("a", Tag.TAG_COMPOUND);
        List<Spec> specs = new ArrayList<>(list.size());
        FireMode[] kinds = FireMode.values();
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.m_128728_(index);
            int ordinal = entry.m_128451_("t");
            if (ordinal < 0 || ordinal >= kinds.length) {
                continue;
            }
            specs.add(new Spec(
                    entry.m_128461_("n"),
                    kinds[ordinal],
                    Math.max(1, entry.m_128451_("r")),
                    Math.max(1, entry.m_128441_("b") ? entry.m_128451_("b") : 1)));
        }
        return specs;
    }

    /**
     * Returns the names in list "d" in stored order; a missing block or list gives an empty set.
     */
    @NotNull
    public static Set<String> displaced(@NotNull ItemStack stack) {
        CompoundTag root = block(stack);
        if (root == null || !root.m_128425_("d", Tag.TAG_LIST)) {
            return Set.of();
        }
        ListTag list = root.m_128437_("d", Tag.TAG_STRING);
        Set<String> names = new LinkedHashSet<>(list.size());
        for (int index = 0; index < list.size(); index++) {
            names.add(list.m_128778_(index));
        }
        return names;
    }

    /**
     * Counts as a block only a compound stored under STACK_KEY; a tag of any other type under that
     * key reads as no block.
     */
    @Nullable
    private static CompoundTag block(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128425_(STACK_KEY, Tag.TAG_COMPOUND) ? null : tag.m_128469_(STACK_KEY);
    }

    /**
     * Every registered item that is a GunItem gets up to SLOTS_PER_KIND instances for each
     * FireMode kind. A failed build is skipped, so a kind can end up with fewer instances, and
     * kinds or guns with none are left out of the pool.
     */
    public static void buildPool() {
        if (built) {
            return;
        }
        built = true;
        int instances = 0;
        for (Item item : ForgeRegistries.ITEMS) {
            if (!(item instanceof GunItem gun)) {
                continue;
            }
            Map<FireMode, List<FireModeInstance>> byKind = new EnumMap<>(FireMode.class);
            for (FireMode kind : FireMode.values()) {
                List<FireModeInstance> slots = new ArrayList<>(SLOTS_PER_KIND);
                for (int index = 0; index < SLOTS_PER_KIND; index++) {
                    FireModeInstance instance = build(gun, kind, index);
                    if (instance == null) {
                        continue;
                    }
                    slots.add(instance);
                    SLOTS.put(instance, new Slot(kind, index));
                    instances++;
                }
                if (!slots.isEmpty()) {
                    byKind.put(kind, List.copyOf(slots));
                }
            }
            if (!byKind.isEmpty()) {
                POOL.put(item, byKind);
            }
        }
        LOGGER.info("[PBEventFireModes] registered {} pooled fire modes across {} gun(s)", instances, POOL.size());
    }

    /**
     * Builds a one-mode feature for the gun and keeps its first instance, named for example
     * "pbe_burst_1" for kind BURST at index 1. The instance itself gets -1 for rate and burst
     * shots, while the declared values stay in the stamped Spec that specOf returns for it. Any
     * runtime exception from the builder is logged and gives null.
     */
    @Nullable
    private static FireModeInstance build(@NotNull GunItem gun, @NotNull FireMode kind, int index) {
        String name = "pbe_" + kind.name().toLowerCase(Locale.ROOT) + "_" + index;
        try {
            FireModeFeature feature = new FireModeFeature.Builder()
                    .withFireMode(new FireModeFeature.FireModeDescriptor.Builder()
                            .withName(name)
                            .withType(kind)
                            .withDisplayName(Component.m_237115_(
                                    "label.pointblankevents.fire_mode." + kind.name().toLowerCase(Locale.ROOT)))
                            .withRpm(-1)
                            .withBurstShots(-1)
                            .build())
                    .build(gun);
            List<FireModeInstance> made = feature.getFireModes();
            return made.isEmpty() ? null : made.get(0);
        } catch (RuntimeException exception) {
            LOGGER.warn("[PBEventFireModes] could not register pooled mode '{}' on {}", name, ForgeRegistries.ITEMS
                    .getKey(gun), exception);
            return null;
        }
    }

    /**
     * Gives the nth spec of each kind the nth pooled instance of that kind, so two burst specs
     * take burst slots 0 and 1. The counter advances even when a spec is skipped, which keeps
     * positions aligned with specOf. Returns an empty list for an unstamped stack or an item
     * without a pool.
     */
    @NotNull
    public static List<FireModeInstance> declared(@NotNull ItemStack stack) {
        if (!stamped(stack)) {
            return List.of();
        }
        Map<FireMode, List<FireModeInstance>> byKind = POOL.get(stack.m_41720_());
        if (byKind == null) {
            return List.of();
        }
        List<Spec> specs = added(stack);
        List<FireModeInstance> resolved = new ArrayList<>(specs.size());
        Map<FireMode, Integer> used = new EnumMap<>(FireMode.class);
        for (Spec spec : specs) {
            List<FireModeInstance> slots = byKind.get(spec.type());
            int index = used.merge(spec.type(), 1, Integer::sum) - 1;
            if (slots == null || index >= slots.size()) {
                continue;
            }
            resolved.add(slots.get(index));
        }
        return resolved;
    }

    /**
     * Works the other way from declared: it finds the instance's kind and slot, then counts that
     * kind's specs in stored order until it reaches the slot, so Slot(BURST, 1) returns the second
     * burst spec. Returns null for a null or non-pooled mode, an unstamped stack, or a stack with
     * too few specs of that kind.
     */
    @Nullable
    public static Spec specOf(@NotNull ItemStack stack, @Nullable FireModeInstance mode) {
        if (mode == null || !stamped(stack)) {
            return null;
        }
        Slot slot = SLOTS.get(mode);
        if (slot == null) {
            return null;
        }
        Map<FireMode, Integer> used = new EnumMap<>(FireMode.class);
        for (Spec spec : added(stack)) {
            int index = used.merge(spec.type(), 1, Integer::sum) - 1;
            if (spec.type() == slot.kind() && index == slot.index()) {
                return spec;
            }
        }
        return null;
    }

    /**
     * True only for instances that buildPool created.
     */
    public static boolean isPooled(@Nullable FireModeInstance mode) {
        return mode != null && SLOTS.containsKey(mode);
    }

    /** Point the selection at a mode the stack still has; idempotent. */
    public static void ensureSelection(@NotNull ItemStack stack) {
        // Only gun stacks have modes to select, and a gun that currently offers none is left as it
        // is.
        if (!(stack.m_41720_() instanceof GunItem)) {
            return;
        }
        List<FireModeInstance> available = GunItem.getFireModes(stack);
        if (available.isEmpty()) {
            return;
        }
        // A stored id that matches any mode the stack offers now stays selected; otherwise,
        // including when no id is stored, the first available mode is written.
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(SELECTED_KEY)) {
            UUID selected = tag.m_128342_(SELECTED_KEY);
            for (FireModeInstance mode : available) {
                if (mode.getId().equals(selected)) {
                    return;
                }
            }
        }
        stack.m_41784_().m_128362_(SELECTED_KEY, available.get(0).getId());
    }

    /**
     * Matches after trimming and upper-casing, so " Burst " gives BURST; null or an unknown name
     * gives null.
     */
    @Nullable
    private static FireMode kind(@Nullable String declared) {
        if (declared == null) {
            return null;
        }
        String normalized = declared.trim().toUpperCase(Locale.ROOT);
        for (FireMode value : FireMode.values()) {
            if (value.name().equals(normalized)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Lowercase, comma-separated list of every kind, shown in the warning parseOne logs for an
     * unreadable type.
     */
    @NotNull
    private static String kindNames() {
        List<String> names = new ArrayList<>(FireMode.values().length);
        for (FireMode value : FireMode.values()) {
            names.add(value.name().toLowerCase(Locale.ROOT));
        }
        return String.join(", ", names);
    }

    /**
     * Only JSON string values count; a number or boolean under the key reads as absent.
     */
    @Nullable
    private static String string(@NotNull JsonObject json, @NotNull String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    /**
     * Returns fallback when the key is missing or its value is not a JSON number, so "rpm": "600"
     * given as a string yields fallback.
     */
    private static int integer(@NotNull JsonObject json, @NotNull String key, int fallback) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsInt() : fallback;
    }
}
