package org.bridatro.pointblankevents.config;

/**
 * Per-call-site reads of the PBEventsConfig combat knobs; each accessor delegates to
 * PBEventsConfig on every call.
 */
public enum PBEventsCombatTuning {
    /**
     * The enum has no constants. Nothing is cached here, so each call sees whatever PBEventsConfig
     * returns at that moment.
     */
    ;

    /** Bonus-bullet fan bounds. */
    public static int bonusBulletMaxExtra() { return PBEventsConfig.bonusBulletMaxExtra(); }
    /**
     * This multiplier and the max and min below shape the bonus-bullet spread. This class does not
     * check that the min is at most the max.
     */
    public static double bonusBulletSpreadMult() { return PBEventsConfig.bonusBulletSpreadMult(); }
    public static double bonusBulletSpreadMax() { return PBEventsConfig.bonusBulletSpreadMax(); }
    public static double bonusBulletSpreadMin() { return PBEventsConfig.bonusBulletSpreadMin(); }

    /** Debug: log each spawned bonus projectile. */
    public static boolean debugBonusProjectilesLog() { return PBEventsConfig.debugBonusProjectilesLog(); }

    /** Debug: make spawned bonus projectiles glow. */
    public static boolean debugBonusProjectilesGlowing() { return PBEventsConfig.debugBonusProjectilesGlowing(); }

    /** Debug: trace for the bonus-hitscan path. */
    public static boolean debugBonusHitscanLog() { return PBEventsConfig.debugBonusHitscanLog(); }

    /** Debug: trace for ricochet resolution. */
    public static boolean debugRicochetLog() { return PBEventsConfig.debugRicochetLog(); }

    /** Recoil multiplier floor/ceiling. */
    public static double recoilMinMultiplier() { return PBEventsConfig.recoilMinMultiplier(); }
    /**
     * This pairs with recoilMinMultiplier. The two are returned independently, and no ordering
     * between them is enforced here.
     */
    public static double recoilMaxMultiplier() { return PBEventsConfig.recoilMaxMultiplier(); }

    /** ADS-speed clamp range. */
    public static float adsSpeedMin() { return PBEventsConfig.adsSpeedMin(); }
    /**
     * This pairs with adsSpeedMin; no ordering between them is enforced here.
     */
    public static float adsSpeedMax() { return PBEventsConfig.adsSpeedMax(); }

    /** Hitscan inflation (blocks) around each candidate entity. */
    public static double hitboxInflation() { return PBEventsConfig.hitboxInflation(); }

    /** Hard cap on shooter-to-hit ray length. */
    public static double maxShootingDistanceCeiling() { return PBEventsConfig.maxShootingDistanceCeiling(); }

    /** Padding added around the entity search area. */
    public static double entitySearchPadding() { return PBEventsConfig.entitySearchPadding(); }

    /** Recursion-depth bound for the penetrate-entity / wallbang continuation traces. */
    public static int maxContinuationsPerShot() { return PBEventsConfig.maxContinuationsPerShot(); }

    /** Enables or disables the server-side fire-rate check. */
    public static boolean serverFireRateCheck() { return PBEventsConfig.serverFireRateCheck(); }

    /** Consecutive shots still accepted after the rate window has been exceeded. */
    public static int fireRateBurstTolerance() { return PBEventsConfig.fireRateBurstTolerance(); }

    /** Slack (%) on the accepted minimum interval. */
    public static double fireRateTolerancePercent() { return PBEventsConfig.fireRateTolerancePercent(); }

    /** Debug: log server-side fire-rate rejections. */
    public static boolean debugFireRateLog() { return PBEventsConfig.debugFireRateLog(); }

    /** Total bounce ceiling for ricochets. */
    public static int ricochetMaxBounces() { return PBEventsConfig.ricochetMaxBounces(); }

    /** Cap on ricochet chains. */
    public static int ricochetMaxChains() { return PBEventsConfig.ricochetMaxChains(); }

    /** Maximum shot segments one shot may spawn. */
    public static int ricochetMaxSegmentsPerShot() { return PBEventsConfig.ricochetMaxSegmentsPerShot(); }

    /** Trace length ceiling for a bounce leg. */
    public static double ricochetMaxChainRange() { return PBEventsConfig.ricochetMaxChainRange(); }

    /** Angular half-window (degrees) for considering chain candidates equal. */
    public static double ricochetClumpAngleDeg() { return PBEventsConfig.ricochetClumpAngleDeg(); }

    /** Distance (blocks) at which two bounce points count as one location. */
    public static double ricochetClumpDistance() { return PBEventsConfig.ricochetClumpDistance(); }

    /** Floor on continuation trace leg length. */
    public static double ricochetMinSegmentLength() { return PBEventsConfig.ricochetMinSegmentLength(); }

    /** Cap on per-bounce ricochet scatter (degrees). */
    public static double ricochetMaxScatterDegrees() { return PBEventsConfig.ricochetMaxScatterDegrees(); }

    /** Cap on the ricochet damage multiplier. */
    public static double ricochetMaxDamageMultiplier() { return PBEventsConfig.ricochetMaxDamageMultiplier(); }

    /** Toggle for ricochet on physical-ammunition projectiles. */
    public static boolean physicalProjectileRicochetEnabled() { return PBEventsConfig.physicalProjectileRicochetEnabled(); }

    /** Bounce budget for physical projectiles. */
    public static int physicalProjectileMaxBounces() { return PBEventsConfig.physicalProjectileMaxBounces(); }

    /** Segment cap for physical projectiles. */
    public static int physicalProjectileMaxSegments() { return PBEventsConfig.physicalProjectileMaxSegments(); }

    /** Slime-block bounce toggle for physical projectiles. */
    public static boolean physicalProjectileSlimeBounceEnabled() { return PBEventsConfig.physicalProjectileSlimeBounceEnabled(); }

    /** Mutual-exclusion knob for the wallbang vs ricochet interplay. See PBEventsConfig. */
    public static boolean wallbangRicochetMutuallyExclusive() { return PBEventsConfig.wallbangRicochetMutuallyExclusive(); }

    /** Priority rule consulted when {@link #wallbangRicochetMutuallyExclusive()} is true. */
    public static PBEventsConfig.WallbangRicochetPriority wallbangRicochetPriority() { return PBEventsConfig.wallbangRicochetPriority(); }

    /** Hard cap on wallbang continuation hops for one bullet. */
    public static int maxWallbangsPerShot() { return PBEventsConfig.maxWallbangsPerShot(); }

    /** Hard cap on penetrate-entity continuation hops for one bullet. */
    public static int maxPiercesPerShot() { return PBEventsConfig.maxPiercesPerShot(); }

    /** Cap on the longest slab a wallbang will punch through, in blocks. */
    public static double wallbangPenetrationDepth() { return PBEventsConfig.wallbangPenetrationDepth(); }

    /**
     * Whether the ricochet sound plays only for the first surface hit;
     * see {@link PBEventsConfig#ricochetSoundFirstOnly()}.
     */
    public static boolean ricochetSoundFirstOnly() { return PBEventsConfig.ricochetSoundFirstOnly(); }

    /** Ricochet sound volume. */
    public static float ricochetSoundVolume() { return PBEventsConfig.ricochetSoundVolume(); }

    /**
     * The base pitch and its jitter are separate raw reads; they are not combined here.
     */
    public static float ricochetSoundPitchBase()   { return PBEventsConfig.ricochetSoundPitchBase(); }
    public static float ricochetSoundPitchJitter() { return PBEventsConfig.ricochetSoundPitchJitter(); }

    /** Master gate for the SHOOT_TNT trait. */
    public static boolean shootTntEnabled() { return PBEventsConfig.shootTntEnabled(); }

    /** Lower bound for a shot TNT's fuse, in ticks. */
    public static int shootTntFuseMinTicks() { return PBEventsConfig.shootTntFuseMinTicks(); }
    /** Upper bound for a shot TNT's fuse, in ticks. */
    public static int shootTntFuseMaxTicks() { return PBEventsConfig.shootTntFuseMaxTicks(); }
    /** Whether igniting a shot TNT plays the prime sound. */
    public static boolean shootTntPrimeSound() { return PBEventsConfig.shootTntPrimeSound(); }

    /** Master gate for the SHOOT_GRENADE trait. */
    public static boolean shootGrenadeEnabled() { return PBEventsConfig.shootGrenadeEnabled(); }

    /** Whether a shot grenade is detonated. */
    public static boolean shootGrenadeDetonate() { return PBEventsConfig.shootGrenadeDetonate(); }

    /** Extra % on the shot grenade's blast area. */
    public static double shootGrenadeAoeBonusPercent() { return PBEventsConfig.shootGrenadeAoeBonusPercent(); }
    /** Extra % on the shot grenade's damage. */
    public static double shootGrenadeDamageBonusPercent() { return PBEventsConfig.shootGrenadeDamageBonusPercent(); }

    /** Master gate for bullet-to-environment interaction. */
    public static boolean envInteractionEnabled() { return PBEventsConfig.envInteractionEnabled(); }
    /**
     * The per-interaction toggles from here down do not consult envInteractionEnabled. Callers
     * must check the master gate as well.
     */
    public static boolean envDripstoneFall()         { return PBEventsConfig.envDripstoneFall(); }
    public static boolean envBreakCobweb()           { return PBEventsConfig.envBreakCobweb(); }
    public static boolean envBreakScaffolding()      { return PBEventsConfig.envBreakScaffolding(); }
    public static boolean envBreakString()           { return PBEventsConfig.envBreakString(); }
    public static boolean envBreakDecoratedPot()     { return PBEventsConfig.envBreakDecoratedPot(); }
    public static boolean envBreakFlower()           { return PBEventsConfig.envBreakFlower(); }
    public static boolean envActivateTarget()        { return PBEventsConfig.envActivateTarget(); }
    public static boolean envPressButton()           { return PBEventsConfig.envPressButton(); }
    public static boolean envToggleLever()           { return PBEventsConfig.envToggleLever(); }
    public static boolean envRingBell()              { return PBEventsConfig.envRingBell(); }
    /** Throttle on ringing a bell, per second. */
    public static int envBellMaxRingsPerSecond()     { return PBEventsConfig.envBellMaxRingsPerSecond(); }
    public static boolean envBreakTorch()            { return PBEventsConfig.envBreakTorch(); }
    public static boolean envTriggerFallingBlock()   { return PBEventsConfig.envTriggerFallingBlock(); }
    public static boolean envExtinguishCandle()      { return PBEventsConfig.envExtinguishCandle(); }
    public static boolean envBounceSlime()           { return PBEventsConfig.envBounceSlime(); }
    /**
     * This is read independently of envProtectUnburnableItems, so any exemption for unburnable
     * items is up to the caller.
     */
    public static boolean envDestroyItems()          { return PBEventsConfig.envDestroyItems(); }

    public static boolean envProtectUnburnableItems() { return PBEventsConfig.envProtectUnburnableItems(); }

    /**
     * Fire and landing vibrations are toggled separately. envSculkSkipWithoutListeners is a third,
     * independent read.
     */
    public static boolean envSculkVibrateOnFire()    { return PBEventsConfig.envSculkVibrateOnFire(); }
    public static boolean envSculkVibrateOnLand()    { return PBEventsConfig.envSculkVibrateOnLand(); }
    /** Skip vibrations with no sculk listener nearby. */
    public static boolean envSculkSkipWithoutListeners() { return PBEventsConfig.envSculkSkipWithoutListeners(); }

    /**
     * Velocity-squared threshold below which a player counts as "stationary".
     * Squared so callers can skip the sqrt.
     */
    public static double stationarySpeedThresholdSqr() { return PBEventsConfig.stationarySpeedThresholdSqr(); }

    /** Interval, in ticks, between nearby scans. */
    public static long nearbyScanIntervalTicks() { return PBEventsConfig.nearbyScanIntervalTicks(); }

    /** How non-held (stowed) guns are treated. */
    public static PBEventsConfig.StowedGunPolicy stowedGunPolicy() { return PBEventsConfig.stowedGunPolicy(); }
    /** Most firearms counted as stowed. */
    public static int maxStowedGuns() { return PBEventsConfig.maxStowedGuns(); }

    /** Grace period, in ticks, for continuous fire. */
    public static long continuousFireGraceTicks() { return PBEventsConfig.continuousFireGraceTicks(); }
}
