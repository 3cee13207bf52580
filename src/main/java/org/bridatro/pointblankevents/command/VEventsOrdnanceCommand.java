/*
 * Registers an admin-only ordnance command that switches OrdnanceDebug's logging flag and reports
 * it back to the sender. "log on" and "log off" set the flag, and a bare "log" only reads it.
 */
package org.bridatro.pointblankevents.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.OrdnanceDebug;

/**
 * The {@code ordnance} command family: switch ordnance debug logging on or off and report its state.
 */
public enum VEventsOrdnanceCommand {
    /**
     * The enum has no constants, so it only serves as a holder for static methods and can't be
     * instantiated.
     */
    ;

    @NotNull
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("ordnance")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("log")
                .then(Commands.m_82127_("on").executes(c -> setLogging(c, true)))
                .then(Commands.m_82127_("off").executes(c -> setLogging(c, false)))
                .executes(VEventsOrdnanceCommand::report)
            );
    }

    /**
     * The true flag on the feedback call marks the message for broadcast, unlike the plain status
     * report. It always returns 1, whether or not the flag actually changed.
     */
    private static int setLogging(@NotNull CommandContext<CommandSourceStack> ctx, boolean enabled) {
        OrdnanceDebug.setLogging(enabled);
        ctx.getSource().m_288197_(() -> Component.m_237113_(enabled
                ? "Ordnance logging on. Fire one munition, then read logs/latest.log for [PBEventOrdnance] \u2014 "
                    + "every line carries the projectile's entity id, so grep that id to get one munition's whole "
                    + "story with both sides interleaved. Turn it off before doing anything else."
                : "Ordnance logging off."),
            true);
        return 1;
    }

    private static int report(@NotNull CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                OrdnanceDebug.logging() ? "Ordnance logging is on." : "Ordnance logging is off."),
            false);
        return 1;
    }
}
