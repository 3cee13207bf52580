package org.bridatro.pointblankevents.client.ribbon;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.GunStateListener;
import com.vicmatskiv.pointblank.client.GunStatePoseProvider;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.bridatro.pointblankevents.client.VfxDebug;
import org.bridatro.pointblankevents.client.trace.RicochetTraceClientHandler;
import org.bridatro.pointblankevents.config.PBEventsClientConfig;
import org.bridatro.pointblankevents.register.PBEventRibbons;
import org.bridatro.pointblankevents.ribbon.ProjectileProfile;
import org.bridatro.pointblankevents.ribbon.RibbonDefinition;
import org.bridatro.pointblankevents.ribbon.RibbonInstance;
import org.bridatro.pointblankevents.ribbon.RibbonParticles;
import org.bridatro.pointblankevents.ribbon.RibbonPath;
import org.bridatro.pointblankevents.ribbon.RibbonPathShape;
import org.bridatro.pointblankevents.ribbon.RibbonStyle;
import org.bridatro.pointblankevents.service.CombatTraitVisuals;
import org.bridatro.pointblankevents.trace.TraceSegment;

/**
 * Turns a resolved tracer path into live {@link RibbonInstance}s.
 *
 * <p>Direct hitscan shots arrive through the {@link GunStateListener} callbacks and are drawn as one
 * straight path from the muzzle to the hit. Ricochets arrive through {@link #spawnRicochetChain} with
 * their already resolved segments, drawn as one polyline. Both go through a {@link RibbonPath}.</p>
 */
public final class RibbonSpawner implements GunStateListener {

    /**
     * The one shared listener; attach registers this same instance on every gun-client state, so
     * the spawner must hold no per-state fields.
     */
    public static final RibbonSpawner INSTANCE = new RibbonSpawner();

    /** Distance ahead of the eye used as the muzzle when no pose position is available. */
    private static final double FALLBACK_MUZZLE_FORWARD = 0.4;

    /** Quantisation steps per block for the seed: coarse enough to survive float noise. */
    private static final double SEED_QUANTISATION = 64.0;

    /** The per-flicker seed advance (the 32-bit golden-ratio constant), so each flicker gets a different curve. */
    private static final long FLICKER_SEED_STEP = 2654435769L;

    /**
     * A branch beside a drawn core is drawn narrower than the core and below it in the ordering key.
     */
    private static final float BRANCH_WIDTH_SCALE = 0.55f;
    private static final float BRANCH_PRIORITY_FACTOR = 0.5f;

    private RibbonSpawner() {
    }

    /** Registers the spawner as a listener on the given gun-client state. */
    public static void attach(@NotNull GunClientState state) {
        state.addListener(INSTANCE);
    }

    /** Draws the ribbon as soon as the hitscan target is known. */
    @Override
    public void onHitScanTargetAcquired(LivingEntity shooter, GunClientState state, ItemStack stack,
                                        HitResult hitResult) {
        spawn(shooter, state, stack, hitResult);
    }

    /** Draws the ribbon for a confirmed hit; the local player's own shots are skipped here. */
    @Override
    public void onHitScanTargetConfirmed(LivingEntity shooter, GunClientState state, ItemStack stack,
                                         HitResult hitResult, float damage) {
        // A confirmed hit for the local player is skipped, so that player's shot is not drawn a
        // second time when both callbacks fire for it.
        if (shooter == Minecraft.m_91087_().f_91074_) {
            return;
        }
        spawn(shooter, state, stack, hitResult);
    }

    /**
     * Draws a ricochet's whole zigzag as one streak.
     *
     * <p>A single-entry chain renders as one straight path through the same code.</p>
     *
     * @param segments the resolved ricochet chain
     * @param delayMillis how long from now to start drawing
     */
    public static void spawnRicochetChain(@Nullable LivingEntity shooter, @NotNull ItemStack stack,
                                          @NotNull ProjectileProfile profile,
                                          @NotNull List<TraceSegment> segments, long delayMillis) {
        // A null shooter or an empty chain draws nothing. Every ribbon is suppressed while ribbons
        // are disabled in the client config.
        if (shooter == null || segments.isEmpty() || !PBEventsClientConfig.ribbonsEnabled()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // A negative delay is clamped to zero before debug scaling, so a chain never starts in the
        // past.
        emit(RibbonPath.ofSegments(segments), stack, shooter, profile,
                shooter == mc.f_91074_, VfxDebug.scaleMillis(Math.max(0L, delayMillis)));
    }

    private static void spawn(@Nullable LivingEntity shooter, @Nullable GunClientState state,
                              @NotNull ItemStack stack, @Nullable HitResult hitResult) {
        if (shooter == null || state == null || hitResult == null || !PBEventsClientConfig.ribbonsEnabled()) {
            return;
        }
        // A ricochet trace has overridden the start position; that shot is drawn by the ricochet chain.
        if (RicochetTraceClientHandler.OVERRIDE_START_POS.get() != null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // A direct shot starts at once, and its projectile profile comes from the gun state and
        // the item.
        emit(RibbonPath.straight(origin(shooter, state), hitResult.m_82450_()), stack, shooter,
                ProjectileProfiles.of(state, stack), shooter == mc.f_91074_, 0L);
    }

    private static void emit(@NotNull RibbonPath path, @NotNull ItemStack stack, @Nullable LivingEntity shooter,
                             @NotNull ProjectileProfile profile, boolean localShooter, long delayMillis) {
        // This guard must stay ahead of seedFor, which reads the first and last point and needs at
        // least one.
        if (path.isEmpty()) {
            return;
        }
        // An item with no authored ribbon draws nothing, not even particles.
        RibbonDefinition authored = PBEventRibbons.of(stack);
        if (authored == null) {
            return;
        }
        // Rebind the colour to the gun's bullet when the definition asks for it.
        RibbonDefinition definition = authored.inheritBulletColor()
                ? authored.tinted(CombatTraitVisuals.bullet(stack))
                : authored;
        RibbonPathShape shape = definition.shape();
        // Seeded from the path and shooter, so the same shot deforms the same way each time.
        long seed = seedFor(path, shooter);
        double length = path.totalLength();

        // With several flickers, each one gets a slice of the lifetime instead of the whole lifetime,
        // so one flicker ends as the next starts. A single-shot streak keeps its authored lifetime.
        int flickers = shape.flickerCount();
        // For example, a 300 ms lifetime with 3 flickers and no authored interval gives each
        // flicker 100 ms.
        RibbonStyle declared = flickers > 1
                ? definition.style().toBuilder().lifetimeMillis(slice(definition, flickers)).build()
                : definition.style();
        // Travel is fitted to the sliced lifetime first, and only then stretched by the debug slow
        // factor.
        RibbonStyle core = withTravel(declared, definition, profile, length)
                .withLifetimeScaled(VfxDebug.slowFactor());
        // This is the start offset between flickers. With a 100 ms slice they start at 0, 100 and
        // 200 ms. With one flicker it is never used, because i stays 0.
        long stagger = VfxDebug.scaleMillis(slice(definition, flickers));
        long now = Util.m_137550_();
        RibbonDefinition.Glow glow = definition.glow();
        // Glow is drawn only around a drawn core, never on its own.
        RibbonStyle glowStyle = glow != null && definition.core() ? glow.apply(core) : null;
        RibbonStyle branchStyle = shape.hasBranches() ? branchStyle(core, definition.core()) : null;
        for (int i = 0; i < flickers; i++) {
            // The int index is widened to long before multiplying. Any overflow just wraps, which
            // is harmless for a seed.
            long flickerSeed = seed + i * FLICKER_SEED_STEP;
            RibbonPath drawn = shape.deform(path, flickerSeed);
            long start = now + delayMillis + i * stagger;
            if (definition.core()) {
                RibbonRenderHandler.spawn(new RibbonInstance(drawn, core, start, localShooter));
            }
            if (glowStyle != null) {
                RibbonRenderHandler.spawn(new RibbonInstance(drawn, glowStyle, start, localShooter));
            }
            if (branchStyle != null) {
                // Branches grow from this flicker's deformed path with the same seed, so they stay
                // attached to the curve actually drawn.
                for (RibbonPath branch : shape.branches(drawn, flickerSeed)) {
                    RibbonRenderHandler.spawn(new RibbonInstance(branch, branchStyle, start, localShooter));
                }
            }
        }
        // Particles follow the path deformed with the base seed.
        emitParticles(definition.particles(), shape.deform(path, seed), seed);
    }

    /**
     * Spawns the pass's particle emissions as client-side particles along the path.
     *
     * <p>Nothing is spawned while ribbons are hidden for debugging.</p>
     */
    private static void emitParticles(@Nullable RibbonParticles particles, @NotNull RibbonPath path, long seed) {
        if (particles == null || particles.isEmpty() || VfxDebug.ribbonsHidden()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        ParticleOptions options = particleOptions(particles);
        if (options == null) {
            return;
        }
        for (RibbonParticles.Emission emission : particles.emissions(path, seed)) {
            mc.f_91073_.m_7106_(options,
                    emission.position().f_82479_, emission.position().f_82480_, emission.position().f_82481_,
                    emission.velocity().f_82479_, emission.velocity().f_82480_, emission.velocity().f_82481_);
        }
    }

    /**
     * Builds the particle to spawn, or {@code null} when none can be made.
     *
     * <p>A tinted pass gets {@link DustParticleOptions} in its colour. Otherwise the registered type is
     * used, but only if it is itself a {@link ParticleOptions}; anything else is dropped.</p>
     */
    @Nullable
    private static ParticleOptions particleOptions(@NotNull RibbonParticles particles) {
        if (particles.isTinted()) {
            // This unpacks 0xRRGGBB into 0–1 channels and ignores the top byte. For example,
            // 0xFF8000 gives (1.0, about 0.502, 0.0).
            return new DustParticleOptions(
                    new Vector3f(
                            ((particles.color() >> 16) & 0xFF) / 255f,
                            ((particles.color() >> 8) & 0xFF) / 255f,
                            (particles.color() & 0xFF) / 255f),
                    particles.scale());
        }
        ParticleType<?> type = ForgeRegistries.PARTICLE_TYPES.getValue(particles.type());
        // Only a type that is its own options can be spawned without parameters. A type that needs
        // parameters ends up returning null.
        if (type instanceof ParticleOptions options) {
            return options;
        }
        return null;
    }

    /**
     * One flicker's share of the lifetime.
     *
     * <p>An authored {@code shape.flickerIntervalMillis} wins outright; dividing the lifetime by the
     * flicker count is the fallback for a pass that never authored an interval.</p>
     */
    private static long slice(@NotNull RibbonDefinition definition, int flickers) {
        // A single flicker gets the full authored lifetime. Under the 1-flicker rule an interval
        // is ignored.
        if (flickers <= 1) {
            return definition.style().lifetimeMillis();
        }
        return definition.shape().flickerIntervalMillis() > 0L
                ? definition.shape().flickerIntervalMillis()
                : Math.max(1L, definition.style().lifetimeMillis() / flickers);
    }

    /**
     * This sets how fast the streak travels. INSTANT shows it at once, and FIXED spreads the
     * travel over the path length. GUN follows the projectile profile only while ribbon travel is
     * enabled in config, and is otherwise instant.
     */
    @NotNull
    private static RibbonStyle withTravel(@NotNull RibbonStyle style, @NotNull RibbonDefinition definition,
                                          @NotNull ProjectileProfile profile, double length) {
        return switch (definition.travel()) {
            case INSTANT -> style.withTravelSpeed(0f);
            case FIXED -> style.withTravelOver(length);
            case GUN -> (PBEventsClientConfig.ribbonTravel() ? profile : ProjectileProfile.INSTANT)
                    .apply(style, length);
        };
    }

    /**
     * The style for a branch.
     *
     * <p>Without a drawn core a branch uses the core style as it is. Beside a drawn core it keeps the
     * core's colour and alpha curve but is drawn without a face, narrower and at a lower priority.</p>
     */
    @NotNull
    private static RibbonStyle branchStyle(@NotNull RibbonStyle core, boolean beside) {
        if (!beside) {
            return core;
        }
        // Only face, width and priority change. Colour and the alpha curve are copied from the
        // core.
        return core.toBuilder()
                .faceHalfWidth(0f)
                .width(core.widthStart() * BRANCH_WIDTH_SCALE, core.widthEnd() * BRANCH_WIDTH_SCALE)
                .priority(core.priority() * BRANCH_PRIORITY_FACTOR)
                .build();
    }

    /**
     * A stable seed for this streak, from the shooter's id and the quantised path ends.
     *
     * <p>Quantised so small float differences in the positions do not change the shape.</p>
     */
    private static long seedFor(@NotNull RibbonPath path, @Nullable LivingEntity shooter) {
        // For a single-point path, start and end are the same point.
        Vec3 start = path.point(0);
        Vec3 end = path.point(path.pointCount() - 1);
        // A null shooter seeds from 0; emit's callers never pass one.
        long seed = shooter == null ? 0L : shooter.m_19879_();
        // This is a 31-multiplier hash; long overflow wraps and stays deterministic.
        seed = seed * 31L + quantise(start.f_82479_);
        seed = seed * 31L + quantise(start.f_82480_);
        seed = seed * 31L + quantise(start.f_82481_);
        seed = seed * 31L + quantise(end.f_82479_);
        seed = seed * 31L + quantise(end.f_82480_);
        seed = seed * 31L + quantise(end.f_82481_);
        return seed;
    }

    private static long quantise(double value) {
        // floor rather than a cast, so negatives step down consistently. For example, -0.01 gives
        // -1, not 0, and 1.5 blocks gives 96.
        return (long) Math.floor(value * SEED_QUANTISATION);
    }

    /**
     * Where the streak starts.
     *
     * <p>The muzzle pose position first, then the muzzle-flash position, each in first person for the
     * local player's first-person view and third person otherwise. Without either, a point
     * {@link #FALLBACK_MUZZLE_FORWARD} ahead of the eye along the view direction.</p>
     */
    @NotNull
    private static Vec3 origin(@NotNull LivingEntity shooter, @NotNull GunClientState state) {
        Minecraft mc = Minecraft.m_91087_();
        // First person applies only to the local player with a first-person camera. Other shooters
        // always use third-person poses.
        boolean firstPerson = shooter == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        GunStatePoseProvider poses = GunStatePoseProvider.getInstance();

        Vec3 muzzle = poses.getPosition(state, firstPerson
                ? GunStatePoseProvider.PoseContext.FIRST_PERSON_MUZZLE
                : GunStatePoseProvider.PoseContext.THIRD_PERSON_MUZZLE);
        if (muzzle != null) {
            return muzzle;
        }

        // Only the flash position may be known; it is still closer than the eye.
        Vec3 flash = poses.getPosition(state, firstPerson
                ? GunStatePoseProvider.PoseContext.FIRST_PERSON_MUZZLE_FLASH
                : GunStatePoseProvider.PoseContext.THIRD_PERSON_MUZZLE_FLASH);
        if (flash != null) {
            return flash;
        }

        // This is the eye position plus the view direction at partial tick 1, scaled to 0.4
        // blocks.
        return shooter.m_146892_().m_82549_(shooter.m_20252_(1f).m_82490_(FALLBACK_MUZZLE_FORWARD));
    }
}
