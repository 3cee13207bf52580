package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.AmmoItem;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;
import com.vicmatskiv.pointblank.registry.AmmoRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventGunHeat;
import org.bridatro.pointblankevents.register.WeaponType;

/**
 * Builds the tooltip lines for a gun: the stat summary, fire modes, ammo, heat, gear and a
 * damage/rate breakdown. Figures are resolved through {@link GunDamageService} and
 * {@link GunStatModifierService}.
 *
 * Summary lines follow {@code key: value (delta%)}. A value is coloured when it differs from the
 * gun's own base value; green or red follows whether the change helps.
 */
public final class GunStatTooltip {

    /** Float noise floor; below this a difference is treated as unchanged. */
    private static final double EPSILON = 1.0e-4;

    /**
     * Static helpers only, so there are no instances.
     */
    private GunStatTooltip() {
    }

    /** The stack's fire modes, or the gun's main modes when the stack lists none. */
    @NotNull
    public static List<FireModeInstance> selectableModes(@NotNull GunItem gun, @NotNull ItemStack stack) {
        // An empty fire-mode list on the stack falls back to the gun's main modes, so a stack
        // without its own list still shows modes.
        List<FireModeInstance> eligible = GunItem.getFireModes(stack);
        return eligible.isEmpty() ? gun.getMainFireModes() : eligible;
    }

    /**
     * The mode the summary figures describe: the stack's current mode, or the first selectable one.
     * Null when there is none.
     */
    @Nullable
    public static FireModeInstance describedMode(@NotNull GunItem gun, @NotNull ItemStack stack) {
        FireModeInstance current = GunItem.getFireModeInstance(stack);
        if (current != null) {
            return current;
        }
        List<FireModeInstance> eligible = selectableModes(gun, stack);
        return eligible.isEmpty() ? null : eligible.get(0);
    }

    /**
     * Damage of a complete shot. For a single-pellet weapon that is the pellet damage; for a
     * shotgun it is pellet damage multiplied through.
     */
    public static float perShotDamage(@NotNull ItemStack stack, @Nullable Player shooter,
                                      @NotNull FireModeInstance mode) {
        // The same clamp as statLines and modesDiffer use, so every per-shot figure agrees.
        return perPelletDamage(stack, shooter, mode) * Math.max(1, mode.getPelletCount());
    }

    /** Damage of a single pellet, after the global and per-type modifiers when there is a shooter. */
    public static float perPelletDamage(@NotNull ItemStack stack, @Nullable Player shooter,
                                        @NotNull FireModeInstance mode) {
        float base = mode.getDamage();
        return shooter == null
                ? base
                : GunDamageService.applyGlobalAndCategoryDamage(shooter, stack, base);
    }

    /** The mode's fire rate after the fire-rate modifiers. */
    public static int effectiveRpm(@NotNull ItemStack stack, @Nullable Player shooter,
                                   @NotNull FireModeInstance mode) {
        return GunStatModifierService.applyFireRateMultiplier(mode.getRpm(), shooter, stack);
    }

    /** Damage per second, from the per-shot damage and {@link #effectiveRpm}. */
    public static double damagePerSecond(@NotNull ItemStack stack, @Nullable Player shooter,
                                         @NotNull FireModeInstance mode) {
        // RPM is per minute, and dividing by 60.0 gives per second in floating point. For example,
        // 10 damage at 600 RPM is 100 per second.
        return perShotDamage(stack, shooter, mode) * effectiveRpm(stack, shooter, mode) / 60.0;
    }

    /**
     * The stack's capacity for the mode after the magazine multiplier. Integer.MAX_VALUE marks an
     * unlimited magazine, which statLines leaves out.
     */
    public static int magazineSize(@NotNull GunItem gun, @NotNull ItemStack stack,
                                   @Nullable Player shooter, @NotNull FireModeInstance mode) {
        return GunStatModifierService.applyMagSizeMultiplier(
                gun.getMaxAmmoCapacity(stack, mode), shooter, stack);
    }

    /**
     * The combat statistics block: DAMAGE, DAMAGE PER SECOND, RPM, MAGAZINE, STABILITY when bloom
     * is enabled, then the fire modes.
     */
    @NotNull
    public static List<Component> statLines(@NotNull GunItem gun, @NotNull ItemStack stack,
                                            @Nullable Player shooter) {
        List<Component> lines = new ArrayList<>();
        FireModeInstance mode = describedMode(gun, stack);
        if (mode == null) {
            return lines;
        }

        // A pellet count of zero or below is treated as one pellet everywhere in this class, so
        // damage is never multiplied away to zero.
        int pellets = Math.max(1, mode.getPelletCount());
        float printedPellet = mode.getDamage();
        float resolvedPellet = perPelletDamage(stack, shooter, mode);
        lines.add(row("label.pointblank.damage",
                pellets > 1
                        ? String.format(Locale.ROOT, "%.2f (%.2fx%d)",
                                resolvedPellet * pellets, resolvedPellet, pellets)
                        : String.format(Locale.ROOT, "%.2f", resolvedPellet),
                printedPellet, resolvedPellet, true));

        // The base DPS is built from the mode's unmodified damage, pellet count and rate, so the
        // row's colour and percentage show the wielder's total effect. For example, 6 pellets of
        // 4.0 at 120 RPM give 24 x 120 / 60 = 48.
        double printedDps = printedPellet * pellets * mode.getRpm() / 60.0;
        double livingDps = damagePerSecond(stack, shooter, mode);
        lines.add(row("label.pointblankevents.dps",
                String.format(Locale.ROOT, "%.1f", livingDps), printedDps, livingDps, true));

        int printedRpm = mode.getRpm();
        int livingRpm = effectiveRpm(stack, shooter, mode);
        lines.add(row("label.pointblank.rpm",
                String.valueOf(livingRpm), printedRpm, livingRpm, true));

        // Unlimited is judged on the gun's own capacity, before the magazine multiplier, so a
        // multiplier cannot hide or create the unlimited case.
        int printedMag = gun.getMaxAmmoCapacity(stack, mode);
        int livingMag = magazineSize(gun, stack, shooter, mode);
        // An unlimited magazine gets no row.
        if (printedMag != Integer.MAX_VALUE) {
            lines.add(row("label.pointblankevents.magazine",
                    String.valueOf(livingMag), printedMag, livingMag, true));
        }

        if (SyncedGameplayConfig.bloomEnabled()) {
            lines.add(stabilityRow(gun, stack, shooter, mode));
        }

        lines.addAll(fireModeLines(gun, stack, shooter, mode));
        return lines;
    }

    /** The STABILITY row: the gun's own figure at its base rate against the wielder's at the effective rate. */
    @NotNull
    private static Component stabilityRow(@NotNull GunItem gun, @NotNull ItemStack stack,
                                          @Nullable Player shooter,
                                          @NotNull FireModeInstance mode) {
        int livingRpm = effectiveRpm(stack, shooter, mode);
        // The base figure reads with no wielder at the printed rate, and the live figure with the
        // wielder at the effective rate. The difference therefore includes the extra recoil that a
        // faster rate brings.
        int printed = RecoilStatService.stability(gun, stack, null, mode.getRpm());
        int living = RecoilStatService.stability(gun, stack, shooter, livingRpm);
        return row("label.pointblankevents.stability", String.valueOf(living), printed, living, true);
    }

    /**
     * One line per {@link #selectableModes selectable mode}: name, damage, and the effective RPM.
     *
     * Not rendered when there are fewer than two modes, or when every mode does the same per-shot
     * damage at the same rate with the same pellet count.
     */
    @NotNull
    public static List<Component> fireModeLines(@NotNull GunItem gun, @NotNull ItemStack stack,
                                                @Nullable Player shooter,
                                                @Nullable FireModeInstance selected) {
        List<FireModeInstance> modes = selectableModes(gun, stack);
        List<Component> lines = new ArrayList<>();
        // With one mode, or with modes that are indistinguishable in the figures shown, the list
        // would repeat the summary, so it is skipped.
        if (modes.size() < 2 || !modesDiffer(stack, shooter, modes)) {
            return lines;
        }
        lines.add(Component.m_237115_("label.pointblankevents.firemodes.header")
                .m_130940_(ChatFormatting.GRAY));
        for (FireModeInstance mode : modes) {
            // Modes are matched by id, so a selected instance that is a different object for the
            // same mode is still marked as current.
            boolean isCurrent = selected != null && mode.getId().equals(selected.getId());
            float pellet = perPelletDamage(stack, shooter, mode);
            int pellets = Math.max(1, mode.getPelletCount());
            // One pellet already is the whole hit, so "(1x1)" is noise.
            String damage = pellets > 1
                    ? String.format(Locale.ROOT, "%.2f (%.2fx%d)", pellet * pellets, pellet, pellets)
                    : String.format(Locale.ROOT, "%.2f", pellet);
            MutableComponent line = Component.m_237110_(
                    isCurrent
                            ? "label.pointblankevents.firemodes.entry_selected"
                            : "label.pointblankevents.firemodes.entry",
                    mode.getDisplayName(),
                    damage,
                    effectiveRpm(stack, shooter, mode));
            lines.add(line.m_130940_(isCurrent ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /** True when any mode deals different damage per shot, runs at a different rate or fires a different pellet count. */
    private static boolean modesDiffer(@NotNull ItemStack stack, @Nullable Player shooter,
                                       @NotNull List<FireModeInstance> modes) {
        FireModeInstance first = modes.get(0);
        float damage = perShotDamage(stack, shooter, first);
        int rpm = effectiveRpm(stack, shooter, first);
        int pellets = Math.max(1, first.getPelletCount());
        for (int i = 1; i < modes.size(); i++) {
            FireModeInstance mode = modes.get(i);
            // Damage is a float and needs the noise floor, while RPM is an int and can be compared
            // exactly.
            if (Math.abs(perShotDamage(stack, shooter, mode) - damage) >= EPSILON
                    || effectiveRpm(stack, shooter, mode) != rpm
                    // Two modes can match in per-shot damage and rate yet split it over different pellet counts.
                    || Math.max(1, mode.getPelletCount()) != pellets) {
                return true;
            }
        }
        return false;
    }

    /**
     * "Ammo: X, Y, Z" — every compatible round except the creative-only dummy. Null when a
     * gun accepts nothing but that dummy.
     *
     * A {@code null} entry is named with an explicit missing-ammo label.
     */
    @Nullable
    public static Component ammoLine(@NotNull GunItem gun) {
        AmmoItem dummy = AmmoRegistry.AMMOCREATIVE.get();
        MutableComponent text = Component.m_237115_("label.pointblank.ammo").m_130946_(": ");
        boolean any = false;
        for (AmmoItem ammo : gun.getCompatibleAmmo()) {
            // The creative dummy is matched by identity against the registered item.
            if (ammo == dummy) {
                continue;
            }
            // The separator goes before every entry except the first one written, which is not
            // always index 0 once the dummy is skipped.
            if (any) {
                text.m_130946_(", ");
            }
            text.m_7220_(ammo != null
                    ? Component.m_237115_(ammo.m_5524_())
                    : Component.m_237115_("label.pointblankevents.missing_ammo"));
            any = true;
        }
        return any ? text.m_130940_(ChatFormatting.GRAY) : null;
    }

    /**
     * How many rounds of sustained fire at the described mode's effective rate it takes to
     * overheat, or a "never" line when that doesn't happen. Null for a gun with no heat profile.
     */
    @Nullable
    public static Component heatLine(@NotNull GunItem gun, @NotNull ItemStack stack, @Nullable Player shooter) {
        PBEventGunHeat.Profile heat = PBEventGunHeat.of(stack);
        if (heat == null) {
            return null;
        }
        FireModeInstance mode = describedMode(gun, stack);
        // With no mode the rate is 0, which roundsToOverheat turns into the "never" line.
        int rpm = mode == null ? 0 : effectiveRpm(stack, shooter, mode);
        int rounds = roundsToOverheat(heat, rpm);
        if (rounds < 0) {
            return Component.m_237115_("label.pointblankevents.heat.never").m_130940_(ChatFormatting.GRAY);
        }
        return Component.m_237110_("label.pointblankevents.heat.sustained", rounds)
                .m_130940_(ChatFormatting.GOLD);
    }

    /**
     * Rounds of sustained fire until overheating. With {@code h} heat per shot and a heat-free
     * window between shots of {@code quietGap} seconds (the shot interval minus the cooling delay),
     * each shot nets {@code h - coolingMultiplier * quietGap^2}, and the result is {@code max}
     * divided by that, rounded up. Returns -1 when the rate or heat per shot is not positive, or
     * when the net heat per shot is not positive.
     */
    public static int roundsToOverheat(@NotNull PBEventGunHeat.Profile heat, int rpm) {
        // A rate of zero is what heatLine passes when there is no described mode, so a gun without
        // a usable mode reads as never overheating rather than dividing by zero.
        if (rpm <= 0 || heat.perShot() <= 0.0) {
            return -1;
        }
        // Worked example: 600 RPM gives 0.1 s between shots. A 1-tick cooling delay (0.05 s)
        // leaves a 0.05 s quiet gap, and a multiplier of 4 cools 0.01 in that gap. With 1 heat per
        // shot the net is 0.99, and a max of 100 gives ceil(101.01) = 102 rounds.
        double secondsBetweenShots = 60.0 / rpm;
        // Clamped at zero so that a cooling delay longer than the shot interval means no cooling,
        // not negative cooling that would add heat.
        double quietGap = Math.max(0.0, secondsBetweenShots - heat.coolingDelayTicks() / 20.0);
        double cooledBetweenShots = heat.coolingMultiplier() * quietGap * quietGap;
        double netPerShot = heat.perShot() - cooledBetweenShots;
        // When cooling between shots matches or beats the heat added, the barrel never fills, so
        // -1 is returned instead of a zero or negative round count.
        if (netPerShot <= 0.0) {
            return -1;
        }
        return (int) Math.ceil(heat.max() / netPerShot);
    }

    /** The heat lines without a wielder. */
    @NotNull
    public static List<Component> heatLines(@NotNull ItemStack stack) {
        return heatLines(stack, null);
    }

    /**
     * The heat section for the gun: a header, one line per stat that has a heat curve, then grace
     * rounds, lockout time and cooling time where they apply. Empty when the stack has no heat
     * profile.
     */
    @NotNull
    public static List<Component> heatLines(@NotNull ItemStack stack, @Nullable Player shooter) {
        PBEventGunHeat.Profile heat = PBEventGunHeat.of(stack);
        if (heat == null) {
            return List.of();
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("label.pointblankevents.heat.header")
                .m_130940_(ChatFormatting.GRAY));
        // One line per stat with a heat curve, giving the change from cold to hot.
        for (GunStat stat : GunStat.values()) {
            PBEventGunHeat.Curve curve = heat.curve(stat);
            if (curve == null) {
                continue;
            }
            // Green when the change from cold to hot is in the wielder's favour, red when it is against them.
            boolean better = stat.higherIsBetter() == curve.hot() > curve.cold();
            lines.add(Component.m_237110_("label.pointblankevents.heat.entry",
                    Component.m_237113_(stat.displayName()).m_130940_(ChatFormatting.GRAY),
                    Component.m_237113_(curveReading(stat, curve))
                            .m_130940_(better ? ChatFormatting.GREEN : ChatFormatting.RED)));
        }

        // Grace rounds depend on the wielder as well as the gun.
        double grace = HeatService.graceRounds(stack, shooter);
        // Rounded up, so a fractional grace of 2.3 shows as 3 and any positive grace shows at
        // least 1.
        if (grace > 0.0) {
            lines.add(Component.m_237110_("label.pointblankevents.heat.grace",
                            String.format(Locale.ROOT, "%.0f", Math.ceil(grace)))
                    .m_130940_(ChatFormatting.GRAY));
        }

        // Only a barrel that actually locks out gets a duration.
        if (heat.locksOut()) {
            lines.add(Component.m_237110_("label.pointblankevents.heat.lockout",
                            String.format(Locale.ROOT, "%.1f", heat.overHeatTicks() / 20.0))
                    .m_130940_(ChatFormatting.GRAY));
        }


        // Time to cool down from full heat, plus the delay before cooling starts.
        if (heat.coolingMultiplier() > 0.0) {
            // This inverts the same quadratic cooling that roundsToOverheat uses: heat cooled =
            // multiplier * t^2, so clearing max takes sqrt(max / multiplier). For example, max 100
            // and multiplier 4 give 5 s, plus the delay converted from ticks at 20 per second.
            double seconds = Math.sqrt(heat.max() / heat.coolingMultiplier()) + heat.coolingDelayTicks() / 20.0;
            lines.add(Component.m_237110_("label.pointblankevents.heat.cools",
                            String.format(Locale.ROOT, "%.1f", seconds))
                    .m_130940_(ChatFormatting.GRAY));
        }
        return lines;
    }

    /**
     * The change from the cold to the hot end of a curve: a signed percentage for a multiplicative
     * stat with a non-zero cold value, otherwise a signed difference.
     */
    @NotNull
    private static String curveReading(@NotNull GunStat stat,
                                       @NotNull PBEventGunHeat.Curve curve) {
        // A cold value near zero would blow up the ratio, so that case falls back to a plain
        // signed difference. For example, cold 1.0 and hot 1.25 read "+25%".
        if (stat.multiplicative() && Math.abs(curve.cold()) > EPSILON) {
            return String.format(Locale.ROOT, "%+.0f%%",
                    (curve.hot() / curve.cold() - 1.0) * 100.0);
        }
        return String.format(Locale.ROOT, "%+.2f", curve.hot() - curve.cold());
    }

    /**
     * The wielder's stat changes for the held gun, one line per stat that differs from its base value.
     *
     * @param stack   the held stack, for the scoped modifiers
     * @param shooter the wielder; rows are omitted outright when there is nobody to read from
     */
    @NotNull
    public static List<Component> gearStatLines(@NotNull ItemStack stack, @Nullable Player shooter) {
        // The returned list is immutable, like the empty result further down.
        if (shooter == null) {
            return List.of();
        }
        List<Component> entries = new ArrayList<>();
        for (GunStat stat : GunStat.values()) {
            Resolved resolved = resolve(shooter, stack, stat);
            if (resolved == null || !resolved.changed()) {
                continue;
            }
            entries.add(Component.m_237110_("label.pointblankevents.gear.entry",
                    Component.m_237113_(stat.displayName()).m_130940_(ChatFormatting.GRAY),
                    amount(stat, resolved)));
        }
        if (entries.isEmpty()) {
            // No coloured lines, no orphan header.
            return List.of();
        }
        List<Component> lines = new ArrayList<>(entries.size() + 1);
        lines.add(Component.m_237115_("label.pointblankevents.gear.header")
                .m_130940_(ChatFormatting.GRAY));
        lines.addAll(entries);
        return lines;
    }

    /** One stat's resolved value, against the attribute's base value. */
    private record Resolved(double value, double neutral) {
        boolean changed() {
            return Math.abs(value - neutral) >= EPSILON;
        }
    }

    /**
     * The live value of one stat: the generic attribute combined with the scoped modifiers for
     * the stack, then adjusted for the read site. Null when the stat has no generic attribute or
     * the player lacks it.
     */
    @Nullable
    private static Resolved resolve(@NotNull Player shooter, @NotNull ItemStack stack,
                                    @NotNull GunStat stat) {
        Attribute generic = PBEventAttributes.generic(stat);
        AttributeInstance instance = generic == null ? null : shooter.m_21051_(generic);
        if (instance == null) {
            return null;
        }
        // Multiplicative stats take the scoped multiplier as a factor, and additive stats take the
        // scoped amount as an offset, matching how each kind is neutral at 1 and 0.
        double value = stat.multiplicative()
                ? instance.m_22135_() * GunStatModifierService.scopedMul(shooter, stack, stat)
                : instance.m_22135_() + GunStatModifierService.scopedAdd(shooter, stack, stat);

        value = GunStatModifierService.asReadSite(shooter, stack, stat, value);
        // The neutral is read from the same attribute instance, so changed() measures the gear and
        // the scoped modifiers against that attribute's base, not against the gun.
        return new Resolved(value, instance.m_22115_());
    }

    /**
     * The amount of the change, coloured by whether it helps.
     *
     * Multiplicative stats read as a percentage of the base value, {@link GunStat#percent} stats as
     * the difference in percent, and the rest as a signed difference.
     */
    @NotNull
    private static Component amount(@NotNull GunStat stat, @NotNull Resolved resolved) {
        // Same precedence as in row: higherIsBetter is compared with whether the value rose above
        // neutral.
        boolean better = stat.higherIsBetter() == resolved.value() > resolved.neutral();
        double delta = resolved.value() - resolved.neutral();
        String text;
        // A zero neutral cannot be divided by, so a multiplicative stat with a zero base drops
        // through to the percent or plain-difference branch.
        if (stat.multiplicative() && Math.abs(resolved.neutral()) >= EPSILON) {
            // The change a wielder feels, not the raw multiplier: 1.25x is "+25%".
            text = String.format(Locale.ROOT, "%+.1f%%", (resolved.value() / resolved.neutral() - 1.0) * 100.0);
        } else if (stat.percent()) {
            // Percent stats hold a fraction, so a delta of 0.05 reads "+5.0%".
            text = String.format(Locale.ROOT, "%+.1f%%", delta * 100.0);
        } else {
            text = String.format(Locale.ROOT, "%+.2f", delta);
        }
        return Component.m_237113_(text).m_130940_(better ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Where damage, rate and damage per second come from, one multiplier or offset per line.
     * Empty when there is no described mode or no shooter.
     */
    @NotNull
    public static List<Component> breakdownLines(@NotNull GunItem gun, @NotNull ItemStack stack,
                                                 @Nullable Player shooter) {
        FireModeInstance mode = describedMode(gun, stack);
        // Both the damage and the rate sections need a described mode and a wielder to read from,
        // so either missing empties the whole breakdown.
        if (mode == null || shooter == null) {
            // Without a shooter there is no wielder's mod set to break down.
            return List.of();
        }

        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("label.pointblankevents.breakdown.header")
                .m_130940_(ChatFormatting.GRAY));
        int pellets = Math.max(1, mode.getPelletCount());

        double globalDamageMult = GunDamageService.resolveGlobalDamageMult(shooter);
        double globalDamageFlat = GunDamageService.resolveGlobalDamageFlat(shooter);
        double typeDamageMult = GunDamageService.resolveCategoryDamageMult(shooter, stack);
        double typeDamageFlat = GunDamageService.resolveCategoryDamageFlat(shooter, stack);
        String typeName = weaponTypeName(stack);

        lines.add(section("label.pointblankevents.breakdown.damage"));
        // With several pellets the base is per pellet, and the later pellets term multiplies it up
        // to the per-shot total.
        lines.add(term(
                pellets > 1
                        ? Component.m_237110_("label.pointblankevents.breakdown.base_per_pellet",
                                mode.getDisplayName())
                        : Component.m_237110_("label.pointblankevents.breakdown.base", mode.getDisplayName()),
                String.format(Locale.ROOT, "%.2f", mode.getDamage()),
                null));
        addFactor(lines, "label.pointblankevents.breakdown.global", globalDamageMult, true);
        addOffset(lines, "label.pointblankevents.breakdown.global_flat", globalDamageFlat, true);
        addTypeFactor(lines, typeName, typeDamageMult, true);
        addTypeOffset(lines, typeName, typeDamageFlat, true);
        if (pellets > 1) {
            lines.add(term(Component.m_237115_("label.pointblankevents.breakdown.pellets"),
                    String.format(Locale.ROOT, "x%d", pellets), null));
        }
        // The total is recomputed through the damage service rather than folded from the terms
        // above, so the terms explain it but do not define it.
        lines.add(total(String.format(Locale.ROOT, "%.2f", perShotDamage(stack, shooter, mode))));

        // The global rate factor is read directly from the fire-rate attribute, while the
        // weapon-type factor comes from the scoped modifiers.
        double globalRateMult = shooter.m_21133_(PBEventAttributes.FIRE_RATE_MULT.get());
        double typeRateMult = GunStatModifierService.scopedMul(shooter, stack, GunStat.FIRERATE_MULT);

        lines.add(section("label.pointblankevents.breakdown.rpm"));
        lines.add(term(Component.m_237110_("label.pointblankevents.breakdown.base", mode.getDisplayName()),
                String.valueOf(mode.getRpm()), null));
        addFactor(lines, "label.pointblankevents.breakdown.global", globalRateMult, true);
        addTypeFactor(lines, typeName, typeRateMult, true);
        // As with damage, this total comes from effectiveRpm and not from the factors listed.
        lines.add(total(String.valueOf(effectiveRpm(stack, shooter, mode))));

        lines.add(section("label.pointblankevents.breakdown.dps"));
        lines.add(term(Component.m_237115_("label.pointblankevents.breakdown.dps_formula"),
                String.format(Locale.ROOT, "%.2f x %d / 60", perShotDamage(stack, shooter, mode),
                        effectiveRpm(stack, shooter, mode)), null));
        lines.add(total(String.format(Locale.ROOT, "%.1f", damagePerSecond(stack, shooter, mode))));
        return lines;
    }

    /** The stack's {@link WeaponType} display name, or null when the stack resolves to none. */
    @Nullable
    private static String weaponTypeName(@NotNull ItemStack stack) {
        WeaponType type = WeaponType.of(stack);
        return type == null ? null : type.displayName();
    }

    /**
     * A multiplicative line: only when the multiplier does anything, and never as a bare "{@code x1.000}"
     * that adds nothing. Coloured by whether it helps, following {@code higherIsBetter}.
     */
    private static void addFactor(@NotNull List<Component> lines, @NotNull String key,
                                  double value, boolean higherIsBetter) {
        // A factor within the noise floor of 1 would print as "x1.000", so it is dropped.
        if (Math.abs(value - 1.0) < EPSILON) {
            return;
        }
        lines.add(term(Component.m_237115_(key),
                String.format(Locale.ROOT, "x%.3f", value),
                higherIsBetter == value > 1.0));
    }

    /** A flat line, signed, and again only when it does something. */
    private static void addOffset(@NotNull List<Component> lines, @NotNull String key,
                                  double value, boolean higherIsBetter) {
        // An offset within the noise floor of zero is dropped for the same reason.
        if (Math.abs(value) < EPSILON) {
            return;
        }
        lines.add(term(Component.m_237115_(key),
                String.format(Locale.ROOT, "%+.2f", value),
                higherIsBetter == value > 0));
    }

    /** The same multiplier line, named after the weapon type; skipped when there is no type. */
    private static void addTypeFactor(@NotNull List<Component> lines, @Nullable String type,
                                      double value, boolean higherIsBetter) {
        // Without a weapon type there is no name for the line, so a type factor is not shown even
        // when it is not 1.
        if (type == null || Math.abs(value - 1.0) < EPSILON) {
            return;
        }
        lines.add(term(Component.m_237110_("label.pointblankevents.breakdown.scoped", type),
                String.format(Locale.ROOT, "x%.3f", value),
                higherIsBetter == value > 1.0));
    }

    /** The same offset line, named after the weapon type; skipped when there is no type. */
    private static void addTypeOffset(@NotNull List<Component> lines, @Nullable String type,
                                      double value, boolean higherIsBetter) {
        if (type == null || Math.abs(value) < EPSILON) {
            return;
        }
        lines.add(term(Component.m_237110_("label.pointblankevents.breakdown.scoped_flat", type),
                String.format(Locale.ROOT, "%+.2f", value),
                higherIsBetter == value > 0));
    }

    /**
     * A grey sub-heading within the breakdown.
     */
    @NotNull
    private static Component section(@NotNull String key) {
        return Component.m_237115_(key).m_130940_(ChatFormatting.GRAY);
    }

    /**
     * One breakdown term, with a null direction for figures that are neither good nor bad, such as
     * a base value.
     */
    @NotNull
    private static Component term(@NotNull Component name, @NotNull String value, @Nullable Boolean better) {
        // A term with no direction stays neutral rather than picking a side to favour.
        ChatFormatting valueColour = better == null ? ChatFormatting.DARK_GRAY
                : better ? ChatFormatting.GREEN : ChatFormatting.RED;
        return Component.m_237110_("label.pointblankevents.breakdown.entry",
                        name.m_6881_().m_130940_(ChatFormatting.DARK_GRAY),
                        Component.m_237113_(value).m_130940_(valueColour))
                .m_130940_(ChatFormatting.DARK_GRAY);
    }

    /** The closing total line of a breakdown section. */
    @NotNull
    private static Component total(@NotNull String value) {
        return Component.m_237110_("label.pointblankevents.breakdown.entry",
                        Component.m_237115_("label.pointblankevents.breakdown.total")
                                .m_130940_(ChatFormatting.GRAY),
                        Component.m_237113_(value).m_130940_(ChatFormatting.WHITE))
                .m_130940_(ChatFormatting.GRAY);
    }

    /**
     * A summary row: label, value, and the percentage change from the base value when there is
     * one. The value is white when unchanged, otherwise green or red following
     * {@code higherIsBetter}.
     */
    @NotNull
    private static Component row(@NotNull String labelKey, @NotNull String value,
                                 double baseValue, double effectiveValue, boolean higherIsBetter) {
        boolean changed = Math.abs(effectiveValue - baseValue) >= EPSILON;
        // Relational binds tighter than ==, so this compares higherIsBetter with whether the value
        // rose. It only matters once changed is true, because an unchanged value stays white.
        boolean better = higherIsBetter == (effectiveValue > baseValue);

        MutableComponent line = Component.m_237115_(labelKey).m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(": ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(value).m_130940_(
                        !changed ? ChatFormatting.WHITE
                                : better ? ChatFormatting.GREEN : ChatFormatting.RED));

        // The percentage is only shown over a positive base, which avoids dividing by zero or
        // flipping the sign over a negative base. For example, base 600 against effective 690
        // reads "+15.0".
        if (changed && baseValue > EPSILON) {
            double deltaPercent = (effectiveValue / baseValue - 1.0) * 100.0;
            line.m_7220_(Component.m_237110_("label.pointblankevents.modifier.delta",
                            String.format(Locale.ROOT, "%+.1f", deltaPercent))
                    .m_130940_(better ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        return line;
    }
}
