/*
 * Registers the admin-only dummy command tree and turns each branch into calls on TestDummyService
 * and on the dummies it lists for the sender's level. The set branches change two things: the
 * service's defaults for future spawns and every dummy already in the level. Spawning and the set
 * look branch share one way of reading a look name, where "random" becomes a null look. Every
 * handler returns a count, usually the number of dummies it touched, or 0 when it reports an
 * error.
 */
package org.bridatro.pointblankevents.command;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.dummy.DummyLook;
import org.bridatro.pointblankevents.dummy.TestDummy;
import org.bridatro.pointblankevents.dummy.TestDummyService;

/**
 * The {@code dummy} command family: spawn, clear, inspect and configure test dummies.
 */
final class VEventsDummyCommand {
    /**
     * The keyword the look arguments accept besides the DummyLook ids, matched ignoring case; it
     * also appears in tab completion and in the error hint.
     */
    private static final String RANDOM = "random";

    private VEventsDummyCommand() {
    }

    /**
     * Builds the command tree. Argument ranges are enforced by Brigadier before any handler runs,
     * so setHealth only ever sees 1 to TestDummy.MAX_HEALTH and setRespawn only sees 0 to
     * MAX_RESPAWN_TICKS, or RESPAWN_OFF from the off literal.
     */
    @NotNull
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("dummy")
            .requires(s -> s.m_6761_(2))
            .then(spawnBranch("spawn", false))
            .then(spawnBranch("stack", true))
            .then(Commands.m_82127_("clear").executes(VEventsDummyCommand::clear))
            .then(Commands.m_82127_("stats").executes(VEventsDummyCommand::stats))
            .then(Commands.m_82127_("reset").executes(VEventsDummyCommand::reset))
            .then(Commands.m_82127_("set")
                .then(Commands.m_82127_("health")
                    .then(Commands.m_82129_("health", FloatArgumentType.floatArg(1.0f, TestDummy.MAX_HEALTH))
                        .executes(c -> setHealth(c, FloatArgumentType.getFloat(c, "health")))))
                .then(Commands.m_82127_("respawn")
                    .then(Commands.m_82127_("off").executes(c -> setRespawn(c, TestDummy.RESPAWN_OFF)))
                    .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(0, TestDummy.MAX_RESPAWN_TICKS))
                        .executes(c -> setRespawn(c, IntegerArgumentType.getInteger(c, "ticks")))))
                .then(Commands.m_82127_("look")
                    .then(Commands.m_82129_("look", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(lookSuggestions(), b))
                        .executes(c -> setLook(c, StringArgumentType.getString(c, "look"))))));
    }

    /**
     * Both "spawn" and "stack" use this shape; only the along flag differs. With no count it
     * spawns one dummy, and with a count but no look, null is passed so spawn falls back to the
     * default look.
     */
    @NotNull
    private static LiteralArgumentBuilder<CommandSourceStack> spawnBranch(@NotNull String name, boolean along) {
        return Commands.m_82127_(name)
            .executes(c -> spawn(c, 1, along, null))
            .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, TestDummyService.MAX_COUNT))
                .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "count"), along, null))
                .then(Commands.m_82129_("look", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(lookSuggestions(), b))
                    .executes(c -> spawn(
                        c,
                        IntegerArgumentType.getInteger(c, "count"),
                        along,
                        StringArgumentType.getString(c, "look")))));
    }

    /**
     * The look is resolved before anything is spawned, so a bad name fails with nothing created.
     * The player lookup on the source can throw CommandSyntaxException, which is why this method
     * declares it.
     */
    private static int spawn(
        @NotNull CommandContext<CommandSourceStack> ctx, int count, boolean along, @Nullable String rawLook
    ) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // No name means the configured default look; "random" passes no look at all.
        DummyLook look;
        if (rawLook == null) {
            look = TestDummyService.defaultLook();
        } else if (RANDOM.equalsIgnoreCase(rawLook)) {
            look = null;
        } else {
            look = DummyLook.byId(rawLook);
            if (look == null) {
                ctx.getSource().m_81352_(
                    Component.m_237113_("No look called '" + rawLook + "'. Try one of: "
                        + String.join(", ", DummyLook.ids()) + ", random"));
                // Returning 0 tells Brigadier the command did nothing.
                return 0;
            }
        }
        List<TestDummy> spawned = TestDummyService.spawn(
            player, count, TestDummyService.DEFAULT_SPACING, along, look
        );
        // An empty result is treated as a failure. Otherwise the reply reports the service's
        // current default health and respawn delay, not values read back from the new dummies.
        if (spawned.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("Could not create a dummy."));
            return 0;
        }
        String arrangement = along ? "one behind another" : "side by side";
        ctx.getSource().m_288197_(
            () -> Component.m_237113_(String.format(
                Locale.ROOT,
                "Spawned %d %s %s at %s health, %s.",
                spawned.size(),
                spawned.size() == 1 ? "dummy" : "dummies",
                arrangement,
                number(TestDummyService.defaultHealth()),
                respawnPhrase(TestDummyService.defaultRespawnTicks())
            )).m_130940_(ChatFormatting.GRAY), false);
        // The result is the number actually spawned, which is what spawned.size() counts.
        return spawned.size();
    }

    private static int clear(@NotNull CommandContext<CommandSourceStack> ctx) {
        // The count of removed dummies doubles as the command result, so clearing an empty level
        // returns 0 but is not reported as an error.
        int removed = TestDummyService.clear(ctx.getSource().m_81372_());
        ctx.getSource().m_288197_(
            () -> Component.m_237113_(removed == 0
                ? "No dummies here to clear."
                : "Cleared " + removed + (removed == 1 ? " dummy." : " dummies."))
                .m_130940_(ChatFormatting.GRAY), false);
        return removed;
    }

    private static int stats(@NotNull CommandContext<CommandSourceStack> ctx) {
        List<TestDummy> dummies = TestDummyService.dummies(ctx.getSource().m_81372_());
        if (dummies.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No dummies in this level."));
            return 0;
        }
        // Per-dummy lines are collected first and sent after the loop, so the totals line, added
        // last, appears below them; the extra slot is for that totals line.
        List<Component> lines = new ArrayList<>(dummies.size() + 1);
        double damage = 0;
        int hits = 0;
        int headshots = 0;
        int crits = 0;
        int deaths = 0;
        for (TestDummy dummy : dummies) {
            damage += dummy.totalDamage();
            hits += dummy.totalHits();
            headshots += dummy.totalHeadshots();
            crits += dummy.totalCrits();
            deaths += dummy.deaths();
            lines.add(Component.m_237113_(describe(dummy)).m_130940_(ChatFormatting.GRAY));
        }
        StringBuilder total = new StringBuilder(String.format(
            Locale.ROOT,
            "%d dummies: %s damage over %d hits",
            dummies.size(), number(damage), hits
        ));
        // Percentages divide by hits, so they only appear when there was at least one hit. For
        // example, 3 headshots over 12 hits shows "3 headshots (25.0%)". Crits are also left out
        // when there are none.
        if (hits > 0) {
            total.append(String.format(
                Locale.ROOT,
                ", %d headshots (%.1f%%)",
                headshots, 100.0 * headshots / hits
            ));
            if (crits > 0) {
                total.append(String.format(Locale.ROOT, ", %d crits (%.1f%%)", crits, 100.0 * crits / hits));
            }
        }
        total.append(", ").append(deaths).append(deaths == 1 ? " death" : " deaths");
        lines.add(Component.m_237113_(total.toString()).m_130940_(ChatFormatting.WHITE));
        for (Component line : lines) {
            ctx.getSource().m_288197_(() -> line, false);
        }
        return dummies.size();
    }

    /**
     * Builds one line per dummy from its entity id, look id, current and max health, and its
     * counters.
     */
    @NotNull
    private static String describe(@NotNull TestDummy dummy) {
        StringBuilder line = new StringBuilder(String.format(
            Locale.ROOT,
            "#%d %s  %s/%s hp  |  %s dmg / %d hits",
            dummy.m_19879_(),
            dummy.look().id(),
            number(dummy.m_21223_()),
            number(dummy.m_21233_()),
            number(dummy.totalDamage()),
            dummy.totalHits()
        ));
        // The headshot and crit counts only appear once the dummy has been hit.
        if (dummy.totalHits() > 0) {
            line.append(String.format(
                Locale.ROOT,
                " (%d hs, %d crit)",
                dummy.totalHeadshots(), dummy.totalCrits()
            ));
        }
        line.append("  |  ").append(dummy.deaths()).append(dummy.deaths() == 1 ? " death" : " deaths");
        // A negative value is skipped. Ticks are shown as seconds at 20 per second, so 50 ticks
        // prints "best ttk 2.50s".
        if (dummy.bestKillTicks() >= 0) {
            line.append(String.format(Locale.ROOT, ", best ttk %.2fs", dummy.bestKillTicks() / 20.0));
        }
        double dps = dummy.burstDps();
        // NaN means there is no burst to show, so the segment is left out.
        if (!Double.isNaN(dps)) {
            line.append(String.format(
                Locale.ROOT,
                "  |  last burst %s dps over %d hits",
                number(dps), dummy.burstHits()
            ));
        }
        return line.toString();
    }

    /**
     * This handler has no empty case: with no dummies it still reports "Reset 0 dummies." and
     * returns 0.
     */
    private static int reset(@NotNull CommandContext<CommandSourceStack> ctx) {
        List<TestDummy> dummies = TestDummyService.dummies(ctx.getSource().m_81372_());
        for (TestDummy dummy : dummies) {
            dummy.resetCounters();
        }
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Reset " + dummies.size()
                + (dummies.size() == 1 ? " dummy." : " dummies.")).m_130940_(ChatFormatting.GRAY),
            false
        );
        return dummies.size();
    }

    private static int setHealth(@NotNull CommandContext<CommandSourceStack> ctx, float health) {
        // The default is stored before the existing dummies are updated, so dummies spawned later
        // also get the new max health.
        TestDummyService.setDefaultHealth(health);
        List<TestDummy> dummies = TestDummyService.dummies(ctx.getSource().m_81372_());
        for (TestDummy dummy : dummies) {
            dummy.setMaxHealth(health);
        }
        ctx.getSource().m_288197_(
            () -> Component.m_237113_(String.format(
                Locale.ROOT,
                "Dummy health is %s (%d here, and every one spawned from now on).",
                number(health), dummies.size()
            )).m_130940_(ChatFormatting.GRAY), false);
        return dummies.size();
    }

    private static int setRespawn(@NotNull CommandContext<CommandSourceStack> ctx, int ticks) {
        // As with health, the default is changed first and then pushed to each existing dummy.
        TestDummyService.setDefaultRespawnTicks(ticks);
        List<TestDummy> dummies = TestDummyService.dummies(ctx.getSource().m_81372_());
        for (TestDummy dummy : dummies) {
            dummy.setRespawnDelayTicks(ticks);
        }
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Dummies now " + respawnPhrase(ticks)
                + " (" + dummies.size() + " here, and every one spawned from now on).")
                .m_130940_(ChatFormatting.GRAY), false);
        return dummies.size();
    }

    private static int setLook(@NotNull CommandContext<CommandSourceStack> ctx, @NotNull String rawLook) {
        // A null look stands for random both here and in the stored default.
        boolean random = RANDOM.equalsIgnoreCase(rawLook);
        DummyLook look = random ? null : DummyLook.byId(rawLook);
        if (!random && look == null) {
            ctx.getSource().m_81352_(
                Component.m_237113_("No look called '" + rawLook + "'. Try one of: "
                    + String.join(", ", DummyLook.ids()) + ", random"));
            return 0;
        }
        TestDummyService.setDefaultLook(look);
        // "random" rolls a separate look for each dummy rather than one look for all.
        ServerLevel level = ctx.getSource().m_81372_();
        List<TestDummy> dummies = TestDummyService.dummies(level);
        for (TestDummy dummy : dummies) {
            // A null look gives each existing dummy its own roll from the level's random source.
            dummy.setLook(look != null ? look : DummyLook.random(level.m_213780_()));
        }
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Dummies now look like " + (look != null ? look.id() : "whatever comes up")
                + " (" + dummies.size() + " here, and every one spawned from now on).")
                .m_130940_(ChatFormatting.GRAY), false);
        return dummies.size();
    }

    @NotNull
    private static List<String> lookSuggestions() {
        List<String> suggestions = new ArrayList<>(DummyLook.ids());
        suggestions.add(RANDOM);
        return suggestions;
    }

    /**
     * Negative ticks read as staying down. Other values are shown in seconds, so 30 ticks prints
     * "respawn 1.5s after being killed".
     */
    @NotNull
    private static String respawnPhrase(int ticks) {
        return ticks < 0
            ? "stay down when killed"
            : String.format(Locale.ROOT, "respawn %.1fs after being killed", ticks / 20.0);
    }

    /** A number formatted for feedback: "12" rather than "12.0", "12.5" rather than "12.50". */
    @NotNull
    private static String number(double value) {
        // Whole values drop the decimal and others keep one place: 7.0 gives "7" and 12.5 gives
        // "12.5".
        return value == Math.rint(value)
            ? String.format(Locale.ROOT, "%.0f", value)
            : String.format(Locale.ROOT, "%.1f", value);
    }
}
