package org.bridatro.pointblankevents.client;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.client.essence.EssenceRenderHandler;
import org.bridatro.pointblankevents.client.ribbon.ProjectileProfiles;
import org.bridatro.pointblankevents.client.ribbon.RibbonRenderHandler;
import org.bridatro.pointblankevents.register.PBEventRibbons;
import org.bridatro.pointblankevents.ribbon.ProjectileProfile;
import org.bridatro.pointblankevents.ribbon.RibbonDefinition;
import org.bridatro.pointblankevents.ribbon.RibbonGovernor;
import org.bridatro.pointblankevents.ribbon.RibbonTier;
import org.bridatro.pointblankevents.service.CombatTraitVisuals;
import org.bridatro.pointblankevents.util.BulletTint;

/**
 * Client-side switches for studying the weapon VFX: slow motion and the ability to hide the ribbon or
 * the projectile on their own.
 *
 * <p>The settings are {@code volatile} because they may be written and read from different threads.
 */
public enum VfxDebug {
    /**
     * No constants, so the type cannot be instantiated and serves only as a holder for static
     * switches.
     */
    ;

    /** Lower bound of the slow factor; {@code 1} is real time. */
    public static final float MIN_SLOW = 1f;

    /** Upper bound of the slow factor. */
    public static final float MAX_SLOW = 50f;

    /**
     * Starts at real time, and reset() returns it there.
     */
    private static volatile float slowFactor = 1f;
    private static volatile boolean ribbonsHidden;
    private static volatile boolean projectileHidden;

    /** How many times slower than life the renderers are running. {@code 1} is real time. */
    public static float slowFactor() {
        return slowFactor;
    }

    public static void setSlowFactor(float factor) {
        slowFactor = Mth.m_14036_(factor, MIN_SLOW, MAX_SLOW);
    }

    public static boolean isSlowed() {
        // The comparison is strict, so a factor of exactly 1 counts as real time and scaleMillis
        // returns its input unchanged.
        return slowFactor > 1f;
    }

    /** Whether the ribbon should be skipped outright, rather than merely turned down. */
    public static boolean ribbonsHidden() {
        return ribbonsHidden;
    }

    public static void setRibbonsHidden(boolean hidden) {
        ribbonsHidden = hidden;
    }

    /** Whether the hit-scan projectile should suppress its mesh. */
    public static boolean projectileHidden() {
        return projectileHidden;
    }

    public static void setProjectileHidden(boolean hidden) {
        projectileHidden = hidden;
    }

    /**
     * Puts every switch back to the value it starts with.
     */
    public static void reset() {
        slowFactor = 1f;
        ribbonsHidden = false;
        projectileHidden = false;
    }

    /**
     * Scales a latency or a lifetime into renderer time by the slow factor.
     *
     * <p>Zero and negative inputs are returned untouched, as is everything when running in real time.
     */
    public static long scaleMillis(long millis) {
        // With a factor of 4, 250 ms becomes 1000 ms. The multiply is done in double so that it
        // cannot wrap around a long.
        if (!isSlowed() || millis <= 0) return millis;
        // Clamp before the cast so a very large input stays at Long.MAX_VALUE.
        return (long) Math.min(Long.MAX_VALUE, millis * (double) slowFactor);
    }

    // ──────────────────────────────── reporting ──────────────────────────────────

    /**
     * A readout of the current switches, the live ribbon and mote counts, what the held gun fires and
     * trails, and the ribbon governor's last frame report.
     */
    @NotNull
    public static Component report() {
        // Each line() call begins with a newline, so the entries stack under this title in the
        // order they are appended.
        MutableComponent message = Component.m_237113_("VFX debug").m_130940_(ChatFormatting.WHITE);

        message.m_7220_(line("speed", isSlowed()
                ? String.format(Locale.ROOT, "%.2fx slower", slowFactor) : "real time",
                isSlowed() ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        message.m_7220_(line("ribbons", ribbonsHidden ? "hidden" : "shown",
                ribbonsHidden ? ChatFormatting.RED : ChatFormatting.GREEN));
        message.m_7220_(line("hit-scan projectile", projectileHidden ? "hidden" : "shown",
                projectileHidden ? ChatFormatting.RED : ChatFormatting.GREEN));

        message.m_7220_(line("live ribbons", Integer.toString(RibbonRenderHandler.liveCount()),
                ChatFormatting.AQUA));
        message.m_7220_(line("live essence motes", Integer.toString(EssenceRenderHandler.live()),
                ChatFormatting.AQUA));

        message.m_7220_(line("held gun's round", describeHeldProjectile(), ChatFormatting.GOLD));
        message.m_7220_(line("held gun's ribbon", describeHeldRibbon(),
                heldHasRibbon() ? ChatFormatting.GREEN : ChatFormatting.RED));

        // Null until the renderer has finished a frame. Returning early here also leaves out the
        // base-tier line, which needs the report.
        RibbonGovernor.Report report = RibbonRenderHandler.lastReport();
        if (report == null) {
            message.m_7220_(line("last frame", "nothing drawn yet", ChatFormatting.DARK_GRAY));
            return message;
        }

        message.m_7220_(line("last frame",
                String.format(Locale.ROOT, "%d drawn, %d culled, %d quads, pressure %.2f",
                        report.drawn(), report.culled(), report.quads(), report.pressure()),
                ChatFormatting.AQUA));
        // Green only at the FULL tier. Every other tier shows in yellow.
        message.m_7220_(line("base tier", report.baseTier().name().toLowerCase(Locale.ROOT)
                + " (" + histogram(report) + ")", report.baseTier() == RibbonTier.FULL
                ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        return message;
    }

    /** Whether the item in the main hand has a ribbon assigned. */
    private static boolean heldHasRibbon() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player, for example outside a world, there is nothing held, so the answer
        // is false.
        return player != null && PBEventRibbons.of(player.m_21205_()) != null;
    }

    /**
     * What the weapon in the main hand trails, as one line.
     *
     * <p>"No ribbon" has two causes that look identical in-game — the weapon is in no ribbon tag, or no
     * pack defines any ribbon at all — so the readout names which one applies.
     */
    @NotNull
    private static String describeHeldRibbon() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return "no player";

        RibbonDefinition definition = PBEventRibbons.of(player.m_21205_());
        if (definition == null) {
            // any() tells apart the two reasons the lookup found nothing.
            return PBEventRibbons.any()
                    ? "none assigned (this weapon is in no ribbon tag)"
                    : "none assigned (no pack defines any ribbon)";
        }

        StringBuilder description = new StringBuilder();
        description.append(definition.shape().isStraight() ? "straight" : "deformed");
        description.append(", ").append(definition.travel().serializedName());
        // A count of 1 or less is left out of the description.
        if (definition.shape().flickerCount() > 1) {
            description.append(", ").append(definition.shape().flickerCount()).append(" flickers");
        }
        if (definition.shape().hasBranches()) {
            description.append(", ").append(definition.shape().branchCount()).append(" forks");
        }
        if (definition.glow() != null) description.append(", glowing");

        // Say when inheritance is switched on but the held weapon's bullet colour leaves the ribbon unchanged.
        if (definition.inheritBulletColor()) {
            BulletTint tint = CombatTraitVisuals.bullet(player.m_21205_());
            // This relies on tinted returning the very same instance when the tint changes
            // nothing. An equal copy would read as inheriting.
            description.append(definition.tinted(tint) == definition
                    ? ", inherits bullet colour (this weapon has none reaching it)"
                    : ", inheriting bullet colour");
        }

        return description.toString();
    }

    /** What the held gun fires: its speed and dash range, or that it is an instant beam. */
    @NotNull
    private static String describeHeldProjectile() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return "no player";

        ItemStack held = player.m_21205_();
        // Anything else in the main hand, including an empty hand, stops here before gun state is
        // looked up.
        if (!(held.m_41720_() instanceof GunItem)) return "not holding a gun";

        GunClientState state = GunClientState.getState(player, held, player.m_150109_().f_35977_, false);
        ProjectileProfile profile = ProjectileProfiles.of(state, held);
        if (!profile.travels()) return "instant beam, no travel";

        // Reads as, for example, "120 blocks/s, dash 0.5–2.0", with an en dash between the two
        // dash bounds.
        return String.format(Locale.ROOT, "%.0f blocks/s, dash %.1f\u2013%.1f",
                profile.speed(), profile.minDash(), profile.maxDash());
    }

    /** The ribbon count at each tier, in tier order, separated by slashes. */
    @NotNull
    private static String histogram(@NotNull RibbonGovernor.Report report) {
        StringBuilder counts = new StringBuilder();
        for (RibbonTier tier : RibbonTier.values()) {
            // Slashes go only between counts, so three tiers read as, for example, "3/1/0".
            if (counts.length() > 0) counts.append('/');
            counts.append(report.countAt(tier));
        }
        return counts.toString();
    }

    @NotNull
    private static Component line(@NotNull String label, @NotNull String value, @Nullable ChatFormatting colour) {
        MutableComponent line = Component.m_237113_("\n  " + label + ": ").m_130940_(ChatFormatting.GRAY);
        // A null colour falls back to white.
        return line.m_7220_(Component.m_237113_(value).m_130940_(colour == null
                ? ChatFormatting.WHITE : colour));
    }
}
