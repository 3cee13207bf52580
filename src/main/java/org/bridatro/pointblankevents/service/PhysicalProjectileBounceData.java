/*
 * Declares how a projectile stores its ricochet settings and running counters. The service writes
 * every setting in one configureBounce call at fire time, then reads them back one by one each
 * time it decides whether a block hit becomes a bounce.
 */
package org.bridatro.pointblankevents.service;

/**
 * Ricochet state carried by a projectile. {@link PhysicalProjectileBounceService} configures it at fire
 * time and reads it back when resolving a bounce.
 */
public interface PhysicalProjectileBounceData {

    void pointblankevents$configureBounce(float bounceChance,
                                          int maxBounces,
                                          double angleBias,
                                          double scatterDegrees,
                                          double damageMultiplier,
                                          int maxSegments,
                                          boolean slimeBounceAllowed,
                                          long randomSeed);

    /**
     * When this is false, the service uses global tuning for the segment cap and the slime
     * permission instead of the stored values.
     */
    boolean pointblankevents$isBounceConfigured();

    float pointblankevents$getBounceChance();

    int pointblankevents$getRemainingBounces();

    double pointblankevents$getBounceAngleBias();

    double pointblankevents$getBounceScatterDegrees();

    double pointblankevents$getBounceDamageMultiplier();

    int pointblankevents$getBounceCount();

    int pointblankevents$getMaxBounceSegments();

    boolean pointblankevents$isSlimeBounceAllowed();

    long pointblankevents$getBounceRandomSeed();

    /**
     * The service passes false for slime bounces, which skip the chance roll and the
     * remaining-bounce check.
     */
    void pointblankevents$recordBounce(boolean countsTowardsLimit);

    double pointblankevents$getActiveBounceDamageMultiplier();
}
