package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.expr.Expression;
import org.slf4j.Logger;

public enum PBEventCombatRules {
    ;

    private static final Logger LOGGER;

    public enum VariableOperation {ADD, SET, MAX, MIN;
        @Nullable private static VariableOperation parse(@Nullable String raw) {
            if (raw==null) return ADD;
            try {
                return valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }
    public record VariableRef(
            VariableScope scope,
            String name
    ) {
        @Nullable
        private static VariableRef parse(
                @NotNull final String declared,
                @NotNull final com.google.gson.JsonObject json,
                @NotNull final String owner,
                @NotNull final String ruleId
        ) {
            String name=declared.trim();
            VariableScope scope=scopeOrMagazine(stringOrNull(json,"scope"),owner,ruleId,name,false);
            int separator=name.indexOf('.');
            if (separator>0) {
                scope=scopeOrMagazine(name.substring(0,separator),owner,ruleId,name,true);
                name=name.substring(separator+1);
            }
            return name.isBlank()?null:new VariableRef(scope,name);
        }
    }
    public record VariableCondition(
            VariableRef variable,
            @Nullable Double min,
            @Nullable Double max,
            @Nullable Double equals
    ) {
        public boolean matches(final double value) {
            return (min==null||value>=min)&&(max==null||value<=max)&&
                    (equals==null||Double.compare(value,equals)==0);
        }
    }

    public record WorldSnapshot(
            boolean known,
            boolean positional,
            double y,
            TimeOfDay timeOfDay,
            @Nullable ResourceLocation dimension,
            int lightLevel,
            boolean skyVisible,
            Weather weather,
            @Nullable ResourceLocation biome,
            Set<ResourceLocation> biomeTags
    ) {
        public static final WorldSnapshot UNKNOWN = new WorldSnapshot(
                false, false, 0, TimeOfDay.DAY, null, -1, false,
                Weather.CLEAR, null, Set.of()
        );

        public WorldSnapshot {
            biomeTags=biomeTags.isEmpty()?Set.of():Set.copyOf(biomeTags);
        }
    }

    @FunctionalInterface
    public interface EventCounter {
        EventCounter NONE = (signal, scope, withinTicks) -> 0;

        int count(@NotNull TimerSignal signal, @NotNull EventScope scope, int withinTicks);

        @NotNull
        default TargetWindowMetrics targetMetrics(@NotNull final TargetWindowSpec spec, @Nullable final UUID currentTarget) {
            return TargetWindowMetrics.EMPTY;
        }
    }

    public record RegistryReference(
            boolean tag,
            ResourceLocation id
    ) {}

    public record ReferenceSelection(
            List<RegistryReference> allOf,
            List<RegistryReference> anyOf,
            List<RegistryReference> noneOf
    ) {
        private static final ReferenceSelection EMPTY = new ReferenceSelection(List.of(), List.of(), List.of());

        public ReferenceSelection {
            allOf=List.copyOf(allOf);
            anyOf=List.copyOf(anyOf);
            noneOf=List.copyOf(noneOf);
        }

        public boolean isEmpty() {
            return this.allOf.isEmpty()&&this.anyOf.isEmpty()&&this.noneOf.isEmpty();
        }
    }

    @NotNull
    private static List<VariableCondition> parseVariableConditions(
            @Nullable final JsonElement declared,
            @NotNull final String owner,
            @NotNull final String ruleId
    ) {
        if (declared==null||!declared.isJsonObject()) return List.of();
        final List<VariableCondition> result=new ArrayList<>();
        for (final Map.Entry<String, JsonElement> entry:declared.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            final JsonObject json=entry.getValue().getAsJsonObject();
            final VariableRef variable=VariableRef.parse(entry.getKey(),json,owner,ruleId);
            if (variable==null) {
                LOGGER.warn("[{}] combat rule '{}' has a variable condition named '{}', which leaves no variable name once its scope prefix is removed; ignoring it",owner,ruleId,entry.getKey());
                continue;
            }
            result.add(new VariableCondition(variable,Conditions.optionalDouble(json,"min"),
                    Conditions.optionalDouble(json,"max"),Conditions.optionalDouble(json,"equals")));
        }
        return result.isEmpty()?List.of():List.copyOf(result);
    }

    public record VariableMutation(
            VariableRef variable,
            VariableOperation operation,
            Expression value
    ) {}

    /* A change to one of the declared resource pools. The pool's index is cached against the pool
    registration generation and looked up again whenever that generation changes.*/
    public static final class ResourceChange {
        private final ResourceLocation pool;
        private final Expression amount;
        private final boolean set;
        private volatile long resolvedGeneration = -1L;
        private volatile int index = -1;

        private ResourceChange(
                @NotNull final ResourceLocation pool,
                @NotNull final Expression amount,
                final boolean set
        ) {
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

        public int index() {
            final long generation = PBEventResourcePools.generation();
            if (resolvedGeneration != generation) {
                this.index = PBEventResourcePools.indexOf(this.pool);
                this.resolvedGeneration = generation;
            }
            return this.index;
        }
    }

    @NotNull
    private static List<ResourceChange> parseResourceChanges(
            @Nullable final JsonElement declared,
            @NotNull final String owner,
            @NotNull final String ruleId
    ) {
        if (declared==null||!declared.isJsonObject()) return List.of();
        final List<ResourceChange> result=new ArrayList<>();
        for (final Map.Entry<String, JsonElement> entry:declared.getAsJsonObject().entrySet()) {
            final ResourceLocation pool=ResourceLocation.m_135820_(entry.getKey());
            if (pool==null) {
                LOGGER.warn("[{}] combat rule '{}' resourceChanges key '{}' is not a resource location, ignoring",owner,ruleId,entry.getKey());
                continue;
            }
            final JsonElement value=entry.getValue();
            // An object with a "set" key assigns the pool instead of adding to it
            final boolean set=value.isJsonObject()&&value.getAsJsonObject().has("set");
            final JsonElement declaredAmount=value.isJsonObject()?value.getAsJsonObject().get(set?"set":"amount"):value;
            final Expression amount=expression(declaredAmount,0.0,owner,ruleId,"resourceChanges."+entry.getKey());
            if (amount!=null) result.add(new ResourceChange(pool,amount,set));
        }
        return result.isEmpty()?List.of():List.copyOf(result);
    }

    public record DamageScaling(
            VariableRef variable,
            double perPoint,
            double minMultiplier,
            double maxMultiplier
    ) {}

    /**
     * Spends a fixed number of stacks. With partial set, a shortfall spends whatever is available instead of nothing.
     */
    public record SpendStacks(
            int amount,
            boolean partial
    ) {
        public int resolve(final int available) {
            if (available<=0) return 0;
            if (available>=amount) return amount;
            return partial?available:0;
        }

        @Nullable
        private static SpendStacks parse(
                @Nullable final JsonElement declared,
                @NotNull final String owner,
                @NotNull final String ruleId
        ) {
            if (declared==null||declared.isJsonNull()) return null;
            final int amount;
            final boolean partial;
            if (declared.isJsonPrimitive()&&declared.getAsJsonPrimitive().isNumber()) {
                amount=declared.getAsInt();
                partial=false;
            } else if (declared.isJsonObject()) {
                final JsonObject json=declared.getAsJsonObject();
                amount=intOr(json,"amount",0);
                partial=booleanOr(json,"partial",false);
            } else {
                LOGGER.warn("[{}] combat rule '{}' has a spendStacks that is neither a number nor an object, ignoring it",owner,ruleId);
                return null;
            }
            if (amount<=0) {
                LOGGER.warn("[{}] combat rule '{}' has spendStacks {}, which must be a positive count, ignoring it",owner,ruleId,amount);
                return null;
            }
            return new SpendStacks(amount,partial);
        }
    }

    /**
     * How many times a round is used; at least two.
     */
    public record RepeatRound(int uses) {
        @Nullable
        private static RepeatRound parse(
                @Nullable final JsonElement declared,
                @NotNull final String owner,
                @NotNull final String ruleId
        ) {
            if (declared==null||declared.isJsonNull()) return null;
            final int uses;
            if (declared.isJsonPrimitive()&&declared.getAsJsonPrimitive().isNumber()) {
                uses=declared.getAsInt();
            } else if (declared.isJsonObject()) {
                final JsonElement value=declared.getAsJsonObject().get("uses");
                if (value==null||!value.isJsonPrimitive()||!value.getAsJsonPrimitive().isNumber()) {
                    LOGGER.warn("[{}] combat rule '{}' repeatRound.uses must be a number, ignoring",owner,ruleId);
                    return null;
                }
                uses=value.getAsInt();
            } else {
                LOGGER.warn("[{}] combat rule '{}' repeatRound must be a number or object, ignoring",owner,ruleId);
                return null;
            }
            if (uses<=1) LOGGER.warn("[{}] combat rule '{}' repeatRound must declare at least 2 uses, ignoring",owner,ruleId);
            return uses>1?new RepeatRound(uses):null;
        }
    }

    /**
     * The probability a rule actually fires on an eligible shot.
     */
    public record ChanceGate(double base,double perLuck,double min,double max) {
        private static final ChanceGate ALWAYS = new ChanceGate(1,0,0,1);

        @NotNull
        private static ChanceGate parse(@Nullable final JsonElement declared) {
            if (declared==null||declared.isJsonNull()) return ALWAYS;
            if (declared.isJsonPrimitive()&&declared.getAsJsonPrimitive().isNumber()) {
                return new ChanceGate(declared.getAsDouble(),0,0,1);
            }
            if (!declared.isJsonObject()) return ALWAYS;
            final JsonObject json=declared.getAsJsonObject();
            final boolean percentage=json.has("percent");
            final double base=percentage?doubleOr(json,"percent",100)/100:doubleOr(json,"base",1);
            final double perLuck=json.has("luckPercent")?doubleOr(json,"luckPercent",0)/100:doubleOr(json,"perLuck",0);
            return new ChanceGate(base,perLuck,doubleOr(json,"min",0),doubleOr(json,"max",1));
        }

        public double resolve(final double luck) {
            return Math.max(this.min,Math.min(this.max,this.base+luck*this.perLuck));
        }

        public boolean isAlways() {
            return this.base>=1&&this.perLuck==0&&this.max>=1;
        }
    }
    public record ShotContext(
            long magazineId,
            int shotIndex,
            int repeatIndex,
            int ammoBefore,
            int ammoAfter
    ) {}
    /**
     * A minimum and/or maximum tick count.
     */
    public record TimerRange(@Nullable Long min, @Nullable Long max) {
        public boolean matches(final long value) {
            return value >= 0&&(this.min == null||value >= this.min)&&(this.max == null||value <= this.max);
        }
    }

    /**
     * The shooting player's own state.
     */
    public record PlayerSnapshot(
            boolean known,
            double healthFraction,
            double effectiveHealthFraction,
            boolean crouching,
            boolean sprinting,
            boolean airborne,
            boolean moving,
            long movingTicks,
            long stationaryTicks,
            long airborneTicks,
            double ammoFraction,
            boolean fullMagazine,
            boolean emptyMagazine,
            @Nullable String fireMode,
            @Nullable String fireModeType,
            long heldTicks,
            long continuousFireTicks,
            long stowedTicks,
            Map<TimerSignal, Long> timers,
            List<NearbySnapshot> nearby,
            WorldSnapshot world
    ) {
        private static final PlayerSnapshot UNKNOWN = new PlayerSnapshot(
                false, -1, -1, false, false, false,
                false, 0, 0, 0, -1,
                false, false, null, null, 0, 0, 0,
                Map.of(), List.of(), WorldSnapshot.UNKNOWN
        );

        public PlayerSnapshot(
                final boolean known,
                final double healthFraction,
                final double effectiveHealthFraction,
                final boolean crouching,
                final boolean sprinting,
                final boolean airborne,
                final boolean moving,
                final long movingTicks,
                final long stationaryTicks,
                final long airborneTicks,
                final double ammoFraction,
                final boolean fullMagazine,
                final boolean emptyMagazine,
                @Nullable final String fireMode,
                @Nullable final String fireModeType,
                final long heldTicks,
                final long continuousFireTicks,
                final long stowedTicks,
                @NotNull final Map<TimerSignal, Long> timers,
                @NotNull final List<NearbySnapshot> nearby
        ) {
            this(
                    known,
                    healthFraction,
                    effectiveHealthFraction,
                    crouching,
                    sprinting,
                    airborne,
                    moving,
                    movingTicks,
                    stationaryTicks,
                    airborneTicks,
                    ammoFraction,
                    fullMagazine,
                    emptyMagazine,
                    fireMode,
                    fireModeType,
                    heldTicks,
                    continuousFireTicks,
                    stowedTicks,
                    timers,
                    nearby,
                    WorldSnapshot.UNKNOWN
            );
        }

        public PlayerSnapshot {
            timers = timers.isEmpty()?Map.of():Map.copyOf(timers);
            nearby = nearby.isEmpty()?List.of():List.copyOf(nearby);
            fireMode = fireMode==null ? null:fireMode.toLowerCase(java.util.Locale.ROOT);
            fireModeType = fireModeType==null ? null:fireModeType.toLowerCase(java.util.Locale.ROOT);
        }

        public long ticksSince(@NotNull final TimerSignal signal) {
            return this.timers.getOrDefault(signal, -1L);
        }

        @Nullable
        public String fireMode() {
            return this.fireMode;
        }

        @Nullable
        public String fireModeType() {
            return this.fireModeType;
        }
    }
    public record NearbySnapshot(
            @NotNull EntityType<?> type,
            boolean hostile,
            double distanceSqr
    ) {
        @NotNull
        public EntityType<?> type() {
            return this.type;
        }
    }

    public enum RicochetMode {
        BLOCK_BOUNCE,
        ENTITY_CHAIN,
        ENTITY_REFLECT;

        @Nullable
        private static RicochetMode parse(@Nullable final String declared) {
            if (declared==null||declared.isBlank()) return null;
            try {
                return valueOf(declared.trim().toUpperCase(java.util.Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public enum OriginalHitType {
        BLOCK,
        ENTITY,
        MISS;

        @Nullable
        private static OriginalHitType parse(@Nullable final String declared) {
            if (declared==null||declared.isBlank()) return null;
            try {
                return valueOf(declared.trim().toUpperCase(java.util.Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public record ContinuationSnapshot(
            @Nullable RicochetMode ricochetMode,
            @Nullable OriginalHitType originalHitType,
            double penetrationDistance,
            @Nullable ResourceLocation penetratedBlock,
            Set<ResourceLocation> penetratedBlockTags
    ) {
        private static final ContinuationSnapshot NONE = new ContinuationSnapshot(null, null, -1,null,Set.of());

        public ContinuationSnapshot {
            penetratedBlockTags=penetratedBlockTags.isEmpty()?Set.of():Set.copyOf(penetratedBlockTags);
        }

        public ContinuationSnapshot(
                @Nullable final RicochetMode ricochetMode,
                @Nullable final OriginalHitType originalHitType,
                final double penetrationDistance
        ) {
            this(ricochetMode,originalHitType,penetrationDistance,null,Set.of());
        }

        @NotNull
        public static ContinuationSnapshot none() {
            return NONE;
        }

        public boolean matchesPenetratedBlock(@NotNull final ReferenceSelection selection) {
            if (selection.isEmpty()) return true;
            if (this.penetratedBlock==null) return false;
            for (final RegistryReference reference:selection.allOf()) {
                if (!this.isPenetratedBlock(reference)) return false;
            }
            if (!selection.anyOf().isEmpty()&&selection.anyOf().stream().noneMatch(this::isPenetratedBlock)) return false;
            return selection.noneOf().stream().noneMatch(this::isPenetratedBlock);
        }

        private boolean isPenetratedBlock(@NotNull final RegistryReference reference) {
            return reference.tag()
                    ?this.penetratedBlockTags.contains(reference.id())
                    :reference.id().equals(this.penetratedBlock);
        }
    }

    /**
     * The damage figures of a hit, raw and before and after mitigation.
     */
    public record DamageSnapshot(
            boolean known,
            double rawDamage,
            double preMitigationDamage,
            double postMitigationDamage,
            double mitigatedDamage,
            double overkillDamage,
            double projectedHealth,
            double projectedHealthFraction,
            double traitMultiplier,
            @Nullable DamageSource source,
            boolean delayed
    ) {
        @Nullable
        public DamageSource source() {
            return this.source;
        }

        private static final DamageSnapshot UNKNOWN = new DamageSnapshot(
                false,-1,-1,-1,-1,-1,-1,-1,-1,null,false
        );
    }

    public record Evaluation(
            boolean aiming,
            boolean stationary,
            long aimTicks,
            int ammo,
            int ammoBeforeShot,
            int shotIndex,
            int repeatIndex,
            long magazineId,
            int ammoBeforeReload,
            double distance,
            boolean headshot,
            boolean critical,
            boolean hit,
            boolean miss,
            int stacks,
            @Nullable HitRegion hitRegion,
            PlayerSnapshot player,
            TargetSnapshot target,
            EventCounter eventCounter,
            Set<TimerSignal> currentEvents,
            ContinuationSnapshot continuation,
            DamageSnapshot damage
    ) {
        public Evaluation {
            currentEvents=currentEvents.isEmpty()?Set.of():Set.copyOf(currentEvents);
        }

        public Evaluation(
                final boolean aiming,
                final boolean stationary,
                final long aimTicks,
                final int ammo,
                final int ammoBeforeShot,
                final int shotIndex,
                final int repeatIndex,
                final long magazineId,
                final int ammoBeforeReload,
                final double distance,
                final boolean headshot,
                final boolean critical,
                final boolean hit,
                final boolean miss,
                final int stacks
        ) {
            this(
                    aiming,
                    stationary,
                    aimTicks,
                    ammo,
                    ammoBeforeShot,
                    shotIndex,
                    repeatIndex,
                    magazineId,
                    ammoBeforeReload,
                    distance,
                    headshot,
                    critical,
                    hit,
                    miss,
                    stacks,
                    null,
                    PlayerSnapshot.UNKNOWN,
                    TargetSnapshot.UNKNOWN,
                    EventCounter.NONE,
                    Set.of(),
                    ContinuationSnapshot.NONE,
                    DamageSnapshot.UNKNOWN
            );
        }

        @NotNull
        public Evaluation withStacks(final int value) {
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    value,
                    this.hitRegion,
                    this.player,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    this.damage
            );
        }

        @NotNull
        public Evaluation withShot(@Nullable final ShotContext shot) {
            if (shot==null) return this;
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    shot.ammoAfter(),
                    shot.ammoBefore(),
                    shot.shotIndex(),
                    shot.repeatIndex(),
                    shot.magazineId(),
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    this.player,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    this.damage
            );
        }
        @NotNull
        public Evaluation withHitRegion(@NotNull final HitRegion value) {
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    value==HitRegion.HEAD,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    value,
                    this.player,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    this.damage
            );
        }
        @NotNull
        public Evaluation withPlayer(@NotNull final PlayerSnapshot value) {
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    value,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    this.damage
            );
        }
        @NotNull
        public Evaluation withTarget(@NotNull final TargetSnapshot value) {
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    this.player,
                    value,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    this.damage
            );
        }

        @NotNull
        public Evaluation withEventContext(@NotNull final EventCounter counter, @NotNull final Set<TimerSignal> current) {
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    this.player,
                    this.target,
                    counter,
                    current,
                    this.continuation,
                    this.damage
            );
        }

        @NotNull
        public Evaluation withContinuation(@NotNull final ContinuationSnapshot value) {
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    this.player,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    value,
                    this.damage
            );
        }

        @NotNull
        public Evaluation withDamage(@NotNull final DamageSnapshot value) {
            return new Evaluation(
                    this.aiming,
                    this.stationary,
                    this.aimTicks,
                    this.ammo,
                    this.ammoBeforeShot,
                    this.shotIndex,
                    this.repeatIndex,
                    this.magazineId,
                    this.ammoBeforeReload,
                    this.distance,
                    this.headshot,
                    this.critical,
                    this.hit,
                    this.miss,
                    this.stacks,
                    this.hitRegion,
                    this.player,
                    this.target,
                    this.eventCounter,
                    this.currentEvents,
                    this.continuation,
                    value
            );
        }
    }
}
