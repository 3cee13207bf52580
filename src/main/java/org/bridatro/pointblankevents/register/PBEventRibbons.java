package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.ribbon.RibbonDefinition;
import org.slf4j.Logger;

/**
 * The assignment table, <b>which item draws which event ribbon</b>, rebuilt
 * whenever the ribbon files are reloaded, with a separate client-side copy.
 *
 * <p>A stack is matched by its item and by nothing else. One item carries one
 * ribbon; when several files target the same item, the one with the higher
 * priority wins, and on a tie the file sorted later.
 *
 * <p><b>Synchronisation:</b> the server table is rebuilt on reload; the client
 * copy is built off to the side and swapped whole.
 */
public final class PBEventRibbons {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * How many weapons may carry a ribbon at one time; further targets are
     * ignored with a warning.
     */
    public static final int MAX_ASSIGNMENTS = 512;

    /**
     * The assignments, keyed by item identity.
     */
    private static final Map<Item, RibbonDefinition> ASSIGNED =
            new ConcurrentHashMap<>();
    /**
     * What priority each assignment was made at, so one item targeted by two
     * files lets the higher one win.
     */
    private static final Map<Item, Float> ASSIGNED_PRIORITY =
            new ConcurrentHashMap<>();
    /**
     * The client-side table, swapped whole.
     */
    private static volatile Map<Item, RibbonDefinition> clientAssigned = Map.of();

    private PBEventRibbons() {
        throw new UnsupportedOperationException("No instances");
    }

    /**
     * Whether anything is assigned at all, on either table.
     */
    public static boolean any() {
        // Both tables are checked, so one server table can serve both sides when they share it.
        return !ASSIGNED.isEmpty() || !clientAssigned.isEmpty();
    }

    /**
     * The ribbon a stack draws, matched by the item it is of and by nothing
     * else. The server table is asked first, then the client copy.
     */
    @Nullable
    public static RibbonDefinition of(@Nullable ItemStack stack) {
        // With no assignments anywhere, the lookups are skipped.
        if (stack == null || stack.m_41619_() || !any()) {
            return null;
        }
        Item item = stack.m_41720_();
        RibbonDefinition ribbon = ASSIGNED.get(item);
        // The server table wins when both hold the same item.
        return ribbon != null ? ribbon : clientAssigned.get(item);
    }

    /**
     * Replaces the assignment table from a fresh read of the ribbon files.
     * <p>
     * Files are walked in sorted id order. A {@code "priority"} is read only when
     * it is a primitive and defaults to {@code 0}.
     *
     * <p>A target that names nothing is a warning and not a refusal: the other
     * targets in the same file are still assigned.
     */
    public static void replaceAssignments(@NotNull Map<ResourceLocation, JsonElement> resources) {
        // Server entries are cleared and refilled in place rather than swapped whole.
        ASSIGNED.clear();
        ASSIGNED_PRIORITY.clear();
        List<ResourceLocation> names = new ArrayList<>(resources.keySet());
        // Sorted order makes tie-breaking repeatable: among equal priorities, the file sorted
        // later overwrites.
        names.sort(ResourceLocation::compareTo);
        for (ResourceLocation name : names) {
            JsonElement raw = resources.get(name);
            if (raw == null || !raw.isJsonObject()) {
                LOGGER.warn("[PBEventRibbons] ribbon '{}' must be an object, ignoring", name);
                continue;
            }
            JsonObject json = raw.getAsJsonObject();
            // The ribbon is parsed before the priority check, but a file with an unreadable
            // priority is then skipped entirely.
            RibbonDefinition ribbon = RibbonDefinition.parse(json, name.toString());
            float priority;
            try {
                // A non-numeric string or boolean priority throws NumberFormatException, caught
                // below.
                priority = json.has("priority") && json.get("priority").isJsonPrimitive()
                        ? json.get("priority").getAsFloat()
                        : 0.0F;
            } catch (NumberFormatException e) {
                LOGGER.warn("[PBEventRibbons] ribbon '{}' has an unreadable priority '{}', ignoring", name, json.get("priority"));
                continue;
            }
            int hit = 0;
            for (Item item : targets(json, name)) {
                // The cap counts distinct items. Re-targeting an item already assigned is still
                // allowed at the cap. Later files are still read.
                if (ASSIGNED.size() >= MAX_ASSIGNMENTS && !ASSIGNED.containsKey(item)) {
                    LOGGER.warn("[PBEventRibbons] more than {} weapons assigned a ribbon, ignoring the rest from '{}'", MAX_ASSIGNMENTS, name);
                    break;
                }
                Float held = ASSIGNED_PRIORITY.get(item);
                // The comparison is strict, so an equal priority overwrites and the later file
                // wins the tie.
                if (held != null && held > priority) {
                    continue;
                }
                ASSIGNED.put(item, ribbon);
                ASSIGNED_PRIORITY.put(item, priority);
                // Only targets actually assigned count. One outranked by a higher priority does
                // not.
                hit++;
            }
            if (hit == 0 && !declaresTag(json)) {
                //a tag may resolve to no items, so a file with a tag stays quiet
                //where one naming only dead items does not
                LOGGER.warn("[PBEventRibbons] ribbon '{}' matched no registered item, so nothing draws because of it", name);
            }
        }
        if (!resources.isEmpty()) {
            // The file count includes files that were skipped.
            LOGGER.info("[PBEventRibbons] read {} ribbon file(s), assigned to {} weapon(s)",
                    resources.size(), ASSIGNED.size());
        }
    }

    /**
     * Whether the file declares a tag, so a miss can be quiet.
     */
    private static boolean declaresTag(@NotNull JsonObject json) {
        JsonElement raw = json.get("tag");
        return raw != null && raw.isJsonPrimitive();
    }

    @NotNull
    private static List<Item> targets(@NotNull JsonObject json, @NotNull ResourceLocation name) {
        List<Item> out = new ArrayList<>();
        JsonElement items = json.get("items");
        if (items != null && items.isJsonArray()) {
            for (JsonElement entry : items.getAsJsonArray()) {
                // Non-primitive entries are dropped without a warning.
                if (!entry.isJsonPrimitive()) continue;
                ResourceLocation id = ResourceLocation.m_135820_(entry.getAsString().trim());
                // A null id from unreadable text and an unregistered id are both warned and
                // skipped.
                if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) {
                    LOGGER.warn("[PBEventRibbons] ribbon '{}' names item '{}', which is not registered; skipping it",
                            name, entry);
                    continue;
                }
                Item item = ForgeRegistries.ITEMS.getValue(id);
                if (item != null) out.add(item);
            }
        }
        JsonElement tag = json.get("tag");
        if (tag != null && tag.isJsonPrimitive()) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.getAsString().trim());
            if (id == null) {
                LOGGER.warn("[PBEventRibbons] ribbon '{}' has an unreadable tag '{}'", name, tag);
            } else {
                // Tag members are appended after listed items, so an item may appear twice. The
                // second assignment then repeats the first.
                ForgeRegistries.ITEMS.tags()
                        .getTag(TagKey.m_203882_(Registries.f_256913_, id))
                        .forEach(out::add);
            }
        }
        return out;
    }

    /* ========================== client mirror ========================== */

    /**
     * Replaces the client-side table with a copy of the given assignments.
     */
    public static void applyClientAssignments(@NotNull Map<Item, RibbonDefinition> assignments) {
        // Copied, so later changes to the caller's map do not reach the client table.
        clientAssigned = Map.copyOf(assignments);
    }

    /**
     * A snapshot of the server-side assignments.
     */
    @NotNull
    public static Map<Item, RibbonDefinition> assignmentSnapshot() {
        // An immutable copy, unaffected by later reloads.
        return Map.copyOf(ASSIGNED);
    }

    /**
     * Assigns a definition to one item at priority {@code 0}.
     */
    public static void register(@Nullable Item item, @Nullable RibbonDefinition definition) {
        if (item == null || definition == null) {
            return;
        }
        ASSIGNED.put(item, definition);
        // This overwrites whatever priority the item held. The next replaceAssignments clears it.
        ASSIGNED_PRIORITY.put(item, 0.0F);
    }

    public static void clear() {
        ASSIGNED.clear();
        ASSIGNED_PRIORITY.clear();
        // The client table is cleared as well as the server table.
        clientAssigned = Map.of();
    }
}
