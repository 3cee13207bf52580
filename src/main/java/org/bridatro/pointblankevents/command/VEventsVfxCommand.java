/*
 * Turns admin vfx subcommands into VfxDebugS2CPacket actions sent only to the player who ran the
 * command, plus an optional chat note. Most branches go through send, which fixes the packet value
 * at 0, and then dispatch. Only slow passes a real value, the stretch factor. The show all branch
 * sends two packets directly.
 */
package org.bridatro.pointblankevents.command;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.network.PBEventsNetwork;
import org.bridatro.pointblankevents.network.VfxDebugS2CPacket;

/**
 * The {@code vfx} command family: debug controls for the sender's client-side firing effects.
 */
final class VEventsVfxCommand {
    /**
     * The bounds of the slow factor argument; 1 means real time.
     */
    private static final float MIN_SLOW = 1.0F;

    private static final float MAX_SLOW = 50.0F;

    private VEventsVfxCommand() {
    }

    @NotNull
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("vfx")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("slow")
                .then(Commands.m_82129_("factor", FloatArgumentType.floatArg(MIN_SLOW, MAX_SLOW))
                    .executes(c -> slow(c, FloatArgumentType.getFloat(c, "factor")))))
            .then(Commands.m_82127_("hide")
                .then(Commands.m_82127_("ribbons")
                    .executes(c -> send(c, VfxDebugS2CPacket.Action.HIDE_RIBBONS,
                        "Hiding ribbons; Point Blank's own effects are on their own.")))
                .then(Commands.m_82127_("projectile")
                    .executes(c -> send(c, VfxDebugS2CPacket.Action.HIDE_PROJECTILE,
                        "Hiding the hit-scan projectile; ribbons only."))))
            .then(Commands.m_82127_("show")
                .then(Commands.m_82127_("ribbons")
                    .executes(c -> send(c, VfxDebugS2CPacket.Action.SHOW_RIBBONS, "Showing ribbons.")))
                .then(Commands.m_82127_("projectile")
                    .executes(c -> send(c, VfxDebugS2CPacket.Action.SHOW_PROJECTILE, "Showing the hit-scan projectile.")))
                .then(Commands.m_82127_("all").executes(VEventsVfxCommand::showAll)))
            .then(Commands.m_82127_("status")
                .executes(c -> send(c, VfxDebugS2CPacket.Action.REPORT, null)))
            .then(Commands.m_82127_("reset")
                .executes(c -> send(c, VfxDebugS2CPacket.Action.RESET,
                    "Reset: real time, everything visible.")));
    }

    private static int slow(@NotNull CommandContext<CommandSourceStack> ctx, float factor)
        throws CommandSyntaxException {
        // The argument range stops factors below MIN_SLOW, so only exactly 1 gets the real-time
        // wording; 2.5, for example, prints "stretched to 2.50x".
        String note = factor <= MIN_SLOW
            ? "Firing effects back at real time. Takes effect on the next shot."
            : String.format(
                Locale.ROOT,
                "Firing effects stretched to %.2fx. Takes effect on the next shot.",
                factor
            );
        return dispatch(ctx, VfxDebugS2CPacket.Action.SET_SLOW, factor, note);
    }

    /**
     * It sends the two show actions one after the other, with an unused value of 0, and sends one
     * combined note instead of two.
     */
    private static int showAll(@NotNull CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        PBEventsNetwork.sendVfxDebug(player, VfxDebugS2CPacket.Action.SHOW_RIBBONS, 0.0F);
        PBEventsNetwork.sendVfxDebug(player, VfxDebugS2CPacket.Action.SHOW_PROJECTILE, 0.0F);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Showing every firing effect."), false);
        return 1;
    }

    /**
     * For actions that take no value, this passes 0 as the value.
     */
    private static int send(
        @NotNull CommandContext<CommandSourceStack> ctx,
        @NotNull VfxDebugS2CPacket.Action action,
        @Nullable String note
    ) throws CommandSyntaxException {
        return dispatch(ctx, action, 0.0F, note);
    }

    /**
     * The player lookup can throw CommandSyntaxException before any packet is sent. A null note,
     * as used by status, sends nothing to chat. It always returns 1 once the packet has been sent.
     */
    private static int dispatch(
        @NotNull CommandContext<CommandSourceStack> ctx,
        @NotNull VfxDebugS2CPacket.Action action,
        float value,
        @Nullable String note
    ) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        PBEventsNetwork.sendVfxDebug(player, action, value);
        if (note != null) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(note), false);
        }
        return 1;
    }
}
