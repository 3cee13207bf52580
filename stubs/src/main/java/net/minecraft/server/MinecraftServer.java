// Stand-in for Minecraft's MinecraftServer: levels, players, resources, commands, functions and a task queue on the server thread.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, Executor {
    private final Thread serverThread = Thread.currentThread();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerFunctionManager functions = new ServerFunctionManager(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ResourceManager resourceManager;

    public MinecraftServer(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    /** The first level added. */
    public ServerLevel m_129783_() {
        // Minecraft returns the level under the overworld key, not the first one added.
        return levels.isEmpty() ? null : levels.values().iterator().next();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ResourceManager m_177941_() {
        return resourceManager;
    }

    public Commands m_129892_() {
        return commands;
    }

    public ServerFunctionManager m_129890_() {
        return functions;
    }

    /** The console's command source: permission 4, in the overworld. */
    public CommandSourceStack m_129893_() {
        // Placed at the origin, where Minecraft places the console at the overworld's spawn point.
        return new CommandSourceStack(this, Vec3.f_82478_, m_129783_(), 4, "Server", this, null);
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /** Console feedback is printed. */
    @Override
    public void m_213846_(Component message) {
        // Goes to standard output, where Minecraft writes it to its log.
        System.out.println(message.getString());
    }
}
