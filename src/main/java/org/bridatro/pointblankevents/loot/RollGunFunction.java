package org.bridatro.pointblankevents.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunDefinition;
import org.bridatro.pointblankevents.register.PBEventGunDefinitions;
import org.bridatro.pointblankevents.service.GunRoller;
import org.slf4j.Logger;

/**
 * Loot function that turns an item-drop slot into a rolled Point Blank gun,
 * built from a weighted pick among gun definitions.
 * <p>
 * The function is a {@link LootItemConditionalFunction}, so the usual vanilla
 * {@code conditions} array works unchanged. Configuration:
 * <ul>
 *     <li>{@code definition}: one definition id string</li>
 *     <li>{@code definitions}: array of definition id strings or weighted entry objects</li>
 *     <li>{@code tag}: optional gun definition tag id as an extra candidate pool</li>
 * </ul>
 * Weighted entry objects look like:
 * <ol>
 *     <li>{@code {"weight": 9, "definition": "mymod:ak_20_orc_5"}}</li>
 * </ol>
 * At least one of {@code definition} / {@code definitions} / {@code tag}
 * must be given. Weight defaults to 1 when omitted.
 */
public final class RollGunFunction extends LootItemConditionalFunction {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Immutable and in configured order; the order decides the all-zero-weight fallback and the
     * serialised layout.
     */
    private final List<Entry> entries;

    /**
     * Tag members are looked up at roll time and never stored in entries, so the serialiser writes
     * only the tag ID.
     */
    @Nullable
    private final ResourceLocation tag;

    private RollGunFunction(@NotNull LootItemCondition[] conditions,
                            @NotNull List<Entry> entries,
                            @Nullable ResourceLocation tag) {
        super(conditions);
        // List.copyOf also rejects null elements, so every stored entry is non-null.
        this.entries = List.copyOf(entries);
        this.tag = tag;
    }

    /**
     * One candidate: a definition id plus its weight.
     */
    private record Entry(@NotNull ResourceLocation definition, int weight) {
        @NotNull
        public ResourceLocation definition() {
            return this.definition;
        }
    }

    /**
     * Resolves the full candidate pool at roll time: configured entries plus
     * every rollable definition currently carrying the configured tag (if any).
     * Tag membership is read live from {@link PBEventGunDefinitions#tagged}, so
     * it reflects the currently loaded definitions rather than anything captured at parse.
     */
    @NotNull
    private List<Entry> candidates() {
        // Without a tag the stored immutable list is returned as is, with no copy per roll.
        if (this.tag == null) {
            return this.entries;
        }
        List<ResourceLocation> tagged = PBEventGunDefinitions.tagged(this.tag);
        if (tagged.isEmpty()) {
            return this.entries;
        }
        // Tag members are appended after the configured entries, at weight 1 each.
        List<Entry> all = new ArrayList<>(this.entries.size() + tagged.size());
        all.addAll(this.entries);
        // A definition that is both configured and tagged appears twice: configured weight 9 plus
        // the tag gives it 10 of the total.
        for (ResourceLocation definition : tagged) {
            // Tagged definitions that fail rollable() are left out entirely rather than added at
            // weight 0.
            if (PBEventGunDefinitions.rollable(definition)) {
                all.add(new Entry(definition, 1));
            }
        }
        return all;
    }

    @Override
    @NotNull
    public LootItemFunctionType m_7162_() {
        return PBEventLootFunctions.ROLL_GUN.get();
    }

    @Override
    protected @NotNull ItemStack m_7372_(@NotNull ItemStack stack, @NotNull LootContext context) {
        RandomSource random = context.m_230907_();
        // The pick consumes the loot random before the value passed to GunRoller, so reordering
        // these calls changes which gun and stats a given random sequence yields.
        GunDefinition definition = this.pick(random);
        if (definition == null) {
            // No usable definition leaves the incoming stack unchanged.
            return stack;
        }
        ItemStack rolled = GunRoller.create(definition, random.m_188505_(), context.m_78945_());
        if (rolled.m_41619_()) {
            // Keep the original stack rather than turning the slot into air.
            LOGGER.warn("[roll_gun] '{}' produced nothing; its base item may not be registered", definition.id());
            return stack;
        }
        return rolled;
    }

    private @Nullable GunDefinition pick(@NotNull RandomSource random) {
        List<Entry> candidates = this.candidates();
        // Empty only when no entries were configured and the tag has no rollable members.
        if (candidates.isEmpty()) {
            if (this.tag != null) {
                LOGGER.warn("[roll_gun] gun definition tag '{}' is empty or not loaded", this.tag);
            }
            return null;
        }
        // A lone candidate is returned whatever its weight, even 0, and nothing is drawn from the
        // random.
        if (candidates.size() == 1) {
            return resolve(candidates.get(0).definition());
        }

        int total = 0;
        for (Entry entry : candidates) {
            total += entry.weight();
        }
        if (total <= 0) {
            // All weights zero: take the first candidate rather than dropping nothing.
            return resolve(candidates.get(0).definition());
        }
        // Each entry claims a run of target values as wide as its weight: with weights 9 and 1,
        // targets 0 to 8 pick the first and 9 picks the second. A weight-0 entry never brings
        // target below 0, so it is never picked while total is positive.
        int target = random.m_188503_(total);
        for (Entry entry : candidates) {
            target -= entry.weight();
            if (target < 0) {
                return resolve(entry.definition());
            }
        }
        // Unreachable when weights are consistent, but the compiler cannot see
        // that; take the last entry rather than leaving the branch open.
        return resolve(candidates.get(candidates.size() - 1).definition());
    }

    /**
     * Returns null for unknown or abstract IDs; pick does not retry another candidate, so the slot
     * keeps its original stack.
     */
    private static @Nullable GunDefinition resolve(@NotNull ResourceLocation id) {
        GunDefinition definition = PBEventGunDefinitions.get(id);
        if (definition == null) {
            LOGGER.warn("[roll_gun] no loaded gun definition '{}'", id);
            return null;
        }
        if (definition.isAbstract()) {
            LOGGER.warn("[roll_gun] '{}' declares no base item; it is a definition to inherit, not one to drop", id);
            return null;
        }
        return definition;
    }

    /**
     * JSON (de)serialiser for {@link RollGunFunction}.
     */
    public static final class Serializer extends LootItemConditionalFunction.Serializer<RollGunFunction> {

        /**
         * Writes the shortest form that reads back to the same entries: one weight-1 entry becomes
         * "definition", anything else becomes "definitions" with explicit weights.
         */
        @Override
        public void m_6170_(@NotNull JsonObject json,
                            @NotNull RollGunFunction function,
                            @NotNull JsonSerializationContext context) {
            super.m_6170_(json, function, context);
            if (function.tag != null) {
                json.addProperty("tag", function.tag.toString());
            }

            // An empty entry list is only valid alongside a tag, which has already been written
            // above.
            if (function.entries.isEmpty()) {
                return;
            }
            if (function.entries.size() == 1 && function.entries.get(0).weight() == 1) {
                json.addProperty("definition", function.entries.get(0).definition().toString());
                return;
            }
            JsonArray entries = new JsonArray();
            for (Entry entry : function.entries) {
                JsonObject encoded = new JsonObject();
                encoded.addProperty("definition", entry.definition().toString());
                encoded.addProperty("weight", entry.weight());
                entries.add(encoded);
            }
            json.add("definitions", entries);
        }

        @Override
        public @NotNull RollGunFunction m_6821_(@NotNull JsonObject json,
                                                              @NotNull JsonDeserializationContext context,
                                                              @NotNull LootItemCondition[] conditions) {
            List<Entry> entries = new ArrayList<>();
            // "definition" and "definitions" may both appear; the single ID comes first, then the
            // array in order.
            if (json.has("definition")) {
                entries.add(new Entry(readId(GsonHelper.m_13906_(json, "definition")), 1));
            }
            if (json.has("definitions")) {
                for (JsonElement element : GsonHelper.m_13933_(json, "definitions")) {
                    entries.add(readEntry(element));
                }
            }
            ResourceLocation tag = json.has("tag")
                    ? readId(GsonHelper.m_13906_(json, "tag"))
                    : null;
            // An empty "definitions" array with no tag lands here too.
            if (entries.isEmpty() && tag == null) {
                throw new JsonSyntaxException(
                        "roll_gun needs a 'definition', a non-empty 'definitions' array, or a 'tag'");
            }
            return new RollGunFunction(conditions, entries, tag);
        }

        private static @NotNull Entry readEntry(@NotNull JsonElement element) {
            if (element.isJsonPrimitive()) {
                // A bare string is shorthand for weight 1.
                return new Entry(readId(element.getAsString()), 1);
            }
            JsonObject json = GsonHelper.m_13918_(element, "definitions entry");
            // A missing weight defaults to 1; zero is accepted and makes the entry unpickable
            // unless every weight is zero or it is the only candidate.
            int weight = GsonHelper.m_13824_(json, "weight", 1);
            if (weight < 0) {
                throw new JsonSyntaxException("roll_gun weights must not be negative");
            }
            return new Entry(readId(GsonHelper.m_13906_(json, "definition")), weight);
        }

        private static @NotNull ResourceLocation readId(@NotNull String raw) {
            // Surrounding whitespace is ignored, but the error message quotes the untrimmed input.
            ResourceLocation id = ResourceLocation.m_135820_(raw.trim());
            if (id == null) {
                throw new JsonSyntaxException("'" + raw + "' is not a gun definition ID");
            }
            return id;
        }
    }
}
