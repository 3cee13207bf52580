/*
 * Declares every gun-mechanics tuning value as one ForgeConfigSpec and exposes each through a
 * static typed getter. A static initializer walks a single ForgeConfigSpec.Builder through named
 * sections with push and pop. It defines each key with a default, plus an inclusive range for
 * numbers, stores the returned handles in private static finals, and builds SPEC last. Callers
 * register SPEC with Forge and read settings only through the getters. Paired bounds (bonus
 * spread, ADS speed, recoil, TNT fuse) are reordered by their getters so the reported minimum
 * never exceeds the maximum.
 */
package org.bridatro.pointblankevents.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * An enum whose constant list is empty (the lone semicolon) has no instances and cannot be
 * instantiated or subclassed, so the type serves only as a holder for the static spec, the handles
 * and the getters.
 */
public enum PBEventsConfig {
	;

    /**
     * Assigned once, as the last step of the static initializer, after every define call.
     * Registering it with Forge is what ties the handles below to a loaded file, so the getters
     * need that registration to have happened before they are read.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each handle below is final and assigned exactly once in the static initializer. Keeping them
     * private forces every read through a getter, which is where reordering of min/max pairs,
     * squaring and narrowing to float are applied.
     */
    private static final ForgeConfigSpec.IntValue BONUS_BULLET_MAX_EXTRA;
    private static final ForgeConfigSpec.DoubleValue BONUS_BULLET_SPREAD_MULT;
    private static final ForgeConfigSpec.DoubleValue BONUS_BULLET_SPREAD_MAX;
    private static final ForgeConfigSpec.DoubleValue BONUS_BULLET_SPREAD_MIN;
    /**
     * All five debug switches default to false and are defined together in the debug section.
     * DEBUG_FIRE_RATE_LOG is declared further down beside the fire-rate fields: only the define
     * order in the static block shapes the file, not the order of these declarations.
     */
    private static final ForgeConfigSpec.BooleanValue DEBUG_BONUS_PROJECTILES_LOG;
    private static final ForgeConfigSpec.BooleanValue DEBUG_BONUS_PROJECTILES_GLOWING;
    private static final ForgeConfigSpec.BooleanValue DEBUG_BONUS_HITSCAN_LOG;
    private static final ForgeConfigSpec.BooleanValue DEBUG_RICOCHET_LOG;

    /**
     * Read only as a pair: adsSpeedMin and adsSpeedMax narrow both to float and swap them if the
     * file has them misordered.
     */
    private static final ForgeConfigSpec.DoubleValue ADS_SPEED_MIN;
    private static final ForgeConfigSpec.DoubleValue ADS_SPEED_MAX;

    /**
     * The switch plus three amounts. The amounts are stored as factors per point of recoil
     * amplitude, and their getters return them unscaled and without checking the switch.
     */
    private static final ForgeConfigSpec.BooleanValue BLOOM_ENABLED;
    private static final ForgeConfigSpec.DoubleValue BLOOM_PER_SHOT_PER_AMPLITUDE;
    private static final ForgeConfigSpec.DoubleValue BLOOM_MAX_PER_AMPLITUDE;
    private static final ForgeConfigSpec.DoubleValue BLOOM_DECAY_TICKS_PER_SHOT;

    /**
     * The declared ranges (floor 0 to 1, ceiling 1 to 1000) already keep the floor at or below the
     * ceiling. The getters still reorder them, like the other pairs.
     */
    private static final ForgeConfigSpec.DoubleValue RECOIL_MIN_MULTIPLIER;
    private static final ForgeConfigSpec.DoubleValue RECOIL_MAX_MULTIPLIER;

    /**
     * A leg boundary as a percentage of bounding-box height, followed by four region multipliers,
     * each accepted anywhere from 0 to 100.
     */
    private static final ForgeConfigSpec.DoubleValue DEFAULT_LEG_BOUNDARY_PERCENT;
    private static final ForgeConfigSpec.DoubleValue HEAD_DAMAGE_MULTIPLIER;
    private static final ForgeConfigSpec.DoubleValue TORSO_DAMAGE_MULTIPLIER;
    private static final ForgeConfigSpec.DoubleValue LEG_DAMAGE_MULTIPLIER;
    private static final ForgeConfigSpec.DoubleValue UNKNOWN_DAMAGE_MULTIPLIER;
    /**
     * Also drives entitySearchPadding, so changing this key's range changes the broad-phase
     * padding derived from it.
     */
    private static final ForgeConfigSpec.DoubleValue HITBOX_INFLATION;
    private static final ForgeConfigSpec.DoubleValue MAX_SHOOTING_DISTANCE_CEILING;
    /**
     * Shot-safety group: a shared follow-up budget per shot, then the server fire-rate check with
     * its burst and percentage tolerances.
     */
    private static final ForgeConfigSpec.IntValue MAX_CONTINUATIONS_PER_SHOT;
    private static final ForgeConfigSpec.BooleanValue SERVER_FIRE_RATE_CHECK;
    private static final ForgeConfigSpec.IntValue FIRE_RATE_BURST_TOLERANCE;
    private static final ForgeConfigSpec.DoubleValue FIRE_RATE_TOLERANCE_PERCENT;
    private static final ForgeConfigSpec.BooleanValue DEBUG_FIRE_RATE_LOG;

    /**
     * Hit-scan ricochet limits. Counts are ints, while range, angles, lengths and the damage
     * ceiling are doubles.
     */
    private static final ForgeConfigSpec.IntValue RICOCHET_MAX_BOUNCES;
    private static final ForgeConfigSpec.IntValue RICOCHET_MAX_CHAINS;
    private static final ForgeConfigSpec.IntValue RICOCHET_MAX_SEGMENTS_PER_SHOT;
    private static final ForgeConfigSpec.DoubleValue RICOCHET_MAX_CHAIN_RANGE;
    private static final ForgeConfigSpec.DoubleValue RICOCHET_CLUMP_ANGLE_DEG;
    private static final ForgeConfigSpec.DoubleValue RICOCHET_CLUMP_DISTANCE;
    private static final ForgeConfigSpec.DoubleValue RICOCHET_MIN_SEGMENT_LENGTH;
    private static final ForgeConfigSpec.DoubleValue RICOCHET_MAX_SCATTER_DEGREES;
    private static final ForgeConfigSpec.DoubleValue RICOCHET_MAX_DAMAGE_MULTIPLIER;
    /**
     * Physical-projectile bounce settings live in their own section, separate from the hit-scan
     * ricochet caps above, even though one leaf name repeats between them.
     */
    private static final ForgeConfigSpec.BooleanValue PHYSICAL_PROJECTILE_RICOCHET_ENABLED;
    private static final ForgeConfigSpec.IntValue PHYSICAL_PROJECTILE_MAX_BOUNCES;
    private static final ForgeConfigSpec.IntValue PHYSICAL_PROJECTILE_MAX_SEGMENTS;
    private static final ForgeConfigSpec.BooleanValue PHYSICAL_PROJECTILE_SLIME_BOUNCE_ENABLED;
    /**
     * Ballistics group: how wallbang and ricochet interact on a block hit, plus the wallbang and
     * pierce caps and the penetration depth.
     */
    private static final ForgeConfigSpec.BooleanValue WALLBANG_RICOCHET_MUTUALLY_EXCLUSIVE;
    private static final ForgeConfigSpec.EnumValue<WallbangRicochetPriority> WALLBANG_RICOCHET_PRIORITY;
    private static final ForgeConfigSpec.IntValue WALLBANG_MAX_PER_SHOT;
    private static final ForgeConfigSpec.IntValue PIERCING_MAX_PER_SHOT;
    private static final ForgeConfigSpec.DoubleValue WALLBANG_PENETRATION_DEPTH;

    /**
     * Audio values are stored as doubles and handed out as floats by their getters.
     */
    private static final ForgeConfigSpec.BooleanValue RICOCHET_SOUND_FIRST_ONLY;
    private static final ForgeConfigSpec.DoubleValue RICOCHET_SOUND_VOLUME;
    private static final ForgeConfigSpec.DoubleValue RICOCHET_SOUND_PITCH_BASE;
    private static final ForgeConfigSpec.DoubleValue RICOCHET_SOUND_PITCH_JITTER;

    /**
     * TNT group. The two fuse bounds are independent keys that the getters reorder.
     */
    private static final ForgeConfigSpec.BooleanValue SHOOT_TNT_ENABLED;
    private static final ForgeConfigSpec.IntValue SHOOT_TNT_FUSE_MIN_TICKS;
    private static final ForgeConfigSpec.IntValue SHOOT_TNT_FUSE_MAX_TICKS;
    private static final ForgeConfigSpec.BooleanValue SHOOT_TNT_PRIME_SOUND;

    /**
     * Grenade group: two switches and two percentage bonuses, each bonus kept as a raw percent.
     */
    private static final ForgeConfigSpec.BooleanValue SHOOT_GRENADE_ENABLED;
    private static final ForgeConfigSpec.BooleanValue SHOOT_GRENADE_DETONATE;
    private static final ForgeConfigSpec.DoubleValue SHOOT_GRENADE_AOE_BONUS_PERCENT;
    private static final ForgeConfigSpec.DoubleValue SHOOT_GRENADE_DAMAGE_BONUS_PERCENT;

    /**
     * A master switch followed by one switch per interaction. No getter here combines the master
     * with the individual keys; each getter returns its own key alone.
     */
    private static final ForgeConfigSpec.BooleanValue ENV_INTERACTION_ENABLED;
    private static final ForgeConfigSpec.BooleanValue ENV_DRIPSTONE_FALL;
    private static final ForgeConfigSpec.BooleanValue ENV_BREAK_COBWEB;
    private static final ForgeConfigSpec.BooleanValue ENV_BREAK_SCAFFOLDING;
    private static final ForgeConfigSpec.BooleanValue ENV_BREAK_STRING;
    private static final ForgeConfigSpec.BooleanValue ENV_BREAK_DECORATED_POT;
    private static final ForgeConfigSpec.BooleanValue ENV_BREAK_FLOWER;
    private static final ForgeConfigSpec.BooleanValue ENV_ACTIVATE_TARGET;
    private static final ForgeConfigSpec.BooleanValue ENV_PRESS_BUTTON;
    private static final ForgeConfigSpec.BooleanValue ENV_TOGGLE_LEVER;
    private static final ForgeConfigSpec.BooleanValue ENV_RING_BELL;
    /**
     * The only numeric key in the environment section. Its range starts at 1, so the rate can
     * never be configured to zero.
     */
    private static final ForgeConfigSpec.IntValue ENV_BELL_MAX_RINGS_PER_SECOND;
    private static final ForgeConfigSpec.BooleanValue ENV_BREAK_TORCH;
    private static final ForgeConfigSpec.BooleanValue ENV_TRIGGER_FALLING_BLOCK;
    private static final ForgeConfigSpec.BooleanValue ENV_EXTINGUISH_CANDLE;
    private static final ForgeConfigSpec.BooleanValue ENV_BOUNCE_SLIME;
    private static final ForgeConfigSpec.BooleanValue ENV_DESTROY_ITEMS;
    private static final ForgeConfigSpec.BooleanValue ENV_PROTECT_UNBURNABLE_ITEMS;
    private static final ForgeConfigSpec.BooleanValue ENV_SCULK_VIBRATE_ON_FIRE;
    private static final ForgeConfigSpec.BooleanValue ENV_SCULK_VIBRATE_ON_LAND;
    private static final ForgeConfigSpec.BooleanValue ENV_SCULK_SKIP_WITHOUT_LISTENERS;

    /**
     * Stored as a plain speed but exposed only squared, through stationarySpeedThresholdSqr.
     */
    private static final ForgeConfigSpec.DoubleValue STATIONARY_SPEED_THRESHOLD;
    private static final ForgeConfigSpec.IntValue CONTINUOUS_FIRE_GRACE_TICKS;
    private static final ForgeConfigSpec.IntValue NEARBY_SCAN_INTERVAL_TICKS;
    /**
     * Enum-valued key whose choices come from the nested StowedGunPolicy type.
     */
    private static final ForgeConfigSpec.EnumValue<StowedGunPolicy> STOWED_GUN_POLICY;
    private static final ForgeConfigSpec.IntValue MAX_STOWED_GUNS;

    /**
     * A single switch in its own crafting section.
     */
    private static final ForgeConfigSpec.BooleanValue INSTANT_CRAFTING;

    static {
        // One builder carries the whole spec. push opens a section (a table in the generated TOML
        // file), and every define up to the matching pop lands inside it. Each push below is
        // closed by a pop before the next section opens, so no section nests inside another.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Section names prefix the key path, which is why a leaf name may repeat: enabled appears
        // under bloom, physicalProjectileRicochet, shootableTnt, shootableGrenades and
        // environmentInteraction, and maxBounces under both ricochet and
        // physicalProjectileRicochet.
        builder.push("bonusBullets");
        // defineInRange takes the key, then the default, then the inclusive minimum and maximum:
        // here default 10, accepted 0 to 1000. comment must precede the define it describes,
        // because it attaches to the next key defined.
        BONUS_BULLET_MAX_EXTRA = builder
                .comment("Maximum extra bonus bullets spawned/added by modifiers.")
                .defineInRange("maxExtra", 10, 0, 1000);
        BONUS_BULLET_SPREAD_MULT = builder
                .comment("Spread multiplier applied when bonus bullets trigger.")
                .defineInRange("spreadMultiplier", 0.2, 0.0, 10.0);
        // spreadMin and spreadMax are independent keys with the same 0 to 100 range, so nothing in
        // the spec stops spreadMin exceeding spreadMax. The two getters resolve that by reordering
        // rather than rejecting the values.
        BONUS_BULLET_SPREAD_MAX = builder
                .comment("Upper clamp for spread after bonus bullet spread multiplier.")
                .defineInRange("spreadMax", 0.02, 0.0, 100.0);
        BONUS_BULLET_SPREAD_MIN = builder
                .comment("Lower clamp for spread after bonus bullet spread multiplier.")
                .defineInRange("spreadMin", 0.01, 0.0, 100.0);
        builder.pop();

        // define with a boolean default creates an on/off key. Every switch in this section
        // defaults to false.
        builder.push("debug");
        DEBUG_BONUS_PROJECTILES_LOG = builder
                .comment("Enable detailed debug logs for bonus projectile flow.")
                .define("bonusProjectilesLog", false);
        DEBUG_BONUS_PROJECTILES_GLOWING = builder
                .comment("Mark bonus projectiles as glowing for visual debug.")
                .define("bonusProjectilesGlowing", false);
        DEBUG_BONUS_HITSCAN_LOG = builder
                .comment("Enable detailed debug logs for bonus hitscan flow.")
                .define("bonusHitscanLog", false);
        DEBUG_FIRE_RATE_LOG = builder
                .comment("Log every fire request the server-side rate check drops.")
                .define("fireRateLog", false);
        DEBUG_RICOCHET_LOG = builder
                .comment("Enable detailed debug logs for ricochet/chaining server logic.")
                .define("ricochetLog", false);
        builder.pop();

        // Both ADS bounds share a 0 to 100 range. The defaults give a 0 to 10 window.
        builder.push("ads");
        ADS_SPEED_MIN = builder
                .comment("Minimum ADS speed clamp used by animation tuning.")
                .defineInRange("speedMin", 0.0, 0.0, 100.0);
        ADS_SPEED_MAX = builder
                .comment("Maximum ADS speed clamp used by animation tuning.")
                .defineInRange("speedMax", 10.0, 0.0, 100.0);
        builder.pop();

        builder.push("bloom");
        // comment accepts several strings, and each one becomes its own comment line above the key
        // in the generated file. The key's path is bloom.enabled.
        BLOOM_ENABLED = builder
                .comment("Whether holding the trigger widens a weapon's spread, and whether gun tooltips carry the",
                        "Stability rating that reads the same four recoil levers.",
                        "Off by default: Point Blank ships no bloom of its own, so a pack that has balanced its",
                        "arsenal around the stock accuracy model would find every automatic quietly worse the",
                        "first time it loaded this mod. Turning it on is a deliberate change to how sustained fire",
                        "plays, which is why it is a switch rather than a tuning number.",
                        "Server-authoritative: this key and the three amounts below it are sent to every connecting",
                        "client, because spread is computed on both sides and a client reading its own copy would",
                        "predict a tracer the server never resolves.")
                .define("enabled", false);
        // The stored figure is a factor per point of amplitude, not a spread amount;
        // bloomPerShotPerAmplitude returns it as is. Range 0 to 1.
        BLOOM_PER_SHOT_PER_AMPLITUDE = builder
                .comment("Spread added per round held, per point of the weapon's view recoil amplitude.",
                        "Point Blank has no bloom of its own and no gun declares accuracy data, so the amount is",
                        "derived from the one figure that does differentiate weapons. Ignored unless enabled above.",
                        "Reference: base hip spread is 0.03 on every gun; an M4A1 sits at amplitude 1.6.")
                .defineInRange("perShotPerAmplitude", 0.002, 0.0, 1.0);
        // Taking the key comments at their word and ignoring decay, the ceiling is hit after
        // maxPerAmplitude divided by perShotPerAmplitude rounds: 0.02 / 0.002 = 10, the ten-round
        // figure quoted above.
        BLOOM_MAX_PER_AMPLITUDE = builder
                .comment("Ceiling on accumulated bloom, per point of view recoil amplitude.",
                        "At the default this is reached about ten rounds into a held burst.")
                .defineInRange("maxPerAmplitude", 0.02, 0.0, 10.0);
        // The only bloom amount with a minimum above zero (0.05 ticks), so the decay interval can
        // never be configured as zero ticks.
        BLOOM_DECAY_TICKS_PER_SHOT = builder
                .comment("Ticks of not firing that shed one round's worth of accumulated bloom.",
                        "This is what makes tap-firing keep a weapon tight and holding the trigger not.",
                        "Lower settles faster. At 800 rpm a round leaves the barrel about every 1.5 ticks, so a",
                        "value near that makes sustained fire roughly break even and anything above it accumulate.")
                .defineInRange("decayTicksPerShot", 4.0, 0.05, 200.0);
        builder.pop();

        builder.push("recoil");
        // Range 0 to 1 with default 0.01, so a floor of exactly 0 is accepted by the spec.
        RECOIL_MIN_MULTIPLIER = builder
                .comment("Floor on the composed recoil multiplier, so recoil can be softened but never removed.",
                        "The four recoil attributes are multiplied onto Point Blank's own recoil modifier, which it",
                        "has already clamped to [0.01, 10] before this mod's attributes reach it. Without a floor of",
                        "our own a large enough bonus drives recoil to literally zero, which is not a strong weapon",
                        "but a weapon with no kick at all.",
                        "The default mirrors Point Blank's own floor.")
                .defineInRange("minMultiplier", 0.01, 0.0, 1.0);
        // The range starts at 1.0, so the ceiling can never sit below a neutral multiplier of 1,
        // and it always stays at or above the floor.
        RECOIL_MAX_MULTIPLIER = builder
                .comment("Ceiling on the composed recoil multiplier, mirroring Point Blank's own.",
                        "Gun tooltips report the clamped figure rather than the raw arithmetic, so raising this",
                        "moves both what a weapon does and what its Stability rating claims.")
                .defineInRange("maxMultiplier", 10.0, 1.0, 1000.0);
        builder.pop();

        builder.push("hitRegions");
        // A percentage, not a fraction. The default 40.0 marks the bottom 40% of the box: 0.72
        // blocks of a box 1.8 blocks tall.
        DEFAULT_LEG_BOUNDARY_PERCENT = builder
                .comment("Default percentage of an entity's bounding-box height classified as legs, measured from the bottom.",
                        "Datapacks can override this per entity type with hit_region_profiles.")
                .defineInRange("defaultLegBoundaryPercent", 40.0, 0.0, 100.0);
        HEAD_DAMAGE_MULTIPLIER = builder
                .comment("Base damage multiplier for head hits in addition to Point Blank's normal headshot multiplier.",
                        "Datapacks can override this per entity type with hit_region_profiles.")
                .defineInRange("headDamageMultiplier", 1.0, 0.0, 100.0);
        TORSO_DAMAGE_MULTIPLIER = builder
                .comment("Base damage multiplier for torso hits before the target's torso_bullet_reduction attribute.",
                        "Datapacks can override this per entity type with hit_region_profiles.")
                .defineInRange("torsoDamageMultiplier", 1.0, 0.0, 100.0);
        // The only region multiplier whose default differs from 1.0. At 0.75, a hit worth 8 damage
        // before the multiplier becomes 6.
        LEG_DAMAGE_MULTIPLIER = builder
                .comment("Base damage multiplier for leg hits before the target's legs_bullet_reduction attribute.",
                        "For example, 0.75 means leg hits deal 75% of normal bullet damage.",
                        "Datapacks can override this per entity type with hit_region_profiles.")
                .defineInRange("legDamageMultiplier", 0.75, 0.0, 100.0);
        UNKNOWN_DAMAGE_MULTIPLIER = builder
                .comment("Base damage multiplier when an exact hit region cannot be determined.",
                        "Datapacks can override this per entity type with hit_region_profiles.")
                .defineInRange("unknownDamageMultiplier", 1.0, 0.0, 100.0);
        builder.pop();

        builder.push("hitDetection");
        // Capped at 2 blocks by its range. entitySearchPadding derives the broad-phase margin from
        // this value.
        HITBOX_INFLATION = builder
                .comment("How far, in blocks, an entity's bounding box is grown before a bullet is tested against it.",
                        "This is the mod's hit forgiveness: 0.0 requires a true hitbox intersection, larger values make",
                        "shots register on near misses. It applies to every bullet/entity test alike — direct hits,",
                        "piercing follow-ups, and ricochet chain targets — so raising it widens all three together.",
                        "The broad-phase entity search grows with this value, so no candidate is missed at high settings.")
                .defineInRange("hitboxInflation", 0.30, 0.0, 2.0);
        // Range 16 to 4096 blocks, default 512.
        MAX_SHOOTING_DISTANCE_CEILING = builder
                .comment("Absolute ceiling, in blocks, on a hit-scan shot's range after the range attributes are applied.",
                        "Point Blank already clamps range to the view distance and to the gun's own maximum; this bounds",
                        "what a large range multiplier can add on top, so a ray cannot run far past the loaded world where",
                        "there is nothing to hit. It never shortens a shot below what Point Blank would allow unaided.")
                .defineInRange("maxShootingDistanceCeiling", 512.0, 16.0, 4096.0);
        builder.pop();

        builder.push("shotSafety");
        // The minimum of 1 keeps the shared budget from being configured to zero. Default 256,
        // maximum 4096.
        MAX_CONTINUATIONS_PER_SHOT = builder
                .comment("Maximum total follow-up hit-scan calls produced by one original shot across piercing, wallbang, ricochet, reflection, and chaining.",
                        "This is a shared work budget that prevents combinations of mechanics from multiplying server cost.")
                .defineInRange("maxContinuationsPerShot", 256, 1, 4096);
        // On by default; a pack has to switch it off explicitly.
        SERVER_FIRE_RATE_CHECK = builder
                .comment("If true, the server drops fire requests that arrive faster than the gun's rate of fire allows.",
                        "Point Blank enforces cadence only on the client, so without this a client that ignores its own",
                        "cooldown fires as fast as it can send packets. The check measures against the gun's modified rpm",
                        "(fire-rate perks included) and absorbs bursts, so ordinary play and lag spikes are unaffected.")
                .define("serverFireRateCheck", true);
        // Counted in shots, not ticks. Range 0 to 64, where 0 leaves only the fire mode's own
        // burst length.
        FIRE_RATE_BURST_TOLERANCE = builder
                .comment("Extra shots, on top of a fire mode's own burst length, that may arrive back to back before the",
                        "rate check starts dropping them. This is the allowance for network jitter delivering several",
                        "requests in one tick; raise it if legitimate shots are being dropped on a laggy connection.")
                .defineInRange("fireRateBurstTolerance", 4, 0, 64);
        // A percentage, not a factor: 25.0 by default, up to 500.
        FIRE_RATE_TOLERANCE_PERCENT = builder
                .comment("How much faster than the gun's own rate of fire a sustained stream of requests may run before",
                        "it is dropped. The real cadence is already slower than rpm alone (the prepare and complete fire",
                        "cooldowns add to it), so this sits on top of headroom that already exists.")
                .defineInRange("fireRateTolerancePercent", 25.0, 0.0, 500.0);
        builder.pop();

        builder.push("ricochet");
        // Bounce and chain caps both accept 0 to 128 and default to 6.
        RICOCHET_MAX_BOUNCES = builder
                .comment("Hard cap for ricochet bounce count per shot.")
                .defineInRange("maxBounces", 6, 0, 128);
        RICOCHET_MAX_CHAINS = builder
                .comment("Hard cap for chain target hops per shot.")
                .defineInRange("maxChains", 6, 0, 128);
        // The default of 12 equals the default bounce and chain caps added together (6 + 6). Range
        // 0 to 256.
        RICOCHET_MAX_SEGMENTS_PER_SHOT = builder
                .comment("Hard cap for total ricochet/chain segments produced per shot.")
                .defineInRange("maxSegmentsPerShot", 12, 0, 256);
        // In blocks, range 0 to 256, default 32.
        RICOCHET_MAX_CHAIN_RANGE = builder
                .comment("Maximum chain search range regardless of attribute values.")
                .defineInRange("maxChainRange", 32.0, 0.0, 256.0);
        // Degrees, 0 to 180; paired with clumpDistance below, which is in blocks.
        RICOCHET_CLUMP_ANGLE_DEG = builder
                .comment("Maximum angle delta for segment clumping.")
                .defineInRange("clumpAngleDeg", 8.0, 0.0, 180.0);
        RICOCHET_CLUMP_DISTANCE = builder
                .comment("Maximum endpoint distance for segment clumping.")
                .defineInRange("clumpDistance", 0.25, 0.0, 16.0);
        RICOCHET_MIN_SEGMENT_LENGTH = builder
                .comment("Minimum segment length retained for network/render.")
                .defineInRange("minSegmentLength", 0.2, 0.0, 64.0);
        // Degrees, 0 to 90, default 45.
        RICOCHET_MAX_SCATTER_DEGREES = builder
                .comment("Ceiling for the ricochet_scatter attribute, in degrees of random cone spread added to a bounce.",
                        "0 makes every bounce a clean mirror reflection; higher values let gear roll wilder ricochets.")
                .defineInRange("maxScatterDegrees", 45.0, 0.0, 90.0);
        // A ceiling on a multiplier, range 0 to 100, default 10.
        RICOCHET_MAX_DAMAGE_MULTIPLIER = builder
                .comment("Ceiling for the ricochet_damage_mult attribute applied to damage dealt after a bounce or chain hop.")
                .defineInRange("maxDamageMultiplier", 10.0, 0.0, 100.0);
        builder.pop();

        builder.push("physicalProjectileRicochet");
        // Path physicalProjectileRicochet.enabled. It is distinct from the hit-scan ricochet
        // section even though both sections use a maxBounces key.
        PHYSICAL_PROJECTILE_RICOCHET_ENABLED = builder
                .comment("If true, physical Point Blank projectiles may ricochet from blocks.",
                        "Hitscan ricochets are controlled separately by the general ricochet limits above.")
                .define("enabled", true);
        PHYSICAL_PROJECTILE_MAX_BOUNCES = builder
                .comment("Hard cap for ricochet bounces by one physical projectile.")
                .defineInRange("maxBounces", 6, 0, 128);
        PHYSICAL_PROJECTILE_MAX_SEGMENTS = builder
                .comment("Hard cap for all bounce segments by one physical projectile, including slime bounces.")
                .defineInRange("maxSegmentsPerProjectile", 12, 0, 256);
        // Its key comment makes it depend on environmentInteraction.enabled and bounceSlime as
        // well. This class does not combine the three; each is exposed by its own getter.
        PHYSICAL_PROJECTILE_SLIME_BOUNCE_ENABLED = builder
                .comment("If true, physical projectiles bounce from slime blocks without consuming a ricochet bounce.",
                        "The environmentInteraction master switch and bounceSlime setting must also be enabled.")
                .define("slimeBounceEnabled", true);
        builder.pop();

        builder.push("ballistics");
        // Off by default.
        WALLBANG_RICOCHET_MUTUALLY_EXCLUSIVE = builder
                .comment("If true, wallbang and ricochet are mutually exclusive on block impacts.")
                .define("wallbangRicochetMutuallyExclusive", false);
        // defineEnum records the constant by name, and the default is WALLBANG.
        WALLBANG_RICOCHET_PRIORITY = builder
                .comment("Priority order when both wallbang and ricochet are available.")
                .defineEnum("wallbangRicochetPriority", WallbangRicochetPriority.WALLBANG);
        WALLBANG_MAX_PER_SHOT = builder
                .comment("Maximum wallbang continuations allowed per shot chain.")
                .defineInRange("maxWallbangsPerShot", 2, 0, 64);
        // Range 0 to 128, default 16.
        PIERCING_MAX_PER_SHOT = builder
                .comment("Hard cap for how many entities one bullet may pierce, regardless of attribute or gun modifiers.",
                        "Set higher than the ricochet and chain caps: piercing a line of targets is a weapon's whole point,",
                        "and each pierce needs a real entity in the path, so the cost only arrives with a crowd to spend it on.")
                .defineInRange("maxPiercesPerShot", 16, 0, 128);
        // Per the key comment, the default 1.25 lies between one and two blocks of material, so
        // one block is crossed and a two-block wall is not. Range 0 to 16.
        WALLBANG_PENETRATION_DEPTH = builder
                .comment("How much solid material, in blocks, one shot can cross when wallbanging.",
                        "This is what decides whether cover is cover: at the default 1.25 a shot passes through a single",
                        "block but dies in a two-block wall. Raise it for thinner-feeling cover, lower it toward 0 to stop",
                        "wallbangs from clearing even one block. Separate from maxWallbangsPerShot, which caps how many",
                        "walls a single shot may cross rather than how thick any one of them may be.")
                .defineInRange("wallbangPenetrationDepth", 1.25, 0.0, 16.0);
        builder.pop();

        builder.push("audio");
        RICOCHET_SOUND_FIRST_ONLY = builder
                .comment("If true, ricochet sound plays only on the first ricochet per shot chain.")
                .define("ricochetSoundFirstOnly", false);
        // Range 0 to 2, default 0.85. The getter narrows it to float.
        RICOCHET_SOUND_VOLUME = builder
                .comment("Volume of the ricochet impact sound. The server plays this sound for everyone nearby, so this is a",
                        "server-wide setting; individual players can also lower the vanilla Players sound category.")
                .defineInRange("ricochetVolume", 0.85, 0.0, 2.0);
        RICOCHET_SOUND_PITCH_BASE = builder
                .comment("Lowest pitch of the ricochet impact sound before jitter is added.")
                .defineInRange("ricochetPitchBase", 0.95, 0.0, 2.0);
        // Read with the base: a base of 0.95 and a width of 0.10 give pitches spanning 0.95 to
        // 1.05 under the key's own description.
        RICOCHET_SOUND_PITCH_JITTER = builder
                .comment("Width of the random pitch range added on top of ricochetPitchBase, so each ricochet sounds slightly",
                        "different. 0 makes every ricochet play at exactly ricochetPitchBase.")
                .defineInRange("ricochetPitchJitter", 0.10, 0.0, 2.0);
        builder.pop();

        builder.push("shootableTnt");
        // Path shootableTnt.enabled; on by default.
        SHOOT_TNT_ENABLED = builder
                .comment("If true, shooting a TNT block primes it into ignited TNT instead of running the default hit handling.")
                .define("enabled", true);
        // Defaults 10 and 29 ticks, that is 0.5 and 1.45 seconds at 20 ticks per second. Both keys
        // accept 0 to 1000 independently.
        SHOOT_TNT_FUSE_MIN_TICKS = builder
                .comment("Minimum fuse, in ticks, for TNT primed by gunfire (20 ticks = 1 second).")
                .defineInRange("fuseMinTicks", 10, 0, 1000);
        // Nothing in the spec ties this key to fuseMinTicks. The ordering is enforced only by the
        // swap in shootTntFuseMinTicks and shootTntFuseMaxTicks.
        SHOOT_TNT_FUSE_MAX_TICKS = builder
                .comment("Maximum fuse, in ticks, for TNT primed by gunfire. Clamped to be at least fuseMinTicks when used.")
                .defineInRange("fuseMaxTicks", 29, 0, 1000);
        SHOOT_TNT_PRIME_SOUND = builder
                .comment("If true, play the TNT prime sound where a shot ignites a TNT block.")
                .define("primeSound", true);
        builder.pop();

        builder.push("shootableGrenades");
        SHOOT_GRENADE_ENABLED = builder
                .comment("If true, thrown grenades/throwables can be shot out of the air.")
                .define("enabled", true);
        // On by default, so a shot grenade explodes rather than vanishing.
        SHOOT_GRENADE_DETONATE = builder
                .comment("If true, shooting a thrown grenade detonates it on impact; if false, the grenade is removed without exploding.")
                .define("detonateOnHit", true);
        // A percentage: 25.0 means a factor of 1.25 on the base radius. The maximum of 10000
        // corresponds to a factor of 101.
        SHOOT_GRENADE_AOE_BONUS_PERCENT = builder
                .comment("Percent bonus to explosion radius when an explosive projectile is shot out of the air.",
                        "For example, 25 means 25% more radius.")
                .defineInRange("areaOfEffectBonusPercent", 25.0, 0.0, 10000.0);
        SHOOT_GRENADE_DAMAGE_BONUS_PERCENT = builder
                .comment("Percent bonus to explosion damage when an explosive projectile is shot out of the air.",
                        "For example, 25 means 25% more damage.")
                .defineInRange("damageBonusPercent", 25.0, 0.0, 10000.0);
        builder.pop();

        builder.push("environmentInteraction");
        // Path environmentInteraction.enabled; on by default.
        ENV_INTERACTION_ENABLED = builder
                .comment("Master switch for shots interacting with the world (dripstone, cobwebs, targets, buttons, bells, etc.).",
                        "Turn this off to disable every interaction below at once.")
                .define("enabled", true);
        ENV_DRIPSTONE_FALL = builder
                .comment("If true, shooting a hanging pointed-dripstone tip makes the stalactite fall.")
                .define("dripstoneFall", true);
        ENV_BREAK_COBWEB = builder
                .comment("If true, shooting a cobweb breaks it.")
                .define("breakCobweb", true);
        ENV_BREAK_SCAFFOLDING = builder
                .comment("If true, shooting scaffolding breaks it.")
                .define("breakScaffolding", true);
        ENV_BREAK_STRING = builder
                .comment("If true, shooting tripwire/string breaks it.")
                .define("breakString", true);
        ENV_BREAK_DECORATED_POT = builder
                .comment("If true, shooting a decorated pot breaks it.")
                .define("breakDecoratedPot", true);
        ENV_BREAK_FLOWER = builder
                .comment("If true, shooting a flower (small or tall) destroys it.")
                .define("breakFlower", true);
        ENV_ACTIVATE_TARGET = builder
                .comment("If true, shooting a target block emits a redstone pulse like an arrow hit.")
                .define("activateTarget", true);
        ENV_PRESS_BUTTON = builder
                .comment("If true, shooting a button presses it (any button type, not just wooden).")
                .define("pressButton", true);
        ENV_TOGGLE_LEVER = builder
                .comment("If true, shooting a lever flips it (toggles its powered state).")
                .define("toggleLever", true);
        ENV_RING_BELL = builder
                .comment("If true, shooting a bell rings it.")
                .define("ringBell", true);
        // Range 1 to 20 per second. At the default 4, at most one ring or flip fits into every 5
        // ticks of a 20-tick second.
        ENV_BELL_MAX_RINGS_PER_SECOND = builder
                .comment("Maximum times per second a single block can be rung (bell) or flipped (lever) by gunfire.",
                        "Stops shotgun pellets and multishot bonus bullets from stacking the bell sound, or flipping a lever once per pellet, in one shot.")
                .defineInRange("bellMaxRingsPerSecond", 4, 1, 20);
        ENV_BREAK_TORCH = builder
                .comment("If true, shooting a torch breaks it (regular, soul, and redstone torches, standing and wall).")
                .define("breakTorch", true);
        ENV_TRIGGER_FALLING_BLOCK = builder
                .comment("If true, shooting a gravity block (sand, gravel, concrete powder, etc.) nudges it to update and fall if unsupported.")
                .define("triggerFallingBlock", true);
        ENV_EXTINGUISH_CANDLE = builder
                .comment("If true, shooting a lit candle or candle cake puts it out.")
                .define("extinguishCandle", true);
        ENV_BOUNCE_SLIME = builder
                .comment("If true, shooting a slime block causes bouncing.")
                .define("bounceSlime", true);
        // Off by default, unlike most interactions in this section.
        ENV_DESTROY_ITEMS = builder
                .comment("If true, bullets that hit dropped item entities destroy them.",
                        "Note: enabling this makes destroyable dropped items shootable, so they can block bullets.")
                .define("destroyItems", false);
        // On by default.
        ENV_PROTECT_UNBURNABLE_ITEMS = builder
                .comment("If true, unburnable items (fire-resistant, e.g. netherite gear) are never destroyed by bullets; shots pass through them.")
                .define("protectUnburnableItems", true);
        ENV_SCULK_VIBRATE_ON_FIRE = builder
                .comment("If true, firing a gun emits a PROJECTILE_SHOOT vibration (sculk sensors/shriekers react).")
                .define("sculkVibrateOnFire", true);
        ENV_SCULK_VIBRATE_ON_LAND = builder
                .comment("If true, a shot or projectile landing emits a PROJECTILE_LAND vibration (sculk sensors/shriekers react).")
                .define("sculkVibrateOnLand", true);
        // On by default.
        ENV_SCULK_SKIP_WITHOUT_LISTENERS = builder
                .comment("If true, gun vibrations are skipped entirely in dimensions with no loaded vibration listener (sculk sensor, shrieker, warden, allay).",
                        "Saves the per-shot game-event dispatch on worlds without sculk. Disable if another mod observes vanilla game events on the Forge bus and must see gunshots.")
                .define("sculkSkipWithoutListeners", true);
        builder.pop();

        builder.push("combatRules");
        // Entered as a speed in blocks per tick, range 0 to 1, default 0.05. Only its square
        // leaves this class.
        STATIONARY_SPEED_THRESHOLD = builder
                .comment("Horizontal speed, in blocks per tick, at or below which a player counts as stationary.",
                        "This defines the 'stationary' condition every combat rule and trait is written against.",
                        "For reference: sneaking is roughly 0.065 blocks/tick, walking roughly 0.13, sprinting roughly 0.17.",
                        "The default of 0.05 means only a genuinely still player qualifies; raise it past sneak speed to let",
                        "crouch-walking count as holding position.")
                .defineInRange("stationarySpeedThreshold", 0.05, 0.0, 1.0);
        // Minimum 1 tick. The default of 10 ticks is half a second.
        CONTINUOUS_FIRE_GRACE_TICKS = builder
                .comment("How long, in ticks, a burst stays 'continuous' after a shot before the streak resets (20 ticks = 1 second).",
                        "A weapon whose fire interval is longer than this can never satisfy a continuous-fire condition, so",
                        "raising it lets slower weapons use spin-up and ramping traits that otherwise only suit automatics.")
                .defineInRange("continuousFireGraceTicks", 10, 1, 200);
        // Range 1 to 200 ticks. The default of 10 refreshes twice a second.
        NEARBY_SCAN_INTERVAL_TICKS = builder
                .comment("How often, in ticks, a proximity condition's view of the entities around a player is refreshed.",
                        "Only players carrying a perk that asks about proximity are scanned at all, and one scan answers",
                        "every such perk they carry. Lower it for snappier reactions in a fight, raise it if a very busy",
                        "server spends measurable time here.")
                .defineInRange("nearbyScanIntervalTicks", 10, 1, 200);
        // Default RECENTLY_HELD. The accepted values are the constants of the nested
        // StowedGunPolicy enum.
        STOWED_GUN_POLICY = builder
                .comment("Which weapons in a player's hotbar are ticked while not being held, for perks that act on a",
                        "stowed weapon. Only the hotbar is ever considered: a gun in the backpack stays asleep.",
                        "  recently_held - the weapons the player last had in hand, which follows how they actually swap",
                        "  hotbar_order  - the leftmost weapons in the hotbar, regardless of whether they are ever used",
                        "  none          - disabled; stowed rules never run",
                        "Rules must opt in with 'whileStowed' either way, so this caps what opted-in rules can reach.")
                .defineEnum("stowedGunPolicy", StowedGunPolicy.RECENTLY_HELD);
        // Range 0 to 8, default 2.
        MAX_STOWED_GUNS = builder
                .comment("How many stowed weapons one player may tick at once. Each one costs roughly what the held",
                        "weapon costs, so this is the real limit on what the feature can add to a busy server.")
                .defineInRange("maxStowedGuns", 2, 0, 8);
        builder.pop();

        builder.push("crafting");
        // Off by default.
        INSTANT_CRAFTING = builder
                .comment("If true, every Point Blank recipe completes the moment crafting starts, ignoring the crafting",
                        "duration declared by the gun, attachment, ammo, throwable, or misc item being crafted.",
                        "Also skips the crafting screen's \"crafted!\" flourish, so the craft button re-arms immediately.",
                        "Ingredient and workstation requirements are unchanged — only the waiting is removed.",
                        "The server value is authoritative and is synchronized to connected clients automatically.")
                .define("instantCrafting", false);
        builder.pop();

        // build turns everything defined so far into SPEC. It has to run after every define and
        // the final pop, which is why it is the last statement of the block.
        SPEC = builder.build();
    }

    /**
     * Each getter reads through its handle on every call rather than caching a value here, so a
     * reloaded config shows up on the next call.
     */
    public static int bonusBulletMaxExtra() {
        return BONUS_BULLET_MAX_EXTRA.get();
    }

    public static double bonusBulletSpreadMult() {
        return BONUS_BULLET_SPREAD_MULT.get();
    }

    /**
     * Returns the larger of the two stored spread bounds. With spreadMin 0.05 and spreadMax 0.02,
     * this returns 0.05 and bonusBulletSpreadMin returns 0.02, so a caller clamping into [min,
     * max] never gets an inverted interval.
     */
    public static double bonusBulletSpreadMax() {
        return Math.max(BONUS_BULLET_SPREAD_MIN.get(), BONUS_BULLET_SPREAD_MAX.get());
    }

    /**
     * Mirror of bonusBulletSpreadMax: the smaller of the two keys. With the defaults 0.01 and 0.02
     * it returns 0.01 unchanged.
     */
    public static double bonusBulletSpreadMin() {
        return Math.min(BONUS_BULLET_SPREAD_MIN.get(), BONUS_BULLET_SPREAD_MAX.get());
    }

    public static boolean debugBonusProjectilesLog() {
        return DEBUG_BONUS_PROJECTILES_LOG.get();
    }

    public static boolean debugBonusProjectilesGlowing() {
        return DEBUG_BONUS_PROJECTILES_GLOWING.get();
    }

    public static boolean debugBonusHitscanLog() {
        return DEBUG_BONUS_HITSCAN_LOG.get();
    }

    public static boolean debugFireRateLog() {
        return DEBUG_FIRE_RATE_LOG.get();
    }

    public static boolean debugRicochetLog() {
        return DEBUG_RICOCHET_LOG.get();
    }

    /**
     * The bloom amount getters below return their values whether or not this switch is on. Gating
     * on the switch is left to callers.
     */
    public static boolean bloomEnabled() {
        return BLOOM_ENABLED.get();
    }

    public static double bloomPerShotPerAmplitude() {
        return BLOOM_PER_SHOT_PER_AMPLITUDE.get();
    }

    public static double bloomMaxPerAmplitude() {
        return BLOOM_MAX_PER_AMPLITUDE.get();
    }

    public static double bloomDecayTicksPerShot() {
        return BLOOM_DECAY_TICKS_PER_SHOT.get();
    }

    /**
     * Same min/max pairing as the spread bounds. Under the declared ranges the stored floor is
     * already at most 1.0 and the ceiling at least 1.0, so the result equals the floor key.
     */
    public static double recoilMinMultiplier() {
        return Math.min(RECOIL_MIN_MULTIPLIER.get(), RECOIL_MAX_MULTIPLIER.get());
    }

    /**
     * Larger of the two recoil keys. Under the declared ranges this is the ceiling key itself.
     */
    public static double recoilMaxMultiplier() {
        return Math.max(RECOIL_MIN_MULTIPLIER.get(), RECOIL_MAX_MULTIPLIER.get());
    }

    /**
     * Reorders like the spread pair, then narrows the double to float. Both keys stay within 0 to
     * 100, so the cast loses only precision, not range.
     */
    public static float adsSpeedMin() {
        return (float) Math.min(ADS_SPEED_MIN.get(), ADS_SPEED_MAX.get());
    }

    public static float adsSpeedMax() {
        return (float) Math.max(ADS_SPEED_MIN.get(), ADS_SPEED_MAX.get());
    }

    public static double defaultLegBoundaryPercent() {
        return DEFAULT_LEG_BOUNDARY_PERCENT.get();
    }

    public static double headDamageMultiplier() {
        return HEAD_DAMAGE_MULTIPLIER.get();
    }

    public static double torsoDamageMultiplier() {
        return TORSO_DAMAGE_MULTIPLIER.get();
    }

    public static double legDamageMultiplier() {
        return LEG_DAMAGE_MULTIPLIER.get();
    }

    public static double unknownDamageMultiplier() {
        return UNKNOWN_DAMAGE_MULTIPLIER.get();
    }

    /**
     * Raw inflation in blocks, 0 to 2. entitySearchPadding builds on this value.
     */
    public static double hitboxInflation() {
        return HITBOX_INFLATION.get();
    }

    public static double maxShootingDistanceCeiling() {
        return MAX_SHOOTING_DISTANCE_CEILING.get();
    }

    /**
     * Never below one block: inflation 0.30 gives 1.0, and inflation 1.5 gives 1.5. Because
     * hitboxInflation is capped at 2.0, the padding always falls between 1.0 and 2.0 and is never
     * smaller than the inflation it has to cover.
     */
    public static double entitySearchPadding() {
        return Math.max(1.0, hitboxInflation());
    }

    public static int maxContinuationsPerShot() {
        return MAX_CONTINUATIONS_PER_SHOT.get();
    }

    /**
     * A plain boolean. The two tolerance getters below return their values regardless of this
     * switch.
     */
    public static boolean serverFireRateCheck() {
        return SERVER_FIRE_RATE_CHECK.get();
    }

    public static int fireRateBurstTolerance() {
        return FIRE_RATE_BURST_TOLERANCE.get();
    }

    public static double fireRateTolerancePercent() {
        return FIRE_RATE_TOLERANCE_PERCENT.get();
    }

    /**
     * The hit-scan caps are returned as configured. The physical-projectile caps have their own
     * getters further down.
     */
    public static int ricochetMaxBounces() {
        return RICOCHET_MAX_BOUNCES.get();
    }

    public static int ricochetMaxChains() {
        return RICOCHET_MAX_CHAINS.get();
    }

    public static int ricochetMaxSegmentsPerShot() {
        return RICOCHET_MAX_SEGMENTS_PER_SHOT.get();
    }

    public static double ricochetMaxChainRange() {
        return RICOCHET_MAX_CHAIN_RANGE.get();
    }

    public static double ricochetClumpAngleDeg() {
        return RICOCHET_CLUMP_ANGLE_DEG.get();
    }

    public static double ricochetClumpDistance() {
        return RICOCHET_CLUMP_DISTANCE.get();
    }

    public static double ricochetMinSegmentLength() {
        return RICOCHET_MIN_SEGMENT_LENGTH.get();
    }

    public static double ricochetMaxScatterDegrees() {
        return RICOCHET_MAX_SCATTER_DEGREES.get();
    }

    public static double ricochetMaxDamageMultiplier() {
        return RICOCHET_MAX_DAMAGE_MULTIPLIER.get();
    }

    public static boolean physicalProjectileRicochetEnabled() {
        return PHYSICAL_PROJECTILE_RICOCHET_ENABLED.get();
    }

    public static int physicalProjectileMaxBounces() {
        return PHYSICAL_PROJECTILE_MAX_BOUNCES.get();
    }

    public static int physicalProjectileMaxSegments() {
        return PHYSICAL_PROJECTILE_MAX_SEGMENTS.get();
    }

    public static boolean physicalProjectileSlimeBounceEnabled() {
        return PHYSICAL_PROJECTILE_SLIME_BOUNCE_ENABLED.get();
    }

    /**
     * Returned independently of wallbangRicochetPriority; the two are separate keys.
     */
    public static boolean wallbangRicochetMutuallyExclusive() {
        return WALLBANG_RICOCHET_MUTUALLY_EXCLUSIVE.get();
    }

    /**
     * Returns one of the two WallbangRicochetPriority constants, as resolved by the spec from the
     * stored name.
     */
    public static WallbangRicochetPriority wallbangRicochetPriority() {
        return WALLBANG_RICOCHET_PRIORITY.get();
    }

    public static int maxWallbangsPerShot() {
        return WALLBANG_MAX_PER_SHOT.get();
    }

    public static int maxPiercesPerShot() {
        return PIERCING_MAX_PER_SHOT.get();
    }

    public static double wallbangPenetrationDepth() {
        return WALLBANG_PENETRATION_DEPTH.get();
    }

    public static boolean ricochetSoundFirstOnly() {
        return RICOCHET_SOUND_FIRST_ONLY.get();
    }

    /**
     * The three audio getters narrow the stored double with floatValue, because Minecraft's sound
     * playback takes float volume and pitch.
     */
    public static float ricochetSoundVolume() {
        return RICOCHET_SOUND_VOLUME.get().floatValue();
    }

    public static float ricochetSoundPitchBase() {
        return RICOCHET_SOUND_PITCH_BASE.get().floatValue();
    }

    public static float ricochetSoundPitchJitter() {
        return RICOCHET_SOUND_PITCH_JITTER.get().floatValue();
    }

    public static boolean shootTntEnabled() {
        return SHOOT_TNT_ENABLED.get();
    }

    /**
     * Smaller of the two fuse keys. With fuseMinTicks 40 and fuseMaxTicks 20, this returns 20 and
     * shootTntFuseMaxTicks returns 40, so a fuse range built from the pair is never inverted.
     */
    public static int shootTntFuseMinTicks() {
        return Math.min(SHOOT_TNT_FUSE_MIN_TICKS.get(), SHOOT_TNT_FUSE_MAX_TICKS.get());
    }

    /**
     * Larger of the two fuse keys. At the defaults, 10 and 29, this returns 29.
     */
    public static int shootTntFuseMaxTicks() {
        return Math.max(SHOOT_TNT_FUSE_MIN_TICKS.get(), SHOOT_TNT_FUSE_MAX_TICKS.get());
    }

    public static boolean shootTntPrimeSound() {
        return SHOOT_TNT_PRIME_SOUND.get();
    }

    public static boolean shootGrenadeEnabled() {
        return SHOOT_GRENADE_ENABLED.get();
    }

    public static boolean shootGrenadeDetonate() {
        return SHOOT_GRENADE_DETONATE.get();
    }

    /**
     * Returns the raw percentage (25.0 by default), not a multiplier. Turning it into a factor
     * such as 1.25 is up to the caller.
     */
    public static double shootGrenadeAoeBonusPercent() {
        return SHOOT_GRENADE_AOE_BONUS_PERCENT.get();
    }

    public static double shootGrenadeDamageBonusPercent() {
        return SHOOT_GRENADE_DAMAGE_BONUS_PERCENT.get();
    }

    /**
     * Returns only the master key. The per-interaction getters below return their own keys without
     * consulting it.
     */
    public static boolean envInteractionEnabled() {
        return ENV_INTERACTION_ENABLED.get();
    }

    public static boolean envDripstoneFall() {
        return ENV_DRIPSTONE_FALL.get();
    }

    public static boolean envBreakCobweb() {
        return ENV_BREAK_COBWEB.get();
    }

    public static boolean envBreakScaffolding() {
        return ENV_BREAK_SCAFFOLDING.get();
    }

    public static boolean envBreakString() {
        return ENV_BREAK_STRING.get();
    }

    public static boolean envBreakDecoratedPot() {
        return ENV_BREAK_DECORATED_POT.get();
    }

    public static boolean envBreakFlower() {
        return ENV_BREAK_FLOWER.get();
    }

    public static boolean envActivateTarget() {
        return ENV_ACTIVATE_TARGET.get();
    }

    public static boolean envPressButton() {
        return ENV_PRESS_BUTTON.get();
    }

    public static boolean envToggleLever() {
        return ENV_TOGGLE_LEVER.get();
    }

    public static boolean envRingBell() {
        return ENV_RING_BELL.get();
    }

    /**
     * The key's range keeps this at 1 or more, and it is returned as an int count per second.
     */
    public static int envBellMaxRingsPerSecond() {
        return ENV_BELL_MAX_RINGS_PER_SECOND.get();
    }

    public static boolean envBreakTorch() {
        return ENV_BREAK_TORCH.get();
    }

    public static boolean envTriggerFallingBlock() {
        return ENV_TRIGGER_FALLING_BLOCK.get();
    }

    public static boolean envExtinguishCandle() {
        return ENV_EXTINGUISH_CANDLE.get();
    }

    public static boolean envBounceSlime() {
        return ENV_BOUNCE_SLIME.get();
    }

    public static boolean envDestroyItems() {
        return ENV_DESTROY_ITEMS.get();
    }

    public static boolean envProtectUnburnableItems() {
        return ENV_PROTECT_UNBURNABLE_ITEMS.get();
    }

    public static boolean envSculkVibrateOnFire() {
        return ENV_SCULK_VIBRATE_ON_FIRE.get();
    }

    /**
     * Declared between the two vibration getters, though its key is defined after both. Getter
     * order has no effect on the file.
     */
    public static boolean envSculkSkipWithoutListeners() {
        return ENV_SCULK_SKIP_WITHOUT_LISTENERS.get();
    }

    public static boolean envSculkVibrateOnLand() {
        return ENV_SCULK_VIBRATE_ON_LAND.get();
    }

    /**
     * Squares the configured speed so it can be compared with a squared horizontal velocity
     * without a square root. The default 0.05 gives 0.0025, while a sneak speed of about 0.065
     * squares to roughly 0.0042 and stays above it. Whatever it is compared with must be squared
     * too.
     */
    public static double stationarySpeedThresholdSqr() {
        double threshold = STATIONARY_SPEED_THRESHOLD.get();
        return threshold * threshold;
    }

    /**
     * Widened from the int key to long, matching Minecraft's long game-time values in tick
     * arithmetic. The value itself stays within 1 to 200.
     */
    public static long continuousFireGraceTicks() {
        return CONTINUOUS_FIRE_GRACE_TICKS.get();
    }

    /**
     * Widened to long in the same way as continuousFireGraceTicks. Range 1 to 200.
     */
    public static long nearbyScanIntervalTicks() {
        return NEARBY_SCAN_INTERVAL_TICKS.get();
    }

    /**
     * Returns a StowedGunPolicy constant. With NONE, maxStowedGuns is still returned by its own
     * getter unchanged.
     */
    public static StowedGunPolicy stowedGunPolicy() {
        return STOWED_GUN_POLICY.get();
    }

    /**
     * Between 0 and 8 under the key's range.
     */
    public static int maxStowedGuns() {
        return MAX_STOWED_GUNS.get();
    }

    /**
     * A plain boolean read, with no check against any other key.
     */
    public static boolean instantCrafting() {
        return INSTANT_CRAFTING.get();
    }

    /**
     * Choice type for the wallbangRicochetPriority key. The spec writes and reads these constants
     * by name, so renaming one would stop existing config files from matching it.
     */
    public enum WallbangRicochetPriority {
        WALLBANG,
        RICOCHET
    }

    /** Which stowed hotbar weapons are ticked while not being held. */
    public enum StowedGunPolicy {
        /** Stowed rules never run. */
        NONE,
        /** The weapons the player last had in hand. */
        RECENTLY_HELD,
        /** The leftmost weapons in the hotbar. */
        HOTBAR_ORDER
    }
}
