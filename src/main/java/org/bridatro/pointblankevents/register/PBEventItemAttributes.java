package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Attribute modifiers granted by a Point Blank item, declared in an {@code attributes}
 * block either as a map of attribute id to value or as an array of objects:
 *
 * <pre>
 * "attributes": [
 *   { "attribute": "minecraft:generic.movement_speed", "amount": 0.1, "operation": "multiply_base", "whenSelected": true },
 *   { "attribute": "minecraft:generic.armor", "min": 1, "max": 4, "integer": true }
 * ]
 * </pre>
 *
 * A value is a number, or an object with an {@code amount} (a number or a range), an
 * optional {@code operation} and an optional {@code whenSelected}. A bare id without a
 * namespace is read in the {@code pointblankevents} namespace. Ranges ({@code min}/{@code max},
 * optionally {@code integer} or {@code step}) are accepted only where the caller allows them.
 */
public enum PBEventItemAttributes {
    /**
     * With no constants, this enum only holds static members and cannot be instantiated.
     */
    ;

    /** The JSON key the block is read from. */
    public static final String JSON_KEY = "attributes";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<Item, List<Grant>> GRANTS = new ConcurrentHashMap<>();

    /**
     * Everything granted for holding {@code item}, never {@code null}. An empty list — not
     * a null — for an item nothing was registered against, so the caller branches once.
     */
    public static @NotNull List<Grant> get(final @Nullable Item item) {
        if (item == null) return List.of();
        final List<Grant> grants = GRANTS.get(item);
        return grants == null ? List.of() : grants;
    }

    /** {@code true} when no item has any grants registered. */
    public static boolean isEmpty() {
        return GRANTS.isEmpty();
    }

    /**
     * Pins grants to {@code item}. A later registration for the same item replaces the
     * earlier one; null or empty input is ignored.
     */
    public static void register(final @Nullable Item item, final @Nullable List<Grant> grants) {
        // Besides skipping empty input, this guard is needed because ConcurrentHashMap rejects
        // null keys and values.
        if (item == null || grants == null || grants.isEmpty()) return;
        // The list is stored as given, not copied. A later call for the same item replaces it.
        GRANTS.put(item, grants);
    }

    /**
     * Reads a definition's {@code attributes} block, refusing ranges.
     *
     * @param ownerName for log lines and modifier names; {@code "unnamed"} when blank
     */
    public static @NotNull List<Grant> parse(final @Nullable JsonObject definition,
                                             final @Nullable String ownerName) {
        // Ranges are refused here because a registration's modifiers are shared by every stack of
        // the item.
        return parse(definition, ownerName, false);
    }

    /** Every value of a map, or of an array whose entries are {@code {attribute, ...}}. */
    public static @NotNull List<Grant> parse(final @Nullable JsonObject definition,
                                             final @Nullable String ownerName,
                                             final boolean allowRange) {
        // A definition without the key yields an empty list with no warning.
        if (definition == null || !definition.has(JSON_KEY)) return List.of();
        final String owner = ownerName == null || ownerName.isBlank() ? "unnamed" : ownerName;
        final JsonElement raw = definition.get(JSON_KEY);
        final List<Grant> out = new ArrayList<>();
        if (raw.isJsonObject()) {
            for (final Map.Entry<String, JsonElement> entry : raw.getAsJsonObject().entrySet()) {
                parseEntry(owner, entry.getKey(), entry.getValue(), allowRange, out);
            }
        } else if (raw.isJsonArray()) {
            for (final JsonElement element : raw.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    LOGGER.warn("[{}] '{}' entries must be objects, ignoring: {}", owner, JSON_KEY, element);
                    continue;
                }
                final JsonObject entry = element.getAsJsonObject();
                // "attribute" may be any primitive. A number 5 would become "pointblankevents:5".
                final String attr = stringOrNull(entry, "attribute");
                if (attr == null) {
                    LOGGER.warn("[{}] '{}' entry is missing 'attribute', ignoring: {}", owner, JSON_KEY, entry);
                    continue;
                }
                parseEntry(owner, attr, entry, allowRange, out);
            }
        } else {
            LOGGER.warn("[{}] '{}' must be an object or an array, ignoring: {}", owner, JSON_KEY, raw);
            return List.of();
        }
        // The result is unmodifiable so the stored list cannot be changed through it.
        return out.isEmpty() ? List.of() : Collections.unmodifiableList(out);
    }

    /**
     * Resolves every registered grant against the attribute registry and logs how many
     * were declared and how many could not be resolved.
     */
    public static void resolveAll() {
        int total = 0;
        int unknown = 0;
        // Calling attribute() looks up every grant now, so unknown ids are warned about once,
        // here.
        for (final List<Grant> grants : GRANTS.values()) {
            for (final Grant grant : grants) {
                total++;
                if (grant.attribute() == null) unknown++;
            }
        }
        // Nothing is logged when no grants are registered.
        if (total == 0) return;
        LOGGER.info("[PBEventItemAttributes] {} attribute modifier(s) declared across {} Point Blank item(s), {} unresolved",
                total, GRANTS.size(), unknown);
    }

    /** One declared entry. Invalid ids and values are dropped with a warning, never a crash. */
    private static void parseEntry(final @NotNull String owner, final @NotNull String rawAttribute,
                                   final @Nullable JsonElement value, final boolean allowRange,
                                   final @NotNull List<Grant> out) {
        final ResourceLocation attributeId = attributeId(rawAttribute);
        // A null id is refused here, and the entry is dropped.
        if (attributeId == null) {
            LOGGER.warn("[{}] '{}' is not a valid attribute id, ignoring", owner, rawAttribute);
            return;
        }

        double amount = 0.0;
        Range range = null;
        AttributeModifier.Operation operation = AttributeModifier.Operation.ADDITION;
        boolean whenSelected = false;

        if (value == null || value.isJsonNull()) {
            LOGGER.warn("[{}] attribute '{}' has no value, ignoring", owner, rawAttribute);
            return;
        } else if (value.isJsonPrimitive()) {
            final JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (!primitive.isNumber()) {
                LOGGER.warn("[{}] attribute '{}' must be a number or an object, ignoring: {}", owner, rawAttribute, value);
                return;
            }
            amount = primitive.getAsDouble();
        } else if (value.isJsonObject()) {
            final JsonObject obj = value.getAsJsonObject();
            // Without an "amount" key, the object itself is read as the amount. This lets min and
            // max sit directly on an array entry beside "attribute", as in the class example.
            final JsonElement amountEl = obj.has("amount") ? obj.get("amount") : obj;
            if (looksLikeRange(amountEl)) {
                range = parseRange(owner, rawAttribute, amountEl.getAsJsonObject(), allowRange);
                if (range == null) return; // Already warned.
            } else if (amountEl != null && amountEl.isJsonPrimitive() && amountEl.getAsJsonPrimitive().isNumber()) {
                amount = amountEl.getAsDouble();
            } else {
                LOGGER.warn("[{}] attribute '{}' needs a numeric 'amount' or a 'min'/'max' range, ignoring", owner, rawAttribute);
                return;
            }
            final String rawOp = stringOrNull(obj, "operation");
            if (rawOp != null) {
                final AttributeModifier.Operation parsed = operation(rawOp);
                if (parsed == null) {
                    // An unknown operation does not drop the grant. It keeps ADDITION.
                    LOGGER.warn("[{}] attribute '{}' has unknown operation '{}', falling back to addition", owner, rawAttribute, rawOp);
                } else {
                    operation = parsed;
                }
            }
            final JsonElement selected = obj.get("whenSelected");
            if (selected != null && selected.isJsonPrimitive()) {
                // A non-boolean primitive is read through its string form, so only "true" in any
                // case counts. A 1 reads as false.
                whenSelected = selected.getAsBoolean();
            }
        } else {
            LOGGER.warn("[{}] attribute '{}' must be a number or an object, ignoring: {}", owner, rawAttribute, value);
            return;
        }

        // A range is dropped only when both ends are zero. [-2, 1] has magnitude 2 and is kept,
        // even though rolls may land on zero.
        final double magnitude = range == null ? amount : Math.max(Math.abs(range.min()), Math.abs(range.max()));
        if (magnitude == 0.0) return; // A modifier of zero changes nothing.

        // The index is the position among grants kept so far, not among entries declared. Dropping
        // or removing an earlier entry shifts later indices, and with them the modifier names and
        // UUIDs.
        out.add(new Grant(owner, attributeId, amount, range, operation, whenSelected, out.size()));
    }

    /** An object with a {@code min} or a {@code max} is a range, anything else an amount. */
    private static boolean looksLikeRange(final @Nullable JsonElement element) {
        if (element == null || !element.isJsonObject()) return false;
        final JsonObject obj = element.getAsJsonObject();
        return obj.has("min") || obj.has("max");
    }

    /**
     * A declared range, or {@code null} — with the reason already logged — when it cannot
     * be honoured: ranges not allowed here, a number provider other than uniform, a missing
     * or non-numeric bound, or {@code max} below {@code min}.
     */
    private static @Nullable Range parseRange(final @NotNull String owner,
                                              final @NotNull String attribute,
                                              final @NotNull JsonObject obj,
                                              final boolean allowRange) {
        if (!allowRange) {
            LOGGER.warn("[{}] attribute '{}' declares a range, but only a gun definition can roll one — "
                    + "a registration's modifiers are shared by every stack of the item. Ignoring it",
                    owner, attribute);
            return null;
        }
        // Optional; when given it must name the uniform distribution, the only one supported.
        final String type = stringOrNull(obj, "type");
        if (type != null) {
            final String normalized = type.trim().toLowerCase(Locale.ROOT);
            // Type is compared after trimming and lowercasing, so " Uniform " is accepted.
            if (!normalized.equals("uniform") && !normalized.equals("minecraft:uniform")) {
                LOGGER.warn("[{}] attribute '{}' asks for number provider '{}'; only uniform ranges are supported here. Ignoring it",
                        owner, attribute, type);
                return null;
            }
        }
        final Double min = numberOrNull(obj, "min");
        final Double max = numberOrNull(obj, "max");
        if (min == null || max == null) {
            LOGGER.warn("[{}] attribute '{}' range needs a numeric 'min' and 'max', ignoring", owner, attribute);
            return null;
        }
        // max equal to min is allowed. Such a range always rolls min.
        if (max < min) {
            LOGGER.warn("[{}] attribute '{}' range has max {} below min {}, ignoring", owner, attribute, max, min);
            return null;
        }
        final JsonElement integerEl = obj.get("integer");
        // Same boolean rule as whenSelected: a missing key or a non-primitive value means false.
        final boolean integer = integerEl != null && integerEl.isJsonPrimitive() && integerEl.getAsBoolean();
        final double step = parseStep(owner, attribute, obj, min, max, integer);
        return new Range(min, max, integer, step);
    }

    /**
     * {@code 0} — rolled continuously — unless a usable step is declared.
     *
     * <p>A step is dropped with a warning when the range is integer, when it is not a
     * positive finite number, when no multiple of it lies in the range, or when it splits
     * the range into more than {@link Range#MAX_STEPS} values.
     * </p>
     */
    private static double parseStep(final @NotNull String owner,
                                    final @NotNull String attribute,
                                    final @NotNull JsonObject obj,
                                    final double min,
                                    final double max,
                                    final boolean integer) {
        final Double declared = numberOrNull(obj, "step");
        if (declared == null) return 0.0;
        // "integer" takes priority, so a step given alongside it never applies.
        if (integer) {
            LOGGER.warn("[{}] attribute '{}' declares both 'integer' and 'step'; keeping 'integer' and ignoring the step", owner, attribute);
            return 0.0;
        }
        // A zero step is refused here because multiplesIn divides by the step.
        if (!Double.isFinite(declared) || declared <= 0.0) {
            LOGGER.warn("[{}] attribute '{}' step must be a positive number, got {}. Rolling the range continuously instead",
                    owner, attribute, declared);
            return 0.0;
        }
        final long attainable = Range.multiplesIn(min, max, declared);
        if (attainable <= 0) {
            LOGGER.warn("[{}] attribute '{}' has no multiple of step {} between {} and {}, so there is nothing to draw. "
                            + "Rolling the range continuously instead",
                    owner, attribute, declared, min, max);
            return 0.0;
        }
        // Example: [0, 1000] with step 0.0001 has about ten million multiples, which is past
        // MAX_STEPS.
        if (attainable > Range.MAX_STEPS) {
            LOGGER.warn("[{}] attribute '{}' step {} splits [{}, {}] into {} values, past the {} this supports. "
                            + "Rolling the range continuously instead",
                    owner, attribute, declared, min, max, attainable, Range.MAX_STEPS);
            return 0.0;
        }
        return declared;
    }

    /** A bound that is absent OR non-numeric, both of which mean the range cannot be rolled. */
    private static @Nullable Double numberOrNull(final @NotNull JsonObject obj, final @NotNull String key) {
        final JsonElement el = obj.get(key);
        // A quoted number such as "1" is a string primitive, not a number, so it counts as
        // missing.
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()
                ? el.getAsDouble() : null;
    }

    /**
     * A {@code [min, max]} value and how finely a roll may land between the endpoints:
     * <ul>
     *     <li>{@code integer} — whole numbers between the floors of the endpoints;</li>
     *     <li>{@code step} — one of the multiples of {@code step} between the endpoints,
     *         each equally likely;</li>
     *     <li>neither — a continuous uniform value.</li>
     * </ul>
     */
    public record Range(double min, double max, boolean integer, double step) {

        /** The largest number of attainable values a step may split a range into. */
        static final long MAX_STEPS = 1_000_000L;

        /** Tolerance for deciding which side of a multiple a quotient lies on. */
        private static final double EPSILON = 1.0e-9d;

        /** Quotients past this are treated as too large to count multiples in. */
        private static final double MAX_MULTIPLE = 1.0e15d;

        /** The value a roll lands on. */
        public double roll(final @NotNull RandomSource random) {
            if (integer) {
                final int lo = Mth.m_14107_(min);
                final int hi = Mth.m_14107_(max);
                // When both ends give the same whole number, there is only one value, and nothing
                // is drawn.
                return hi <= lo ? lo : lo + random.m_188503_(hi - lo + 1);
            }
            if (step > 0.0d) {
                return stepped(random);
            }
            return continuous(random);
        }

        /**
         * Draws which multiple of {@code step} to land on, then builds the value with
         * {@link BigDecimal} so it is the nearest double to the decimal product.
         */
        private double stepped(final @NotNull RandomSource random) {
            final long lo = lowestMultiple(min, step);
            final long count = multiplesIn(min, max, step);
            // Range is a public record, so its step may never have gone through parseStep. It is
            // checked again here.
            if (count <= 0 || count > MAX_STEPS) {
                // No usable grid; fall back to a continuous roll rather than fail.
                return continuous(random);
            }
            // Draw only when there is more than one multiple to choose between.
            final long multiple = count == 1 ? lo : lo + random.m_188503_((int) count);
            // Multiplying as decimals keeps grid values exact. For example, step 0.1 and multiple
            // 3 give 0.3, where 0.1 * 3 in doubles is 0.30000000000000004.
            return BigDecimal.valueOf(step).multiply(BigDecimal.valueOf(multiple)).doubleValue();
        }

        /** A uniform value between the endpoints, or {@code min} when they are equal. */
        private double continuous(final @NotNull RandomSource random) {
            // Equal ends return min without drawing.
            return min == max ? min : min + random.m_188500_() * (max - min);
        }

        /** The smallest {@code k} with {@code k * step >= min}, within {@link #EPSILON}. */
        private static long lowestMultiple(final double min, final double step) {
            // EPSILON absorbs division error. For example, 1.1 / 0.1 gives 11.000000000000002, and
            // a plain ceil would skip to 12; with EPSILON the result stays 11.
            return (long) Math.ceil(min / step - EPSILON);
        }

        /**
         * How many multiples of {@code step} lie between the two ends, endpoints included.
         */
        static long multiplesIn(final double min, final double max, final double step) {
            // Quotients this large cannot be counted reliably; report the span as too large.
            if (Math.abs(min / step) > MAX_MULTIPLE || Math.abs(max / step) > MAX_MULTIPLE) {
                // MAX_STEPS + 1 makes both parseStep and stepped reject the step. They then fall
                // back to a continuous roll.
                return MAX_STEPS + 1;
            }
            final long lo = lowestMultiple(min, step);
            // Same tolerance on the upper end. For example, 0.3 / 0.1 gives 2.9999999999999996,
            // and a plain floor would drop the multiple at 0.3.
            final long hi = (long) Math.floor(max / step + EPSILON);
            // Example: min 0.25, max 1.0, step 0.25 gives lo 1 and hi 4, so 4 multiples (0.25,
            // 0.5, 0.75, 1.0). The result is zero or negative when no multiple fits.
            return hi - lo + 1;
        }
    }

    /** Prefix shared by the names of every modifier built for {@code owner}. */
    public static @NotNull String modifierNamePrefix(final @NotNull String owner) {
        // The trailing separator stops the prefix for "rifle" from matching modifiers of an owner
        // named "rifle2".
        return "pointblankevents|" + owner + "|";
    }

    /** {@code domain:path}, or a bare {@code path} pointed at our own domain. */
    private static @Nullable ResourceLocation attributeId(final @NotNull String raw) {
        final String trimmed = raw.trim();
        if (trimmed.isEmpty()) return null;
        // A bare id gets the pointblankevents namespace, not minecraft. Vanilla attributes need
        // "minecraft:" written out.
        final String id = trimmed.indexOf(':') < 0 ? "pointblankevents:" + trimmed : trimmed;
        return ResourceLocation.m_135820_(id);
    }

    /** Vanilla's operations, by name, by a few aliases and by ordinal; {@code null} otherwise. */
    private static @Nullable AttributeModifier.Operation operation(final @NotNull String raw) {
        // A JSON number works too, because stringOrNull reads any primitive as a string. 1 becomes
        // "1" and maps to MULTIPLY_BASE. 1.0 becomes "1.0", matches nothing, and falls back to
        // addition.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "0", "addition", "add", "add_value", "flat" -> AttributeModifier.Operation.ADDITION;
            case "1", "multiply_base", "multiplybase" -> AttributeModifier.Operation.MULTIPLY_BASE;
            case "2", "multiply_total", "multiplytotal", "multiply" -> AttributeModifier.Operation.MULTIPLY_TOTAL;
            default -> null;
        };
    }

    private static @Nullable String stringOrNull(final @NotNull JsonObject obj, final @NotNull String key) {
        final JsonElement el = obj.get(key);
        // Any primitive is returned as text, so a number or boolean becomes its string form.
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    /**
     * One declared modifier: an attribute id, a fixed amount or a range, an operation and
     * whether it applies only while the item is selected.
     *
     * <p>Modifiers are built per path and cached; each gets a UUID derived from its name,
     * which combines the owner, the path, the attribute id, the operation and the grant's
     * {@link #index}, so the same grant on the same path always yields the same UUID.
     * </p>
     */
    public static final class Grant {
        private final String owner;
        private final ResourceLocation attributeId;
        private final double amount;
        private final @Nullable Range range;
        private final AttributeModifier.Operation operation;
        private final boolean whenSelected;
        private final int index;

        /** Built lazily, once per path, and reused after. */
        private final Map<String, AttributeModifier> modifiers = new ConcurrentHashMap<>();

        /**
         * A separate flag is needed because null is also a cached answer. Without it, an unknown
         * id would be looked up and warned about on every call.
         */
        private volatile boolean resolved;

        private @Nullable volatile Attribute attribute;

        private Grant(final @NotNull String owner, final @NotNull ResourceLocation attributeId,
                      final double amount, final @Nullable Range range,
                      final @NotNull AttributeModifier.Operation operation, final boolean whenSelected,
                      final int index) {
            this.owner = owner;
            this.attributeId = attributeId;
            this.amount = amount;
            this.range = range;
            this.operation = operation;
            this.whenSelected = whenSelected;
            this.index = index;
        }

        public @NotNull ResourceLocation attributeId() {
            return attributeId;
        }

        /** Position among the grants of its definition; part of each modifier's name. */
        public int index() {
            return index;
        }

        /** {@code null} for a declaration with a fixed amount, which rolls nothing. */
        public @Nullable Range range() {
            return range;
        }

        public double amount() {
            return amount;
        }

        public @NotNull AttributeModifier.Operation operation() {
            return operation;
        }

        /**
         * This grant with its range collapsed to one rolled value — a fixed-amount grant when
         * it had a range, and {@code this} unchanged when it had none.
         */
        public @NotNull Grant resolve(final @NotNull RandomSource random) {
            // The copy keeps owner, id, operation and index, so its modifiers get the same names
            // and UUIDs on the same path. It has its own modifier cache.
            return range == null ? this
                    : new Grant(owner, attributeId, range.roll(random), null, operation, whenSelected, index);
        }

        /** {@code null} when the id matches no registered attribute — such a grant is inert, not fatal. */
        public @Nullable Attribute attribute() {
            if (!resolved) {
                final Attribute found = ForgeRegistries.ATTRIBUTES.getValue(attributeId);
                if (found == null) {
                    LOGGER.warn("[{}] unknown attribute '{}', its modifier will not apply", owner, attributeId);
                }
                // Write the attribute before the flag. Both are volatile, so a thread that sees
                // resolved as true also sees the attribute. Swapping these two lines would let a
                // reader get null for an id that does exist.
                attribute = found;
                resolved = true;
            }
            return attribute;
        }

        public boolean whenSelected() {
            return whenSelected;
        }

        /** The modifier for one path, created the first time that path is asked for and reused after. */
        public @NotNull AttributeModifier modifier(final @NotNull String path) {
            // computeIfAbsent on a ConcurrentHashMap builds each path's modifier once, even under
            // concurrent calls.
            return modifiers.computeIfAbsent(path, this::createModifier);
        }

        private @NotNull AttributeModifier createModifier(final @NotNull String path) {
            // The UUID is derived from the name, so the same grant and path always map to the same modifier.
            final String name = modifierNamePrefix(owner) + path + "|" + attributeId + "|" + operation.name() + "|" + index;
            return new AttributeModifier(
                    UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, amount, operation);
        }
    }
}
