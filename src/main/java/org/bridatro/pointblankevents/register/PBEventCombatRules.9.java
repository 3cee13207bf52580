package org.bridatro.pointblankevents.register;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.essence.EssenceFlight;
import org.bridatro.pointblankevents.expr.Expression;
import org.bridatro.pointblankevents.pickup.OrbDrop;
import org.bridatro.pointblankevents.util.BulletTint;
import org.bridatro.pointblankevents.util.GunOverlay;
import org.slf4j.Logger;

public enum PBEventCombatRules {
    ;
    private static final Logger LOGGER;

    public enum ResetSignal {
        MISS, RELOAD, DRAW, AIM_STOP, DEATH;

        @Nullable
        public static ResetSignal parse(@Nullable String raw) {
            if (raw == null) return null;
            try {
                return ResetSignal.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public enum ActionTarget {
        SELF, TARGET;

        @Nullable
        public static ActionTarget parse(@Nullable String raw) {
            if (raw == null) return null;
            try {
                return ActionTarget.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public record VariableMutation(
            VariableRef variable,
            VariableOperation operation,
            Expression value
    ) {
    }

    public static final class ResourceChange {

        private final ResourceLocation pool;
        private final Expression amount;
        private final boolean set;
        private volatile long resolvedGeneration = -1L;
        private volatile int index = -1;

        private ResourceChange(@NotNull ResourceLocation pool, @NotNull Expression amount, boolean set) {
            this.pool = pool;
            this.amount = amount;
            this.set = set;
        }

        public ResourceLocation pool() {
            return pool;
        }

        public Expression amount() {
            return amount;
        }

        public boolean set() {
            return set;
        }

        public int index() {
            long generation = PBEventResourcePools.generation();
            if (resolvedGeneration != generation) {
                index = PBEventResourcePools.indexOf(pool);
                resolvedGeneration = generation;
            }
            return index;
        }

    }

    public record DamageScaling(
            VariableRef variable,
            double perPoint,
            double minMultiplier,
            double maxMultiplier
    ) {
    }

    public record Effect(
            Expression damageMultiplier,
            int restoreAmmo,
            double restoreAmmoFraction,
            double restoreAmmoCapacityMultiplier,
            int durationTicks,
            int maxStacks,
            int gainStacks,
            boolean trackStacks,
            boolean resetStacks,
            @Nullable SpendStacks spendStacks,
            double stackDecayPerSecond,
            int stackDecayDelayTicks,
            List<AttributeEffect> attributes,
            List<MobEffectGrant> mobEffects,
            List<ResourceLocation> functions,
            List<String> commands,
            SoundCues sounds,
            VisualEffect visuals,
            @Nullable EssenceFlight essence,
            @Nullable OrbDrop dropOrbs,
            @Nullable RepeatRound repeatRound,
            List<VariableMutation> variables,
            List<DamageScaling> damageScaling,
            List<ResourceChange> resourceChanges,
            PBEventRuleBreakers.RuleBreakers ruleBreakers
    ) {
        public boolean changesDamage() {
            return damageMultiplier != Expression.ONE || !damageScaling.isEmpty();
        }

        public boolean overfillsMagazine() {
            return restoreAmmoCapacityMultiplier > 1.0;
        }

        public boolean restoresAmmo() {
            return restoreAmmo > 0 || restoreAmmoFraction > 0.0;
        }

        public boolean isEmpty() {
            return damageMultiplier == Expression.ONE
                    && !restoresAmmo()
                    && !trackStacks
                    && spendStacks == null
                    && stackDecayPerSecond <= 0.0
                    && attributes.isEmpty()
                    && mobEffects.isEmpty()
                    && functions.isEmpty()
                    && commands.isEmpty()
                    && sounds.isEmpty()
                    && visuals.isEmpty()
                    && essence == null
                    && dropOrbs == null
                    && repeatRound == null
                    && variables.isEmpty()
                    && damageScaling.isEmpty()
                    && resourceChanges.isEmpty()
                    && ruleBreakers.isEmpty();
        }

        public boolean hasSustainedMobEffects() {
            for (MobEffectGrant grant : mobEffects) {
                if (grant.sustainable()) return true;
            }
            return false;
        }

        public boolean needsTracking(@NotNull ConditionProgram program) {
            return trackStacks
                    || spendStacks != null
                    || gainStacks > 1
                    || stackDecayPerSecond > 0.0
                    || !attributes.isEmpty()
                    || !visuals.isEmpty()
                    || !ruleBreakers.isEmpty()
                    || sounds.hasStackCue()
                    || program.hasStackCondition();
        }

        @Nullable
        public SpendStacks spendStacks() {
            return spendStacks;
        }

        @Nullable
        public EssenceFlight essence() {
            return essence;
        }

        @Nullable
        public OrbDrop dropOrbs() {
            return dropOrbs;
        }

        @Nullable
        public RepeatRound repeatRound() {
            return repeatRound;
        }
    }

    public record SoundCues(
            @Nullable SoundCue stack,
            @Nullable SoundCue maxStack,
            @Nullable SoundCue apply
    ) {
        private static final SoundCues NONE = new SoundCues(null, null, null);

        public boolean isEmpty() {
            return stack == null && maxStack == null && apply == null;
        }

        public boolean hasStackCue() {
            return stack != null || maxStack != null;
        }

        @NotNull
        public List<SoundCue> values() {
            List<SoundCue> result = new ArrayList<>(3);
            if (stack != null) result.add(stack);
            if (maxStack != null) result.add(maxStack);
            if (apply != null) result.add(apply);
            return result;
        }

        @Nullable
        public SoundCue stack() {
            return stack;
        }

        @Nullable
        public SoundCue maxStack() {
            return maxStack;
        }

        @Nullable
        public SoundCue apply() {
            return apply;
        }
    }

    public static final class SoundCue {
        private final String owner;
        private final String ruleId;
        private final ResourceLocation soundId;
        private final float volume;
        private final float pitch;
        private volatile boolean resolved;
        @Nullable
        private volatile SoundEvent sound;

        private SoundCue(
                @NotNull String owner,
                @NotNull String ruleId,
                @NotNull ResourceLocation soundId,
                float volume,
                float pitch
        ) {
            this.owner = owner;
            this.ruleId = ruleId;
            this.soundId = soundId;
            this.volume = volume;
            this.pitch = pitch;
        }

        @Nullable
        public SoundEvent sound() {
            if (!resolved) {
                sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
                if (sound == null) {
                    LOGGER.warn("[{}] combat rule '{}' references unknown sound '{}'", owner, ruleId, soundId);
                }
                resolved = true;
            }
            return sound;
        }

        public ResourceLocation soundId() {
            return soundId;
        }

        public float volume() {
            return volume;
        }

        public float pitch() {
            return pitch;
        }

    }

    public record VisualEffect(
            @Nullable ResourceLocation texture,
            @Nullable GunOverlay overlay,
            @Nullable BulletTint bullet,
            int texturePriority,
            int overlayPriority,
            int bulletPriority
    ) {
        private static final VisualEffect NONE = new VisualEffect(null, null, null, 0, 0, 0);

        public VisualEffect(
                @Nullable ResourceLocation texture,
                @Nullable GunOverlay overlay,
                @Nullable BulletTint bullet
        ) {
            this(texture, overlay, bullet, 0, 0, 0);
        }

        public boolean isEmpty() {
            return texture == null && overlay == null && bullet == null;
        }

        @Nullable
        public ResourceLocation texture() {
            return texture;
        }

        @Nullable
        public GunOverlay overlay() {
            return overlay;
        }

        @Nullable
        public BulletTint bullet() {
            return bullet;
        }
    }

    public record Rule(
            String owner,
            String id,
            int index,
            Trigger trigger,
            Conditions conditions,
            ConditionProgram program,
            Effect effect,
            Set<ResetSignal> resetOn,
            boolean whenSelected,
            ChanceGate chance,
            int cooldownTicks,
            int priority,
            StackingPolicy stacking,
            @Nullable String stackGroup,
            double stackGroupCap,
            @Nullable String cooldownGroup,
            TraitSynergy synergy,
            @Nullable ResourceLocation ability,
            TraitSelector source,
            Set<ResourceLocation> orbKinds,
            StowedMode whileStowed
    ) {
        public String key() {
            return owner + "|" + id + "|" + index;
        }

        public boolean answersActivations() {
            return trigger == Trigger.TRAIT_ACTIVATED;
        }

        public boolean answersOrb(@NotNull ResourceLocation kind) {
            return orbKinds.isEmpty() || orbKinds.contains(kind);
        }

        public boolean answersActivation(
                @NotNull String activatedOwner,
                @Nullable ResourceLocation activatedTrait,
                @NotNull Set<String> activatedCategories
        ) {
            if (owner.equals(activatedOwner)) return false;
            if (source.isEmpty()) return true;
            return source.matchesAny(activatedTrait == null ? Set.of() : Set.of(activatedTrait), activatedCategories);
        }

        public boolean hasSynergy() {
            return synergy != TraitSynergy.ALWAYS;
        }

        public boolean runsWhileStowed() {
            return whileStowed != StowedMode.NEVER;
        }

        public boolean runsWhileHeld() {
            return whileStowed != StowedMode.ONLY;
        }

        public double demandedNearbyRadius() {
            return conditions.demandedNearbyRadius();
        }

        public boolean demandsPenetratedBlock() {
            return conditions.demandsPenetratedBlock();
        }

        public boolean demandsWorld() {
            return conditions.demandsWorld();
        }

        public boolean demandsWorldPosition() {
            return conditions.demandsWorldPosition();
        }

        @NotNull
        public String damageGroup() {
            return stackGroup == null ? key() : stackGroup;
        }

        @Nullable
        public String stackGroup() {
            return stackGroup;
        }

        @Nullable
        public String cooldownGroup() {
            return cooldownGroup;
        }

        @Nullable
        public ResourceLocation ability() {
            return ability;
        }
    }

    public static final class AttributeEffect {
        private final String owner;
        private final String ruleId;
        private final ResourceLocation attributeId;
        private final double amount;
        private final AttributeModifier.Operation operation;
        private volatile boolean resolved;
        @Nullable
        private volatile Attribute attribute;

        private AttributeEffect(
                String owner,
                String ruleId,
                ResourceLocation attributeId,
                double amount,
                AttributeModifier.Operation operation
        ) {
            this.owner = owner;
            this.ruleId = ruleId;
            this.attributeId = attributeId;
            this.amount = amount;
            this.operation = operation;
        }

        @Nullable
        public Attribute attribute() {
            if (!resolved) {
                attribute = ForgeRegistries.ATTRIBUTES.getValue(attributeId);
                if (attribute == null) {
                    LOGGER.warn("[{}] combat rule '{}' references unknown attribute '{}'", owner, ruleId, attributeId);
                }
                resolved = true;
            }
            return attribute;
        }

        public ResourceLocation attributeId() {
            return attributeId;
        }

        public double amount() {
            return amount;
        }

        public AttributeModifier.Operation operation() {
            return operation;
        }
    }

    public static final class MobEffectGrant {
        private final String owner;
        private final String ruleId;
        private final ResourceLocation effectId;
        private final Expression durationTicks;
        private final Expression amplifier;
        private final boolean ambient;
        private final boolean particles;
        private final boolean icon;
        private final ActionTarget target;
        private final boolean sustain;
        private volatile boolean resolved;
        @Nullable
        private volatile MobEffect effect;

        private MobEffectGrant(
                String owner,
                String ruleId,
                ResourceLocation effectId,
                Expression durationTicks,
                Expression amplifier,
                boolean ambient,
                boolean particles,
                boolean icon,
                ActionTarget target,
                boolean sustain
        ) {
            this.owner = owner;
            this.ruleId = ruleId;
            this.effectId = effectId;
            this.durationTicks = durationTicks;
            this.amplifier = amplifier;
            this.ambient = ambient;
            this.particles = particles;
            this.icon = icon;
            this.target = target;
            this.sustain = sustain;
        }

        @Nullable
        public MobEffect effect() {
            if (!resolved) {
                effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
                if (effect == null) {
                    LOGGER.warn("[{}] combat rule '{}' references unknown mob effect '{}'", owner, ruleId, effectId);
                }
                resolved = true;
            }
            return effect;
        }

        public ResourceLocation effectId() {
            return effectId;
        }

        public Expression durationTicks() {
            return durationTicks;
        }

        public Expression amplifier() {
            return amplifier;
        }

        public boolean sustain() {
            return sustain;
        }

        public boolean sustainable() {
            return sustain && target != ActionTarget.TARGET;
        }

        public boolean ambient() {
            return ambient;
        }

        public boolean particles() {
            return particles;
        }

        public boolean icon() {
            return icon;
        }

        public ActionTarget target() {
            return target;
        }
    }
}
