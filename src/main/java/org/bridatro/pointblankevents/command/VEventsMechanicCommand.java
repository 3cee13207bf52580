/*
 * Gives operators a command that switches four shot mechanics (ricochet, piercing, wallbang and
 * chain) on or off for players, and that prints what the sender's held gun will actually do. Each
 * "on" branch goes through grant, which writes one fixed-id addition modifier per attribute so
 * that value reaches the requested number; each "off" branch goes through revoke over the Mechanic
 * enum's attribute lists. The status branch rebuilds the effective values through live, clamps
 * them to the PBEventsCombatTuning caps and lists every blocker it finds. The enum's attribute
 * lists must stay in step with the attributes the grant methods touch, or off leaves modifiers
 * behind.
 */
package org.bridatro.pointblankevents.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.config.PBEventsConfig;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.service.GunMechanicBlacklist;
import org.bridatro.pointblankevents.service.GunStatModifierService;

/**
 * The player-facing switches under {@code /vevents mechanic <kind> <on|off>}: turn a shot
 * mechanic on or off for a player, tune how hard it works, and read back what the held gun will
 * actually do.
 *
 * <p>A mechanic is nothing but a couple of attribute instances, so switching it on is nothing
 * but adding a modifier and switching it off is removing it again. The modifiers are tagged with
 * a fixed per attribute UUID, so the same switch flipped twice overwrites itself instead of
 * stacking, and {@code off} removes the exact modifiers {@code on} added whatever the numbers
 * were - a later command with different bounces or a looser range never orphans a grant.
 *
 * <p>These are plain attribute modifiers, so they <em>persist</em> on the player and outlive the
 * command that flipped them; {@code status} therefore reports every reason the value it prints
 * cannot fire.
 */
final class VEventsMechanicCommand {

    /** A readable starting point for bounces and pierces. */
    private static final int DEFAULT_BOUNCES = 4;
    /**
     * Used both by the piercing "on" branch when no count is given and by all.
     */
    private static final int DEFAULT_PIERCES = 4;

    /** A modest chain: three hops within a short range. */
    private static final int DEFAULT_HOPS = 3;
    /**
     * Chain range in blocks, applied by chain when no range argument is given and always by all;
     * number prints it as "12".
     */
    private static final double DEFAULT_CHAIN_RANGE = 12.0D;

    /**
     * Holds only static helpers for build, so it is never instantiated.
     */
    private VEventsMechanicCommand() {
    }

    @NotNull
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Needs permission level 2, checked once on the root node so it covers every branch.
        // Integer counts are limited to 0..100 and the chain range to 0..256. The players argument
        // only comes after the numbers, so targeting other players means typing the counts too;
        // without it, self sends the change to the sender alone.
        return Commands.m_82127_("mechanic")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("status").executes(VEventsMechanicCommand::status))
                .then(Commands.m_82127_("ricochet")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> ricochet(ctx, DEFAULT_BOUNCES, self(ctx)))
                                .then(Commands.m_82129_("bounces", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> ricochet(ctx, IntegerArgumentType.getInteger(ctx, "bounces"), self(ctx)))
                                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                                .executes(ctx -> ricochet(ctx, IntegerArgumentType.getInteger(ctx, "bounces"),
                                                        EntityArgument.m_91477_(ctx, "players"))))))
                        .then(offBranch(Mechanic.RICOCHET)))
                .then(Commands.m_82127_("piercing")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> piercing(ctx, DEFAULT_PIERCES, self(ctx)))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> piercing(ctx, IntegerArgumentType.getInteger(ctx, "count"), self(ctx)))
                                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                                .executes(ctx -> piercing(ctx, IntegerArgumentType.getInteger(ctx, "count"),
                                                        EntityArgument.m_91477_(ctx, "players"))))))
                        .then(offBranch(Mechanic.PIERCING)))
                .then(Commands.m_82127_("wallbang")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> wallbang(ctx, self(ctx)))
                                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                        .executes(ctx -> wallbang(ctx, EntityArgument.m_91477_(ctx, "players")))))
                        .then(offBranch(Mechanic.WALLBANG)))
                .then(Commands.m_82127_("chain")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> chain(ctx, DEFAULT_HOPS, DEFAULT_CHAIN_RANGE, self(ctx)))
                                .then(Commands.m_82129_("hops", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> chain(ctx, IntegerArgumentType.getInteger(ctx, "hops"), DEFAULT_CHAIN_RANGE, self(ctx)))
                                        .then(Commands.m_82129_("range", DoubleArgumentType.doubleArg(0.0D, 256.0D))
                                                .executes(ctx -> chain(ctx, IntegerArgumentType.getInteger(ctx, "hops"),
                                                        DoubleArgumentType.getDouble(ctx, "range"), self(ctx)))
                                                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                                        .executes(ctx -> chain(ctx, IntegerArgumentType.getInteger(ctx, "hops"),
                                                                DoubleArgumentType.getDouble(ctx, "range"),
                                                                EntityArgument.m_91477_(ctx, "players")))))))
                        .then(offBranch(Mechanic.CHAIN)))
                .then(Commands.m_82127_("all")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> all(ctx, self(ctx)))
                                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                        .executes(ctx -> all(ctx, EntityArgument.m_91477_(ctx, "players")))))
                        .then(offBranch(null)));
    }

    /** The {@code off} branch, optionally for one named mechanic rather than them all. */
    @NotNull
    private static LiteralArgumentBuilder<CommandSourceStack> offBranch(@Nullable Mechanic mechanic) {
        // Shared by every family: the argument is null under "all" and is passed straight to off,
        // which treats null as every mechanic.
        return Commands.m_82127_("off")
                .executes(ctx -> off(ctx, mechanic, self(ctx)))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .executes(ctx -> off(ctx, mechanic, EntityArgument.m_91477_(ctx, "players"))));
    }

    /**
     * Forces the chance to 1.0 and sets the bounce count, then reports the change to the sender.
     */
    private static int ricochet(@NotNull CommandContext<CommandSourceStack> ctx,
                                int bounces, @NotNull Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            // A chance of 1.0 is what the reports call "chance 100%"; the second grant sets the
            // count on its own attribute.
            grant(player, PBEventAttributes.RICOCHET_CHANCE, 1.0D);
            grant(player, PBEventAttributes.RICOCHET_BOUNCES, bounces);
        }
        // The cap note compares against the larger of the hitscan and projectile caps. With caps
        // of 3 and 5, asking for 4 bounces prints no note, because one of the two shot paths can
        // still use all 4.
        return report(ctx, Mechanic.RICOCHET, players,
                String.format(Locale.ROOT, "chance 100%%, %d bounce(s)", bounces),
                capNote("bounce(s)", bounces,
                        Math.max(PBEventsCombatTuning.ricochetMaxBounces(),
                                PBEventsCombatTuning.physicalProjectileMaxBounces()),
                        "[ricochet] maxBounces / [physicalProjectileRicochet] maxBounces"));
    }

    /**
     * Same shape as ricochet: the chance goes to 1.0 and the pierce count goes to the requested
     * value on the piercing attribute.
     */
    private static int piercing(@NotNull CommandContext<CommandSourceStack> ctx,
                                int count, @NotNull Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            grant(player, PBEventAttributes.PIERCING_CHANCE, 1.0D);
            grant(player, PBEventAttributes.PIERCING, count);
        }
        return report(ctx, Mechanic.PIERCING, players,
                String.format(Locale.ROOT, "chance 100%%, %d pierce(s)", count),
                capNote("pierce(s)", count, PBEventsCombatTuning.maxPiercesPerShot(),
                        "[ballistics] maxPiercesPerShot"));
    }

    /**
     * Only the chance is granted. How many walls and how thick come from config, not from any
     * attribute, so the report always states them.
     */
    private static int wallbang(@NotNull CommandContext<CommandSourceStack> ctx,
                                @NotNull Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            grant(player, PBEventAttributes.WALLBANG_CHANCE, 1.0D);
        }
        // The note here is unconditional, unlike capNote, since no granted number can exceed a
        // cap.
        return report(ctx, Mechanic.WALLBANG, players, "chance 100%",
                String.format(Locale.ROOT,
                        "Up to %d wall(s) per shot, %s block(s) thick each ([ballistics] maxWallbangsPerShot, wallbangPenetrationDepth).",
                        PBEventsCombatTuning.maxWallbangsPerShot(),
                        number(PBEventsCombatTuning.wallbangPenetrationDepth())));
    }

    /**
     * No chance attribute is touched; the hop count and the range are both granted as given.
     */
    private static int chain(@NotNull CommandContext<CommandSourceStack> ctx,
                             int hops, double range, @NotNull Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            grant(player, PBEventAttributes.CHAIN_TARGETS, hops);
            grant(player, PBEventAttributes.CHAIN_RANGE, range);
        }
        // Only hops are checked against a cap in this message; the range cap is shown by status.
        return report(ctx, Mechanic.CHAIN, players,
                String.format(Locale.ROOT, "%d hop(s) within %s block(s)", hops, number(range)),
                capNote("hop(s)", hops, PBEventsCombatTuning.ricochetMaxChains(), "[ricochet] maxChains"));
    }

    /**
     * Grants the same seven attributes as the four single branches at their defaults, so "all off"
     * (every Mechanic's attribute list) removes each of them.
     */
    private static int all(@NotNull CommandContext<CommandSourceStack> ctx,
                           @NotNull Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            grant(player, PBEventAttributes.RICOCHET_CHANCE, 1.0D);
            grant(player, PBEventAttributes.RICOCHET_BOUNCES, DEFAULT_BOUNCES);
            grant(player, PBEventAttributes.PIERCING_CHANCE, 1.0D);
            grant(player, PBEventAttributes.PIERCING, DEFAULT_PIERCES);
            grant(player, PBEventAttributes.WALLBANG_CHANCE, 1.0D);
            grant(player, PBEventAttributes.CHAIN_TARGETS, DEFAULT_HOPS);
            grant(player, PBEventAttributes.CHAIN_RANGE, DEFAULT_CHAIN_RANGE);
        }
        // Builds one combined message instead of calling report four times, so the sender sees a
        // single line.
        MutableComponent message = Component.m_237113_(String.format(Locale.ROOT,
                "Ricochet, piercing, wallbang, and chain on for %d player(s): %d bounces, %d pierces, %d hops within %s blocks, all at 100%% chance.",
                players.size(), DEFAULT_BOUNCES, DEFAULT_PIERCES, DEFAULT_HOPS, number(DEFAULT_CHAIN_RANGE)));
        if (PBEventsCombatTuning.wallbangRicochetMutuallyExclusive()) {
            // Warn that a block hit will run only one of wallbang and ricochet.
            message.m_7220_(Component.m_237113_("\n[ballistics] wallbangRicochetMutuallyExclusive is on, so a block hit runs only "
                    + priorityName() + ".")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        message.m_7220_(Component.m_237113_("\nRun /vevents mechanic status to see what the held gun will read, or /vevents mechanic all off to take it back off.")
                .m_130940_(ChatFormatting.GRAY));
        // The true flag sends the change to other operators as well, like report and off do;
        // status passes false, so its readout stays private.
        ctx.getSource().m_288197_(() -> message, true);
        return players.size();
    }

    /**
     * Counts only modifiers that were really present. Example: after "all on" for one player, "all
     * off" removes 7 (2 ricochet, 2 piercing, 1 wallbang, 2 chain); running it again reports 0.
     */
    private static int off(@NotNull CommandContext<CommandSourceStack> ctx, @Nullable Mechanic mechanic,
                           @NotNull Collection<ServerPlayer> players) {
        // A null mechanic stands for the "all" branch and expands to every enum constant.
        List<Mechanic> targets = mechanic == null ? List.of(Mechanic.values()) : List.of(mechanic);
        int removed = 0;
        for (ServerPlayer player : players) {
            for (Mechanic target : targets) {
                for (RegistryObject<Attribute> attribute : target.attributes) {
                    // revoke returns false when the attribute is missing or the fixed-id modifier
                    // is absent, so the count only includes real removals.
                    if (revoke(player, attribute)) {
                        removed++;
                    }
                }
            }
        }
        // The copy is needed because the lambda below cannot capture the mutated counter.
        int count = removed;
        String what = mechanic == null ? "Every shot mechanic" : mechanic.displayName;
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "%s off for %d player(s); %d grant(s) removed.", what, players.size(), count)), true);
        return players.size();
    }

    /**
     * Always reads the sender's own player and main-hand stack; there is no players argument here.
     */
    private static int status(@NotNull CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = player.m_21205_();
        // An empty main hand becomes null, so every blacklist check below is skipped and live
        // receives a null gun.
        ItemStack gun = held.m_41619_() ? null : held;

        MutableComponent message = Component.m_237113_("Shot mechanics for ")
                .m_7220_(player.m_5446_())
                .m_7220_(Component.m_237113_(gun == null
                        ? " (empty hand: no gun-scoped bonus or blacklist tag counted)"
                        : " holding " + held.m_41786_().getString()))
                .m_7220_(Component.m_237113_(":"));

        message.m_7220_(ricochetLine(player, gun));
        message.m_7220_(piercingLine(player, gun));
        message.m_7220_(wallbangLine(player, gun));
        message.m_7220_(chainLine(player, gun));

        // Notes that are not about one mechanic, stated rather than left to inference.
        if (PBEventsCombatTuning.maxContinuationsPerShot() <= 0) {
            // Shown in red because it overrides every per-mechanic line above, even ones marked
            // ON.
            message.m_7220_(Component.m_237113_("\n[shotSafety] maxContinuationsPerShot is 0: no follow-up hit of any kind can run.")
                    .m_130940_(ChatFormatting.RED));
        }
        // Same warning as in all, repeated here because it holds whether or not the mechanics were
        // granted through this command.
        if (PBEventsCombatTuning.wallbangRicochetMutuallyExclusive()) {
            message.m_7220_(Component.m_237113_("\n[ballistics] wallbangRicochetMutuallyExclusive is on: a block hit runs only "
                    + priorityName() + ".")
                    .m_130940_(ChatFormatting.YELLOW));
        }

        // Returns 1 as the command result whatever the readout shows.
        ctx.getSource().m_288197_(() -> message, false);
        return 1;
    }

    /** The ricochet line: the live values beside every blocker found. */
    @NotNull
    private static Component ricochetLine(@NotNull Player player, @Nullable ItemStack gun) {
        // The chance is clamped to 0..1 before display, so a summed value of 1.3 prints as 100%.
        double chance = Mth.m_14008_(live(player, gun, PBEventAttributes.RICOCHET_CHANCE, GunStat.RICOCHET_CHANCE), 0.0D, 1.0D);
        int hitscanCap = PBEventsCombatTuning.ricochetMaxBounces();
        int projectileCap = PBEventsCombatTuning.physicalProjectileMaxBounces();
        // The attribute is a double; flooring means 2.7 counts as 2 bounces.
        int asked = (int) Math.floor(live(player, gun, PBEventAttributes.RICOCHET_BOUNCES, GunStat.RICOCHET_BOUNCES));
        // Only the hitscan cap trims the shown count; the projectile cap appears only in the caps
        // text.
        int bounces = Mth.m_14045_(asked, 0, hitscanCap);

        List<String> blockers = new ArrayList<>();
        // Each check adds its own blocker, so several reasons can be listed at once, and the line
        // reads ON only when none applies.
        if (chance <= 0.0D) {
            blockers.add("ricochet_chance is 0");
        }
        // Tests the unclamped count, so a zero cap does not also show up as "ricochet_bounces is
        // 0"; the cap has its own check next.
        if (asked < 1) {
            blockers.add("ricochet_bounces is 0");
        }
        if (hitscanCap <= 0) {
            blockers.add("[ricochet] maxBounces is 0");
        }
        if (gun != null && Mechanic.RICOCHET.blacklisted(gun)) {
            blockers.add("the held gun is tagged ricochet_blacklist");
        }

        // One cap is printed when both configs agree; for example, 3 and 5 print "cap 3 hitscan /
        // 5 projectile".
        String caps = hitscanCap == projectileCap
                ? String.format(Locale.ROOT, "cap %d", hitscanCap)
                : String.format(Locale.ROOT, "cap %d hitscan / %d projectile", hitscanCap, projectileCap);
        // The trailing "projectile ricochet disabled" is extra information and is not counted as a
        // blocker.
        String detail = String.format(Locale.ROOT, "chance %s, %d bounce(s) (%s)%s",
                percent(chance), bounces, caps,
                PBEventsCombatTuning.physicalProjectileRicochetEnabled() ? "" : ", projectile ricochet disabled");
        // The ON/OFF state is exactly blockers.isEmpty(), and line prints the blockers under the
        // row.
        return line(Mechanic.RICOCHET, blockers.isEmpty(), detail, blockers);
    }

    @NotNull
    private static Component piercingLine(@NotNull Player player, @Nullable ItemStack gun) {
        // Same pipeline as ricochetLine: clamp the chance, floor the count, then clamp it to the
        // config cap.
        double chance = Mth.m_14008_(live(player, gun, PBEventAttributes.PIERCING_CHANCE, GunStat.PIERCING_CHANCE), 0.0D, 1.0D);
        int cap = PBEventsCombatTuning.maxPiercesPerShot();
        int asked = (int) Math.floor(live(player, gun, PBEventAttributes.PIERCING, GunStat.PIERCING));
        // With a cap of 4 and an asked value of 9, the row shows 4 pierce(s), while the blocker
        // check still tests the 9.
        int pierces = Mth.m_14045_(asked, 0, cap);

        List<String> blockers = new ArrayList<>();
        if (chance <= 0.0D) {
            blockers.add("piercing_chance is 0");
        }
        // Uses the floored value, so a live value of 0.5 is reported as "piercing is 0".
        if (asked < 1) {
            blockers.add("piercing is 0");
        }
        if (cap <= 0) {
            blockers.add("[ballistics] maxPiercesPerShot is 0");
        }
        if (gun != null && Mechanic.PIERCING.blacklisted(gun)) {
            blockers.add("the held gun is tagged piercing_blacklist");
        }

        String detail = String.format(Locale.ROOT, "chance %s, %d pierce(s) (cap %d)",
                percent(chance), pierces, cap);
        return line(Mechanic.PIERCING, blockers.isEmpty(), detail, blockers);
    }

    @NotNull
    private static Component wallbangLine(@NotNull Player player, @Nullable ItemStack gun) {
        // Wallbang has no count attribute; only the chance comes from the player and the gun.
        double chance = Mth.m_14008_(live(player, gun, PBEventAttributes.WALLBANG_CHANCE, GunStat.WALLBANG_CHANCE), 0.0D, 1.0D);
        int cap = PBEventsCombatTuning.maxWallbangsPerShot();
        // The depth is read from config only, and a value of zero or less is listed as a blocker.
        double depth = PBEventsCombatTuning.wallbangPenetrationDepth();

        List<String> blockers = new ArrayList<>();
        if (chance <= 0.0D) {
            blockers.add("wallbang_chance is 0");
        }
        if (cap <= 0) {
            blockers.add("[ballistics] maxWallbangsPerShot is 0");
        }
        // Both config values are checked independently, so either one can turn the line OFF on its
        // own.
        if (depth <= 0.0D) {
            blockers.add("[ballistics] wallbangPenetrationDepth is 0");
        }
        if (gun != null && Mechanic.WALLBANG.blacklisted(gun)) {
            blockers.add("the held gun is tagged wallbang_blacklist");
        }

        String detail = String.format(Locale.ROOT, "chance %s, %d wall(s) per shot, %s block(s) thick",
                percent(chance), cap, number(depth));
        return line(Mechanic.WALLBANG, blockers.isEmpty(), detail, blockers);
    }

    @NotNull
    private static Component chainLine(@NotNull Player player, @Nullable ItemStack gun) {
        int cap = PBEventsCombatTuning.ricochetMaxChains();
        // Floored and then clamped to maxChains. For example, 5.9 with a cap of 3 shows 3 hops.
        int asked = (int) Math.floor(live(player, gun, PBEventAttributes.CHAIN_TARGETS, GunStat.CHAIN_TARGETS));
        int hops = Mth.m_14045_(asked, 0, cap);
        double rangeCap = PBEventsCombatTuning.ricochetMaxChainRange();
        // The range is clamped to the config range cap before the blocker test, so a range cap of
        // 0 also shows up as "chain_range is 0".
        double range = Mth.m_14008_(live(player, gun, PBEventAttributes.CHAIN_RANGE, GunStat.CHAIN_RANGE), 0.0D, rangeCap);

        List<String> blockers = new ArrayList<>();
        if (asked < 1) {
            blockers.add("chain_targets is 0");
        }
        if (cap <= 0) {
            blockers.add("[ricochet] maxChains is 0");
        }
        // No chance attribute exists for chain; hops and range alone decide whether the line is
        // live.
        if (range <= 0.0D) {
            blockers.add("chain_range is 0");
        }
        if (gun != null && Mechanic.CHAIN.blacklisted(gun)) {
            blockers.add("the held gun is tagged chain_blacklist");
        }

        String detail = String.format(Locale.ROOT, "%d hop(s) (cap %d) within %s block(s) (cap %s)",
                hops, cap, number(range), number(rangeCap));
        return line(Mechanic.CHAIN, blockers.isEmpty(), detail, blockers);
    }

    @NotNull
    private static Component line(@NotNull Mechanic mechanic, boolean live,
                                  @NotNull String detail, @NotNull List<String> blockers) {
        // Pads the id to 9 characters and the state to 4 so the detail text of all four rows
        // starts in one column; "chain" gets 4 spaces, the eight-letter ids get 1.
        MutableComponent row = Component.m_237113_("\n  ")
                .m_7220_(Component.m_237113_(String.format(Locale.ROOT, "%-9s %-4s", mechanic.id, live ? "ON" : "OFF"))
                        .m_130940_(live ? ChatFormatting.GREEN : ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(detail).m_130940_(ChatFormatting.WHITE));
        // Each blocker goes on its own indented red line under the row.
        for (String blocker : blockers) {
            row.m_7220_(Component.m_237113_("\n      - " + blocker).m_130940_(ChatFormatting.RED));
        }
        return row;
    }

    /**
     * Grants {@code target} towards the attribute by adding the difference from the base value
     * instead of replacing anything, so other modifiers survive. The modifier id is fixed per
     * attribute, so this is also the "set" operation: re-granting does not stack.
     */
    private static void grant(@NotNull ServerPlayer player, @NotNull RegistryObject<Attribute> attribute, double target) {
        // A player without this attribute is left untouched, and nothing is reported about the
        // skip.
        AttributeInstance instance = player.m_21051_(attribute.get());
        if (instance == null) {
            return;
        }
        // The id depends only on the attribute, so the requested value never changes which
        // modifier is addressed.
        UUID id = modifierId(attribute);
        // Clears any earlier grant first, so the new modifier replaces it rather than adding to
        // it.
        instance.m_22120_(id);
        // The amount is target minus the base value. For example, base 0.25 and target 1.0 give
        // +0.75; with no other modifiers the value then equals the target, and other modifiers
        // still add on top.
        instance.m_22125_(new AttributeModifier(id, modifierName(attribute),
                target - instance.m_22115_(), AttributeModifier.Operation.ADDITION));
    }

    /**
     * Returns true only when a modifier with the fixed id was present and was removed, which is
     * what off counts.
     */
    private static boolean revoke(@NotNull ServerPlayer player, @NotNull RegistryObject<Attribute> attribute) {
        AttributeInstance instance = player.m_21051_(attribute.get());
        if (instance == null) {
            return false;
        }
        UUID id = modifierId(attribute);
        // A missing modifier counts as nothing removed, so repeated off commands are harmless
        // no-ops.
        if (instance.m_22111_(id) == null) {
            return false;
        }
        instance.m_22120_(id);
        return true;
    }

    @NotNull
    private static String modifierName(@NotNull RegistryObject<Attribute> attribute) {
        // Uses only the attribute id's path, so two attributes with the same path but different
        // namespaces would share a name and therefore an id.
        return "pointblankevents|mechanic|" + attribute.getId().m_135815_();
    }

    /** Fixed per attribute, so the grant and the revoke address the same modifier. */
    @NotNull
    private static UUID modifierId(@NotNull RegistryObject<Attribute> attribute) {
        // A name-based UUID is derived from the name bytes alone, so it comes out the same across
        // restarts and still matches modifiers saved on the player.
        return UUID.nameUUIDFromBytes(modifierName(attribute).getBytes(StandardCharsets.UTF_8));
    }

    /** The attribute's current value (or its default) plus the gun's own scoped bonus. */
    private static double live(@NotNull Player player, @Nullable ItemStack gun,
                               @NotNull RegistryObject<Attribute> attribute, @NotNull GunStat stat) {
        // Reads the full current value including every modifier, unlike grant, which works from
        // the base value.
        AttributeInstance instance = player.m_21051_(attribute.get());
        // Without the attribute instance, the attribute's default stands in for the player's
        // value.
        double generic = instance != null ? instance.m_22135_() : attribute.get().m_22082_();
        return generic + GunStatModifierService.scopedAdd(player, gun, stat);
    }

    /** Shared feedback: what was granted, plus a note whenever the cap will trim it. */
    private static int report(@NotNull CommandContext<CommandSourceStack> ctx, @NotNull Mechanic mechanic,
                              @NotNull Collection<ServerPlayer> players, @NotNull String detail,
                              @Nullable String note) {
        MutableComponent message = Component.m_237113_(String.format(Locale.ROOT,
                "%s on for %d player(s): %s.", mechanic.displayName, players.size(), detail));
        // A null note means capNote found no trimming, so only the first line is sent.
        if (note != null) {
            message.m_7220_(Component.m_237113_("\n" + note).m_130940_(ChatFormatting.YELLOW));
        }
        ctx.getSource().m_288197_(() -> message, true);
        return players.size();
    }

    /**
     * Warns when the granted value is above the configured cap, or returns null when it fits.
     */
    @Nullable
    private static String capNote(@NotNull String noun, int asked, int cap, @NotNull String key) {
        // Equal counts fit; for example, asked 4 with cap 4 returns null, while asked 6 with cap 4
        // yields "will use 4".
        if (asked <= cap) {
            return null;
        }
        return String.format(Locale.ROOT,
                "The shot path will use %d %s: %s caps it there.", cap, noun, key);
    }

    @NotNull
    private static String priorityName() {
        // Any priority other than WALLBANG is reported as ricochet.
        return PBEventsCombatTuning.wallbangRicochetPriority() == PBEventsConfig.WallbangRicochetPriority.WALLBANG
                ? "wallbang" : "ricochet";
    }

    @NotNull
    private static String percent(double fraction) {
        // Rounds to a whole percent; 0.5 gives "50%" and 0.333 gives "33%".
        return String.format(Locale.ROOT, "%.0f%%", fraction * 100.0D);
    }

    /** Integers read as integers; everything else keeps just enough decimals to read back. */
    @NotNull
    private static String number(double value) {
        // Values within 0.001 of a whole number print with no decimals: 12.0 gives "12" and
        // 11.9995 also gives "12", while 12.5 gives "12.50".
        return String.format(Locale.ROOT, Math.abs(value - Math.rint(value)) < 0.001D ? "%.0f" : "%.2f", value);
    }

    @NotNull
    private static Collection<ServerPlayer> self(@NotNull CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // A one-element list lets the no-argument branches reuse the same loops as the players
        // argument; it throws CommandSyntaxException when the source cannot supply a player.
        return List.of(ctx.getSource().m_81375_());
    }

    /** The four mechanic families, each bound to the attributes that switch it on. */
    private enum Mechanic {
        /**
         * Each list must name exactly the attributes the matching grant method writes, because off
         * revokes only what is listed here.
         */
        RICOCHET("ricochet", "Ricochet",
                List.of(PBEventAttributes.RICOCHET_CHANCE, PBEventAttributes.RICOCHET_BOUNCES)),
        PIERCING("piercing", "Piercing",
                List.of(PBEventAttributes.PIERCING_CHANCE, PBEventAttributes.PIERCING)),
        WALLBANG("wallbang", "Wallbang",
                List.of(PBEventAttributes.WALLBANG_CHANCE)),
        CHAIN("chain", "Chain",
                List.of(PBEventAttributes.CHAIN_TARGETS, PBEventAttributes.CHAIN_RANGE));

        /**
         * The lowercase id appears in status rows and is padded by line.
         */
        private final String id;
        private final String displayName;
        /**
         * The attributes that off walks for this family; they feed revoke and nothing else.
         */
        private final List<RegistryObject<Attribute>> attributes;

        Mechanic(String id, String displayName, List<RegistryObject<Attribute>> attributes) {
            this.id = id;
            this.displayName = displayName;
            this.attributes = attributes;
        }

        /**
         * The switch expression covers all four constants with no default, so a new constant will
         * not compile until it gets its own blacklist check.
         */
        private boolean blacklisted(@NotNull ItemStack gun) {
            return switch (this) {
                case RICOCHET -> GunMechanicBlacklist.isRicochetBlacklisted(gun);
                case PIERCING -> GunMechanicBlacklist.isPiercingBlacklisted(gun);
                case WALLBANG -> GunMechanicBlacklist.isWallbangBlacklisted(gun);
                case CHAIN -> GunMechanicBlacklist.isChainBlacklisted(gun);
            };
        }
    }
}
