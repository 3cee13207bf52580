package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.essence.EssenceFlight;
import org.bridatro.pointblankevents.expr.Expression;
import org.bridatro.pointblankevents.expr.ExpressionException;
import org.bridatro.pointblankevents.expr.Expressions;
import org.bridatro.pointblankevents.pickup.OrbDrop;
import org.bridatro.pointblankevents.util.BulletTint;
import org.bridatro.pointblankevents.util.GunOverlay;
import org.bridatro.pointblankevents.util.GunTexture;
import org.bridatro.pointblankevents.util.ShippedSkins;
import org.slf4j.Logger;

public enum PBEventCombatRules {
    ;

    private static final Logger LOGGER;

    public enum VariableOperation {
        ADD,
        SET,
        MAX,
        MIN;

        private static @Nullable VariableOperation parse(@Nullable String raw) {
            if (raw == null) {
                return ADD;
            }
            try {
                return VariableOperation.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public record VariableRef(VariableScope scope, String name) {
        private static @Nullable VariableRef parse(
                @NotNull String declared,
                @NotNull JsonObject json,
                @NotNull String owner,
                @NotNull String ruleId) {
            String name = declared.trim();
            VariableScope scope = scopeOrMagazine(stringOrNull(json, "scope"), owner, ruleId, name, false);
            int separator = name.indexOf('.');
            if (separator > 0) {
                scope = scopeOrMagazine(name.substring(0, separator), owner, ruleId, name, true);
                name = name.substring(separator + 1);
            }
            return name.isBlank() ? null : new VariableRef(scope, name);
        }
    }

    public record VariableMutation(VariableRef variable, VariableOperation operation, Expression value) {
    }

    public static final class ResourceChange {
        private final ResourceLocation pool;
        private final Expression amount;
        private final boolean set;
        // Cached pool slot and the registry generation it was resolved against.
        private volatile long resolvedGeneration = -1L;
        private volatile int index = -1;

        private ResourceChange(@NotNull ResourceLocation pool, @NotNull Expression amount, boolean set) {
            this.pool = pool;
            this.amount = amount;
            this.set = set;
        }

        public ResourceLocation pool() {
            return this.pool;
        }

        public Expression amount() {
            return this.amount;
        }

        public boolean set() {
            return this.set;
        }

        /**
         * The pool's slot, re-resolved whenever the registry's generation moves.
         */
        public int index() {
            long generation = PBEventResourcePools.generation();
            if (this.resolvedGeneration != generation) {
                this.index = PBEventResourcePools.indexOf(this.pool);
                this.resolvedGeneration = generation;
            }
            return this.index;
        }
    }

    public record DamageScaling(VariableRef variable, double perPoint, double minMultiplier, double maxMultiplier) {
    }

    public record SoundCues(
            @Nullable SoundCue stack,
            @Nullable SoundCue maxStack,
            @Nullable SoundCue apply) {
        private static final SoundCues NONE = new SoundCues(null, null, null);

        public boolean isEmpty() {
            return this.stack == null && this.maxStack == null && this.apply == null;
        }

        public boolean hasStackCue() {
            return this.stack != null || this.maxStack != null;
        }

        public @NotNull List<SoundCue> values() {
            List<SoundCue> result = new ArrayList<>(3);
            if (this.stack != null) {
                result.add(this.stack);
            }
            if (this.maxStack != null) {
                result.add(this.maxStack);
            }
            if (this.apply != null) {
                result.add(this.apply);
            }
            return result;
        }

        public @Nullable SoundCue stack() {
            return this.stack;
        }

        public @Nullable SoundCue maxStack() {
            return this.maxStack;
        }

        public @Nullable SoundCue apply() {
            return this.apply;
        }
    }

    public record VisualEffect(
            @Nullable ResourceLocation texture,
            @Nullable GunOverlay overlay,
            @Nullable BulletTint bullet,
            int texturePriority,
            int overlayPriority,
            int bulletPriority) {
        private static final VisualEffect NONE = new VisualEffect(null, null, null, 0, 0, 0);

        /**
         * Builds a visual effect with every layer priority at 0.
         */
        public VisualEffect(
                @Nullable ResourceLocation texture,
                @Nullable GunOverlay overlay,
                @Nullable BulletTint bullet) {
            this(texture, overlay, bullet, 0, 0, 0);
        }

        public boolean isEmpty() {
            return this.texture == null && this.overlay == null && this.bullet == null;
        }

        public @Nullable ResourceLocation texture() {
            return this.texture;
        }

        public @Nullable GunOverlay overlay() {
            return this.overlay;
        }

        public @Nullable BulletTint bullet() {
            return this.bullet;
        }
    }

    private static @NotNull Effect parseEffect(
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull JsonObject json,
            @NotNull Conditions conditions) {
        Expression declaredMultiplier = expression(json.get("damageMultiplier"), 1.0, owner, ruleId, "damageMultiplier");
        Expression damageMultiplier = declaredMultiplier == null ? Expression.ONE : declaredMultiplier;
        AmmoRestore ammoRestore = AmmoRestore.parse(json.get("restoreAmmo"), owner, ruleId);
        int restoreAmmo = ammoRestore.amount();
        int durationTicks = Math.max(0, intOr(json, "durationTicks", 0));
        int requiredStacks = conditions.minStacks() == null ? 1 : conditions.minStacks();
        int maxStacks = Math.max(requiredStacks, Math.max(1, intOr(json, "maxStacks", 1)));
        int gainStacks = Math.max(1, intOr(json, "gainStacks", 1));
        if (gainStacks > 1 && maxStacks == 1) {
            LOGGER.warn("[{}] combat rule '{}' gains {} stacks into a pile capped at 1, so the gain "
                    + "does nothing; declare maxStacks to give it somewhere to go", owner, ruleId, gainStacks);
        }
        boolean trackStacks = booleanOr(json, "trackStacks", false);
        boolean resetStacks = booleanOr(json, "resetStacks", false);
        SpendStacks spendStacks = SpendStacks.parse(json.get("spendStacks"), owner, ruleId);
        if (spendStacks != null && resetStacks) {
            LOGGER.warn("[{}] combat rule '{}' declares both spendStacks and resetStacks; "
                    + "the cost governs and resetStacks is ignored", owner, ruleId);
            resetStacks = false;
        }
        if (spendStacks != null && conditions.minStacks() == null) {
            LOGGER.warn("[{}] combat rule '{}' spends {} stack(s) without a matching minStacks "
                    + "condition; it will work, but nothing tells the player what it is waiting for",
                    owner, ruleId, spendStacks.amount());
        }
        double stackDecayPerSecond = Math.max(0.0, doubleOr(json, "stackDecayPerSecond", 0.0));
        int stackDecayDelayTicks = Math.max(0, intOr(json, "stackDecayDelayTicks", 0));
        if (stackDecayDelayTicks > 0 && stackDecayPerSecond <= 0.0) {
            LOGGER.warn("[{}] combat rule '{}' declares stackDecayDelayTicks without stackDecayPerSecond; "
                    + "the pile never drains, so the delay governs nothing", owner, ruleId);
        }
        List<AttributeEffect> attributes = parseAttributes(owner, ruleId, json.get("attributes"));
        List<MobEffectGrant> mobEffects = parseMobEffects(owner, ruleId, json.get("mobEffects"));
        List<ResourceLocation> functions = parseResourceIds(owner, ruleId, "functions", json.get("functions"));
        List<String> commands = parseStrings(owner, ruleId, "commands", json.get("commands"));
        SoundCues sounds = parseSounds(owner, ruleId, json.get("sounds"));
        VisualEffect visuals = parseVisuals(owner, ruleId, json.get("visuals"));
        EssenceFlight essence = EssenceFlight.parse(json.get("essence"), owner + " rule '" + ruleId + "'");
        OrbDrop dropOrbs = OrbDrop.parse(json.get("dropOrbs"), owner + " rule '" + ruleId + "'");
        RepeatRound repeatRound = RepeatRound.parse(json.get("repeatRound"), owner, ruleId);
        List<VariableMutation> variables = parseVariableMutations(json.get("variables"), owner, ruleId);
        List<DamageScaling> damageScaling = parseDamageScaling(json.get("damageScaling"), owner, ruleId);
        List<ResourceChange> resourceChanges = parseResourceChanges(json.get("resourceChanges"), owner, ruleId);
        PBEventRuleBreakers.RuleBreakers ruleBreakers = PBEventRuleBreakers.parse(json.get("ruleBreakers"));
        return new Effect(
                damageMultiplier,
                restoreAmmo,
                ammoRestore.fraction(),
                ammoRestore.capacityMultiplier(),
                durationTicks,
                maxStacks,
                gainStacks,
                trackStacks,
                resetStacks,
                spendStacks,
                stackDecayPerSecond,
                stackDecayDelayTicks,
                attributes,
                mobEffects,
                functions,
                commands,
                sounds,
                visuals,
                essence,
                dropOrbs,
                repeatRound,
                variables,
                damageScaling,
                resourceChanges,
                ruleBreakers);
    }

    private static @NotNull List<VariableMutation> parseVariableMutations(
            @Nullable JsonElement declared,
            @NotNull String owner,
            @NotNull String ruleId) {
        if (declared == null || !declared.isJsonObject()) {
            return List.of();
        }
        List<VariableMutation> result = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject json = entry.getValue().getAsJsonObject();
            VariableRef variable = VariableRef.parse(entry.getKey(), json, owner, ruleId);
            if (variable == null) {
                // A key made only of a scope prefix leaves no variable name.
                LOGGER.warn("[{}] combat rule '{}' has a variable change named '{}', which leaves no "
                        + "variable name once its scope prefix is removed; ignoring the change",
                        owner, ruleId, entry.getKey());
                continue;
            }
            String rawOperation = stringOrNull(json, "operation");
            VariableOperation operation = VariableOperation.parse(rawOperation);
            if (operation == null) {
                LOGGER.warn("[{}] combat rule '{}' variable '{}' has unknown operation '{}', expected one of {}; "
                        + "ignoring the change", owner, ruleId, entry.getKey(), rawOperation,
                        names(VariableOperation.values()));
                continue;
            }
            Expression value = expression(json.get("value"), 1.0, owner, ruleId,
                    "variables." + entry.getKey());
            if (value != null) {
                result.add(new VariableMutation(
                        variable,
                        operation,
                        value));
            }
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private static @Nullable Expression expression(
            @Nullable JsonElement declared,
            double fallback,
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull String member) {
        try {
            return Expressions.parse(declared, fallback);
        } catch (ExpressionException exception) {
            LOGGER.warn("[{}] combat rule '{}' has an invalid '{}' expression: {}",
                    owner, ruleId, member, exception.getMessage());
            return null;
        }
    }

    private static @NotNull List<DamageScaling> parseDamageScaling(
            @Nullable JsonElement declared, @NotNull String owner, @NotNull String ruleId) {
        if (declared == null || declared.isJsonNull()) {
            return List.of();
        }
        List<JsonElement> entries = new ArrayList<>();
        if (declared.isJsonArray()) {
            declared.getAsJsonArray().forEach(entries::add);
        } else {
            entries.add(declared);
        }
        List<DamageScaling> result = new ArrayList<>();
        for (JsonElement entry : entries) {
            if (!entry.isJsonObject()) {
                continue;
            }
            JsonObject json = entry.getAsJsonObject();
            String name = stringOrNull(json, "variable");
            VariableRef variable = name == null ? null : VariableRef.parse(name, json, owner, ruleId);
            if (variable == null) {
                LOGGER.warn("[{}] combat rule '{}' has a damageScaling entry naming no usable variable ({}), "
                        + "ignoring it", owner, ruleId,
                        name == null ? "no 'variable' key" : "'" + name + "'");
                continue;
            }
            result.add(new DamageScaling(
                    variable,
                    doubleOr(json, "perPoint", 0.0),
                    Math.max(0.0, doubleOr(json, "minMultiplier", 0.0)),
                    Math.max(0.0, doubleOr(json, "maxMultiplier", Double.MAX_VALUE))));
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private static @NotNull SoundCues parseSounds(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        if (declared == null || !declared.isJsonObject()) {
            return SoundCues.NONE;
        }
        JsonObject json = declared.getAsJsonObject();
        return new SoundCues(
                parseSound(owner, ruleId, "stack", first(json, "stack", "perStack")),
                parseSound(owner, ruleId, "maxStack", first(json, "maxStack", "onMaxStack")),
                parseSound(owner, ruleId, "apply", first(json, "apply", "onApply")));
    }

    private static @Nullable SoundCue parseSound(
            @NotNull String owner,
            @NotNull String ruleId,
            @NotNull String cue,
            @Nullable JsonElement declared) {
        if (declared == null || declared.isJsonNull()) {
            return null;
        }
        String rawId = null;
        float volume = 1.0F;
        float pitch = 1.0F;
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            rawId = declared.getAsString();
        } else if (declared.isJsonObject()) {
            JsonObject json = declared.getAsJsonObject();
            rawId = stringOrNull(json, "sound");
            volume = Math.max(0.0F, floatOr(json, "volume", volume));
            pitch = Math.max(0.01F, floatOr(json, "pitch", pitch));
        }
        ResourceLocation id = rawId == null ? null : ResourceLocation.m_135820_(rawId);
        if (id == null) {
            LOGGER.warn("[{}] combat rule '{}' has invalid {} sound '{}'", owner, ruleId, cue, rawId);
            return null;
        }
        return new SoundCue(owner, ruleId, id, volume, pitch);
    }

    public static @NotNull VisualEffect parseVisuals(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        return parseVisuals(owner, ruleId, declared, null);
    }

    /**
     * @param gun the gun the visuals apply to, or null when it is not known; it only decides which
     *        warning an unresolved texture gets when it names a shipped preset.
     */
    public static @NotNull VisualEffect parseVisuals(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared,
            @Nullable String gun) {
        if (declared == null || !declared.isJsonObject()) {
            return VisualEffect.NONE;
        }
        JsonObject json = declared.getAsJsonObject();
        int commonPriority = intOr(json, "priority", 0);
        ResourceLocation texture = null;
        String rawTexture = stringOrNull(json, "texture");
        if (rawTexture != null) {
            texture = GunTexture.resolve(rawTexture, gun).orElse(null);
            if (texture == null) {
                if (gun != null && ShippedSkins.isPreset(rawTexture)) {
                    LOGGER.warn("[{}] '{}' asks for texture preset '{}', which gun '{}' has no shipped "
                            + "art for; leaving the gun's own texture in place",
                            owner, ruleId, rawTexture, gun);
                } else {
                    LOGGER.warn("[{}] combat rule '{}' has invalid visual texture '{}'",
                            owner, ruleId, rawTexture);
                }
            }
        }
        GunOverlay overlay = parseOverlay(owner, ruleId, json.get("overlay"));
        BulletTint bullet = parseBulletTint(
                owner, ruleId, json.has("bullet") ? json.get("bullet") : json.get("bulletColor"));
        int texturePriority = intOr(json, "texturePriority", commonPriority);
        int overlayPriority = nestedPriority(json.get("overlay"), commonPriority);
        int bulletPriority = nestedPriority(
                json.has("bullet") ? json.get("bullet") : json.get("bulletColor"),
                commonPriority);
        return new VisualEffect(texture, overlay, bullet, texturePriority, overlayPriority, bulletPriority);
    }

    private static int nestedPriority(@Nullable JsonElement declared, int fallback) {
        return declared != null && declared.isJsonObject()
                ? intOr(declared.getAsJsonObject(), "priority", fallback)
                : fallback;
    }

    private static @Nullable GunOverlay parseOverlay(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        if (declared == null || declared.isJsonNull()) {
            return null;
        }
        int defaultSeed = Objects.hash(owner, ruleId);
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            String id = declared.getAsString();
            GunOverlayPreset preset = GunOverlayPreset.byId(id);
            if (preset != null) {
                return preset.toOverlay(defaultSeed, null, null);
            }
            GunOverlayEffect effect = GunOverlayEffect.byId(id);
            if (effect != null) {
                return GunOverlay.of(effect, defaultSeed);
            }
            LOGGER.warn("[{}] combat rule '{}' has unknown visual overlay '{}'", owner, ruleId, id);
            return null;
        }
        if (!declared.isJsonObject()) {
            return null;
        }
        JsonObject json = declared.getAsJsonObject();
        int seed = intOr(json, "seed", defaultSeed);
        GunOverlayPreset preset = GunOverlayPreset.byId(stringOrNull(json, "preset"));
        GunOverlay base = preset == null ? null : preset.toOverlay(seed, null, null);
        if (base == null) {
            GunOverlayEffect effect = GunOverlayEffect.byId(stringOrNull(json, "effect"));
            if (effect != null) {
                base = GunOverlay.of(effect, seed);
            }
        }
        if (base == null) {
            LOGGER.warn("[{}] combat rule '{}' visual overlay requires a known preset or effect", owner, ruleId);
            return null;
        }
        return new GunOverlay(
                base.effect(),
                colorOr(json.get("colorA"), base.colorA()),
                colorOr(json.get("colorB"), base.colorB()),
                floatOr(json, "speed", base.speed()),
                floatOr(json, "intensity", base.intensity()),
                floatOr(json, "scale", base.scale()),
                floatOr(json, "pixelation", base.pixelation()),
                seed);
    }

    private static @Nullable BulletTint parseBulletTint(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        if (declared == null || declared.isJsonNull()) {
            return null;
        }
        JsonElement colorElement = declared;
        float intensity = 1.0F;
        int parts = 15;
        BulletTint.BlendMode blend = BulletTint.BlendMode.REPLACE;
        if (declared.isJsonObject()) {
            JsonObject json = declared.getAsJsonObject();
            colorElement = json.get("color");
            intensity = Math.max(0.0F, Math.min(1.0F, floatOr(json, "intensity", intensity)));
            String rawParts = stringOrNull(json, "parts");
            if (rawParts != null) {
                OptionalInt parsedParts = BulletTint.parseParts(rawParts);
                if (parsedParts.isEmpty()) {
                    LOGGER.warn("[{}] combat rule '{}' visual bullet has invalid parts '{}'",
                            owner, ruleId, rawParts);
                    return null;
                }
                parts = parsedParts.getAsInt();
            }
            String rawBlend = stringOrNull(json, "blend");
            blend = BulletTint.BlendMode.parse(rawBlend);
            if (rawBlend != null && !blend.serializedName().equalsIgnoreCase(rawBlend.trim())) {
                LOGGER.warn("[{}] combat rule '{}' visual bullet has invalid blend '{}'",
                        owner, ruleId, rawBlend);
                return null;
            }
        }
        OptionalInt color = parseColor(colorElement);
        if (color.isEmpty()) {
            LOGGER.warn("[{}] combat rule '{}' visual bullet requires a valid color", owner, ruleId);
            return null;
        }
        return new BulletTint(color.getAsInt(), intensity, parts, blend);
    }

    private static int colorOr(@Nullable JsonElement declared, int fallback) {
        return parseColor(declared).orElse(fallback);
    }

    private static @NotNull OptionalInt parseColor(@Nullable JsonElement declared) {
        if (declared == null || !declared.isJsonPrimitive()) {
            return OptionalInt.empty();
        }
        if (declared.getAsJsonPrimitive().isNumber()) {
            int value = declared.getAsInt();
            return value >= 0 && value <= 0xFFFFFF ? OptionalInt.of(value) : OptionalInt.empty();
        }
        return GunOverlay.parseColor(declared.getAsString());
    }

    private static @Nullable JsonElement first(
            @NotNull JsonObject json,
            @NotNull String primary,
            @NotNull String alias) {
        return json.has(primary) ? json.get(primary) : json.get(alias);
    }

    private static @NotNull List<MobEffectGrant> parseMobEffects(
            @NotNull String owner,
            @NotNull String ruleId,
            @Nullable JsonElement declared) {
        if (declared == null || declared.isJsonNull()) {
            return List.of();
        }
        List<MobEffectGrant> effects = new ArrayList<>();
        if (declared.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
                parseMobEffect(owner, ruleId, entry.getKey(), entry.getValue(), effects);
            }
        } else if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject json = element.getAsJsonObject();
                String effectId = stringOrNull(json, "effect");
                if (effectId != null) {
                    parseMobEffect(owner, ruleId, effectId, json, effects);
                }
            }
        } else {
            LOGGER.warn("[{}] combat rule '{}' effects.mobEffects must be an object or array",
                    owner, ruleId);
        }
        return effects.isEmpty() ? List.of() : List.copyOf(effects);
    }
}
