package org.bridatro.pointblankevents.events;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.api.HitRegion;

/**
 * Fired when a gun hit kills the target.
 *
 * <p><strong>Region-specific subclasses:</strong>
 * <pre>{@code
 * // Any kill
 * @SubscribeEvent
 * public static void onKill(GunKillEvent event) { ... }
 *
 * // Only headshot kills
 * @SubscribeEvent
 * public static void onHeadshotKill(GunKillEvent.Headshot event) { ... }
 * }</pre>
 */
public class GunKillEvent extends PlayerEvent {

    /**
     * All fields are final, so the kill is reported but cannot be altered or cancelled. This
     * hierarchy is separate from GunHitEvent, so a GunHitEvent listener never receives these.
     */
    private final LivingEntity target;
    private final ItemStack gun;
    private final DamageSource source;

    @Nullable private final Vec3 hitPosition;
    private final double distance;
    private final int correlationId;
    private final boolean critical;
    /**
     * This defaults to UNKNOWN in the base constructors. Subclasses fix their own value.
     */
    private final HitRegion hitRegion;

    public GunKillEvent(Player player, LivingEntity target, ItemStack gun, DamageSource source) {
        // Defaults match GunHitEvent: null position, distance -1.0, correlationId -1, not
        // critical, region UNKNOWN.
        this(player, target, gun, source, null, -1.0, -1, false, HitRegion.UNKNOWN);
    }

    public GunKillEvent(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                        @Nullable Vec3 hitPosition, double distance, int correlationId) {
        // critical is false and the region UNKNOWN. Use a region subclass when the region is
        // known.
        this(player, target, gun, source, hitPosition, distance, correlationId, false, HitRegion.UNKNOWN);
    }

    public GunKillEvent(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                        @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
        // The region stays UNKNOWN here even when critical is supplied.
        this(player, target, gun, source, hitPosition, distance, correlationId, critical, HitRegion.UNKNOWN);
    }

    public GunKillEvent(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                        @Nullable Vec3 hitPosition, double distance, int correlationId,
                        boolean critical, @NotNull HitRegion hitRegion) {
        super(player);
        this.target = target;
        this.gun = gun;
        this.source = source;
        this.hitPosition = hitPosition;
        this.distance = distance;
        this.correlationId = correlationId;
        this.critical = critical;
        this.hitRegion = hitRegion;
    }

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------

    /** @return Entity that was killed */
    public LivingEntity getTarget() { return target; }

    /** @return ItemStack of the gun used for the kill shot */
    public ItemStack getGun() { return gun; }

    /** @return Vanilla DamageSource describing the killing impact */
    public DamageSource getSource() { return source; }

    /**
     * The world-space position of the killing shot, or {@code null} if unresolved.
     *
     * @return World position of the kill, or null
     */
    @Nullable
    public Vec3 getHitPosition() { return hitPosition; }

    /**
     * Distance from the shooter to the hit point in blocks.
     *
     * @return Distance in blocks, or -1 if unknown
     */
    public double getDistance() { return distance; }

    /**
     * Correlation ID of the shot.
     *
     * @return Correlation ID, or -1 if unavailable
     */
    public int getCorrelationId() { return correlationId; }

    /**
     * {@code true} when the kill shot was a critical hit.
     *
     * @return true for critical kills
     */
    public boolean isCritical() { return critical; }

    /**
     * The body region struck by the killing shot.
     *
     * @return The {@link HitRegion} of the kill shot
     */
    @NotNull
    public HitRegion getHitRegion() { return hitRegion; }

    // =========================================================================
    // Region-specific convenience subclasses
    // =========================================================================

    /**
     * Fired specifically when a headshot kills the target.
     * {@link #getHitRegion()} will always return {@link HitRegion#HEAD}.
     *
     * <pre>{@code
     * @SubscribeEvent
     * public static void onHeadshotKill(GunKillEvent.Headshot event) {
     *     showHeadshotNotification(event.getPlayer(), event.getTarget());
     * }
     * }</pre>
     */
    public static class Headshot extends GunKillEvent {
        public Headshot(Player player, LivingEntity target, ItemStack gun, DamageSource source) {
            // The short form keeps the base defaults but fixes the region to HEAD.
            super(player, target, gun, source, null, -1.0, -1, false, HitRegion.HEAD);
        }
        public Headshot(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                        @Nullable Vec3 hitPosition, double distance, int correlationId) {
            // The seven-argument form chains to the eight-argument one with critical false, so the
            // region is set in a single place per subclass.
            this(player, target, gun, source, hitPosition, distance, correlationId, false);
        }
        public Headshot(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                        @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
            super(player, target, gun, source, hitPosition, distance, correlationId, critical, HitRegion.HEAD);
        }
    }

    /**
     * Fired specifically when a TORSO shot kills the target.
     * {@link #getHitRegion()} will always return {@link HitRegion#TORSO}.
     */
    public static class Torsoshot extends GunKillEvent {
        /**
         * Same shape as Headshot with the region fixed to TORSO.
         */
        public Torsoshot(Player player, LivingEntity target, ItemStack gun, DamageSource source) {
            super(player, target, gun, source, null, -1.0, -1, false, HitRegion.TORSO);
        }
        public Torsoshot(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                         @Nullable Vec3 hitPosition, double distance, int correlationId) {
            // Chains with critical false, as in Headshot.
            this(player, target, gun, source, hitPosition, distance, correlationId, false);
        }
        public Torsoshot(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                         @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
            super(player, target, gun, source, hitPosition, distance, correlationId, critical, HitRegion.TORSO);
        }
    }

    /**
     * Fired specifically when a LEG shot kills the target.
     * {@link #getHitRegion()} will always return {@link HitRegion#LEGS}.
     */
    public static class Legshot extends GunKillEvent {
        /**
         * Same shape as Headshot with the region fixed to LEGS.
         */
        public Legshot(Player player, LivingEntity target, ItemStack gun, DamageSource source) {
            super(player, target, gun, source, null, -1.0, -1, false, HitRegion.LEGS);
        }
        public Legshot(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                       @Nullable Vec3 hitPosition, double distance, int correlationId) {
            this(player, target, gun, source, hitPosition, distance, correlationId, false);
        }
        public Legshot(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                       @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
            super(player, target, gun, source, hitPosition, distance, correlationId, critical, HitRegion.LEGS);
        }
    }

    /**
     * Fired when the hit region cannot be determined.
     * {@link #getHitRegion()} will always return {@link HitRegion#UNKNOWN}.
     */
    public static class Unknown extends GunKillEvent {
        /**
         * This gives listeners a distinct type for UNKNOWN kills, while the base class can also
         * carry UNKNOWN.
         */
        public Unknown(Player player, LivingEntity target, ItemStack gun, DamageSource source) {
            super(player, target, gun, source, null, -1.0, -1, false, HitRegion.UNKNOWN);
        }
        public Unknown(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                       @Nullable Vec3 hitPosition, double distance, int correlationId) {
            this(player, target, gun, source, hitPosition, distance, correlationId, false);
        }
        public Unknown(Player player, LivingEntity target, ItemStack gun, DamageSource source,
                       @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
            super(player, target, gun, source, hitPosition, distance, correlationId, critical, HitRegion.UNKNOWN);
        }
    }
}
