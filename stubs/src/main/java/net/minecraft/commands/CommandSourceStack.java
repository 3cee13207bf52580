// Stand-in for Minecraft's CommandSourceStack: who runs a command (entity, level, position, permission) and where feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String name;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, String name,
                              MinecraftServer server, Entity entity) {
        this(source, position, level, permission, name, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, String name,
                               MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.name = name;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack m_81325_(int newPermission) {
        return new CommandSourceStack(source, position, level, newPermission, name, server, entity, silent);
    }

    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(source, position, level, permission, name, server, entity, true);
    }

    public CommandSourceStack m_81348_(Vec3 newPosition) {
        return new CommandSourceStack(source, newPosition, level, permission, name, server, entity, silent);
    }

    public boolean m_6761_(int level) {
        return permission >= level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public Entity m_81373_() {
        return entity;
    }

    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; Minecraft also sends the message to operators when it
        // is true, and sends nothing to a source that does not accept success output.
        if (!silent) {
            source.m_213846_(message.get());
        }
    }

    public void m_81352_(Component message) {
        // Only silence is checked; Minecraft also skips sources that do not accept failure output.
        if (!silent) {
            source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
        }
    }
}
