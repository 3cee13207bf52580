package org.bridatro.pointblankevents.events;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.api.HitRegion;

/**
 * Fired when a player's bullet hits a living entity.
 *
 * <p><strong>Region-specific subclasses:</strong>
 * <pre>{@code
 * // Listen to ALL hits
 * @SubscribeEvent
 * public static void onAnyHit(GunHitEvent event) { ... }
 *
 * // Listen only to headshots
 * @SubscribeEvent
 * public static void onHeadshot(GunHitEvent.Headshot event) {
 *     event.setDamage(event.getDamage() * 2f);
 * }
 *
 * // Listen only to torso shots
 * @SubscribeEvent
 * public static void onBodyShot(GunHitEvent.Torsoshot event) { ... }
 *
 * // Listen only to leg shots
 * @SubscribeEvent
 * public static void onLegShot(GunHitEvent.Legshot event) { ... }
 * }</pre>
 *
 * <p><strong>Ray-trace data:</strong>
 * the {@link #getHitResult()} method returns the raw {@link HitResult} if present,
 * or {@link #hasHitResult()} checks if the result is available.
 * The {@link #getHitPosition()} method returns the {@link Vec3} point in the world
 * where the bullet hit.
 *
 */
public class GunHitEvent extends PlayerEvent {

    /**
     * Every field except damage is final, so listeners can read the hit but only adjust its
     * damage. The event is not cancelable.
     */
    private final LivingEntity target;
    private final ItemStack gun;
    @Nullable private final HitResult hitResult;
    private final DamageSource source;
    /**
     * This is mutable. Listeners run in turn and each sees the value set by earlier ones. No
     * clamping is done, so a negative value is passed on as it is.
     */
    private float damage;

    @Nullable private final Vec3 hitPosition;
    private final double distance;
    private final int correlationId;
    private final boolean critical;
    /**
     * The base constructors default this to UNKNOWN. Each subclass fixes its own region, so a
     * subclass never carries any other value.
     */
    private final HitRegion hitRegion;

    /**
     * Constructs a GunHitEvent without position, distance or region information.
     *
     * @param player         Player who fired the gun
     * @param target         Entity that was hit
     * @param gun            ItemStack of the gun used
     * @param hitResult      HitResult of the hit, may be null
     * @param source         Vanilla DamageSource describing the impact
     * @param damage         Damage value (can be modified by listeners)
     */
    public GunHitEvent(Player player, LivingEntity target, ItemStack gun, @Nullable HitResult hitResult, DamageSource source, float damage) {
        // No position (null), distance -1.0, correlationId -1, not critical, region UNKNOWN. The
        // -1 values match the "unknown" markers documented on the getters.
        this(player, target, gun, hitResult, source, damage, null, -1.0, -1, false, HitRegion.UNKNOWN);
    }

    public GunHitEvent(Player player, LivingEntity target, ItemStack gun, @Nullable HitResult hitResult, DamageSource source, float damage, @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
        // The region defaults to UNKNOWN. A caller that knows the region must use the full
        // constructor or a region subclass.
        this(player, target, gun, hitResult, source, damage, hitPosition, distance, correlationId, critical, HitRegion.UNKNOWN);
    }

    public GunHitEvent(Player player, LivingEntity target, ItemStack gun, @Nullable HitResult hitResult, DamageSource source, float damage, @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical, @NotNull HitRegion hitRegion) {
        super(player);
        this.target = target;
        this.gun = gun;
        this.hitResult = hitResult;
        this.source = source;
        this.damage = damage;
        this.hitPosition = hitPosition;
        this.distance = distance;
        this.correlationId = correlationId;
        this.critical = critical;
        this.hitRegion = hitRegion;
    }

    // -------------------------------------------------------------------------
    // Basic getters
    // -------------------------------------------------------------------------

    /** @return Entity that was struck by the bullet */
    public LivingEntity getTarget() { return target; }

    /** @return ItemStack of the gun used */
    public ItemStack getGun() { return gun; }

    /** @return Vanilla DamageSource describing the impact */
    public DamageSource getSource() { return source; }

    /** @return Current damage value (may have been modified by listeners) */
    public float getDamage() { return damage; }

    /**
     * Allows listeners to scale or override the damage.
     *
     * @param damage New damage value
     */
    public void setDamage(float damage) { this.damage = damage; }

    // -------------------------------------------------------------------------
    // Position, distance and region getters
    // -------------------------------------------------------------------------

    /**
     * The world-space position where the bullet hit, or {@code null} if not resolved.
     *
     * @return World position of the bullet's impact point, or null
     */
    @Nullable
    public Vec3 getHitPosition() { return hitPosition; }

    /**
     * Distance from the shooter to the bullet hit point, in blocks.
     * Returns {@code -1} when unknown.
     *
     * @return Distance in blocks, or -1 if unknown
     */
    public double getDistance() { return distance; }

    /**
     * This is -1 when the event was built through a constructor that does not take it.
     */
    public int getCorrelationId() { return correlationId; }

    /**
     * {@code true} when this shot qualifies as a critical hit.
     *
     * @return true for critical hits
     */
    public boolean isCritical() { return critical; }

    /**
     * The body region that the bullet struck.
     *
     * @return The {@link HitRegion} describing where on the target's body the bullet landed
     */
    @NotNull
    public HitRegion getHitRegion() { return hitRegion; }

    /**
     * Optional ray-trace hit result. May be empty.
     *
     * @return Optional containing the HitResult, or empty
     */
    @NotNull
    public Optional<HitResult> getHitResult() {
        // This builds a fresh Optional on each call. Empty exactly when hasHitResult() is false.
        return Optional.ofNullable(hitResult);
    }

    /**
     * Raw ray-trace hit result object — may be {@code null}.
     * <p>Prefer {@link #getHitResult()} for null-safe access.
     *
     * @return Nullable HitResult
     */
    @Nullable
    public HitResult getHitResultOrNull() { return hitResult; }

    /**
     * Get the HitResult or use the supplied fallback if absent.
     *
     * @param fallback Supplier for the fallback HitResult
     * @return The HitResult if present, otherwise the fallback value
     */
    public HitResult getHitResultOrGet(@NotNull Supplier<HitResult> fallback) {
        // The fallback runs only when no HitResult is stored, and its result is not kept, so the
        // supplier runs again on every such call. If the supplier returns null, the caller gets
        // null.
        return hitResult != null ? hitResult : fallback.get();
    }

    /** @return true if a ray-trace HitResult was attached to this event */
    public boolean hasHitResult() { return hitResult != null; }

    // =========================================================================
    // Region-specific convenience subclasses
    // =========================================================================

    /**
     * Fired specifically when the bullet strikes the HEAD of an entity.
     * The {@link #getHitRegion()} will always return {@link HitRegion#HEAD}.
     *
     * <p>Subscribe here when your logic ONLY applies to headshots:
     * <pre>{@code
     * @SubscribeEvent
     * public static void onHeadShot(GunHitEvent.Headshot event) {
     *     if (event.isCritical()) {
     *         event.setDamage(event.getDamage() * 3f);
     *     }
     * }
     * }</pre>
     */
    public static class Headshot extends GunHitEvent {
        /**
         * Because it extends GunHitEvent, a listener registered for the base type also receives
         * this event. Region is always HEAD.
         */
        public Headshot(Player player, LivingEntity target, ItemStack gun,
                        @Nullable HitResult hitResult, DamageSource source, float damage) {
            // Same defaults as the short base constructor (null position, -1.0, -1, not critical),
            // only the region differs.
            super(player, target, gun, hitResult, source, damage,
                    null, -1.0, -1, false, HitRegion.HEAD);
        }

        public Headshot(Player player, LivingEntity target, ItemStack gun,
                        @Nullable HitResult hitResult, DamageSource source, float damage,
                        @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
            // Only the region is fixed here; every other argument passes straight through.
            super(player, target, gun, hitResult, source, damage,
                    hitPosition, distance, correlationId, critical, HitRegion.HEAD);
        }
    }

    /**
     * Fired specifically when the bullet strikes the TORSO of an entity.
     * The {@link #getHitRegion()} will always return {@link HitRegion#TORSO}.
     *
     * <p>Subscribe here when your logic ONLY applies to body shots:
     * <pre>{@code
     * @SubscribeEvent
     * public static void onBodyShot(GunHitEvent.Torsoshot event) {
     *     // apply full / half damage, trigger armour break, etc.
     * }
     * }</pre>
     */
    public static class Torsoshot extends GunHitEvent {
        /**
         * Same shape as Headshot with the region fixed to TORSO; base-type listeners receive it
         * too.
         */
        public Torsoshot(Player player, LivingEntity target, ItemStack gun,
                         @Nullable HitResult hitResult, DamageSource source, float damage) {
            super(player, target, gun, hitResult, source, damage,
                    null, -1.0, -1, false, HitRegion.TORSO);
        }

        public Torsoshot(Player player, LivingEntity target, ItemStack gun,
                         @Nullable HitResult hitResult, DamageSource source, float damage,
                         @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
            super(player, target, gun, hitResult, source, damage,
                    hitPosition, distance, correlationId, critical, HitRegion.TORSO);
        }
    }

    /**
     * Fired specifically when the bullet strikes the LEGS of an entity.
     * The {@link #getHitRegion()} will always return {@link HitRegion#LEGS}.
     *
     * <p>Subscribe here when your logic ONLY applies to leg shots:
     * <pre>{@code
     * @SubscribeEvent
     * public static void onLegShot(GunHitEvent.Legshot event) {
     *     event.setDamage(event.getDamage() * 0.6f);
     * }
     * }</pre>
     */
    public static class Legshot extends GunHitEvent {
        /**
         * Same shape as Headshot with the region fixed to LEGS; base-type listeners receive it
         * too.
         */
        public Legshot(Player player, LivingEntity target, ItemStack gun,
                       @Nullable HitResult hitResult, DamageSource source, float damage) {
            super(player, target, gun, hitResult, source, damage,
                    null, -1.0, -1, false, HitRegion.LEGS);
        }

        public Legshot(Player player, LivingEntity target, ItemStack gun,
                       @Nullable HitResult hitResult, DamageSource source, float damage,
                       @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
            super(player, target, gun, hitResult, source, damage,
                    hitPosition, distance, correlationId, critical, HitRegion.LEGS);
        }
    }

    /**
     * Fired when the hit region cannot be determined.
     * The {@link #getHitRegion()} will always return {@link HitRegion#UNKNOWN}.
     */
    public static class Unknown extends GunHitEvent {
        /**
         * This gives listeners a distinct type for UNKNOWN hits, while the base class can also
         * carry UNKNOWN.
         */
        public Unknown(Player player, LivingEntity target, ItemStack gun,
                       @Nullable HitResult hitResult, DamageSource source, float damage) {
            super(player, target, gun, hitResult, source, damage,
                    null, -1.0, -1, false, HitRegion.UNKNOWN);
        }

        public Unknown(Player player, LivingEntity target, ItemStack gun,
                       @Nullable HitResult hitResult, DamageSource source, float damage,
                       @Nullable Vec3 hitPosition, double distance, int correlationId, boolean critical) {
            super(player, target, gun, hitResult, source, damage,
                    hitPosition, distance, correlationId, critical, HitRegion.UNKNOWN);
        }
    }
}
