// Stand-in for Minecraft's dedicated server main as Forge starts it: loads the mod, boots a one-level server with one
// player, then runs each console line as that player's command (or `tick N`) and prints what the player is told.
package standin.start;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.util.thread.SidedThreadGroups;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class ServerStart {
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    private final PlayerActions actions = new PlayerActions(this);

    /** Boots the mod on {@code dist} and a server whose data is the mod's own plus {@code datapack} (may be null). */
    public ServerStart(Dist dist, Path datapack) throws IOException {
        this(dist, datapack, null);
    }

    /** As above; {@code login} (may be null) runs as the player's client logs in, before the player joins. */
    public ServerStart(Dist dist, Path datapack, java.util.function.Consumer<ServerStart> login) throws IOException {
        ModLoader.loadMods(dist);
        ModLoader.setup();
        Map<String, Path> packs = new LinkedHashMap<>();
        packs.put("mod_resources", modRoot());
        if (datapack != null) packs.put("file/" + datapack.getFileName(), datapack);
        server = new MinecraftServer(new MultiPackResourceManager("data", packs));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        level = new ServerLevel(server, ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")),
                new ResourceLocation("overworld")));
        server.addLevel(level);
        TagLoader.bind(server.m_177941_());
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        for (PreparableReloadListener listener : reload.getListeners()) listener.reload(server.m_177941_());
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev"));
        if (login != null) login.accept(this);
        server.m_6846_().placeNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
        server.runAllTasks();
    }

    /** The class path entry holding the mod's META-INF/mods.toml: the mod's own resource pack. */
    static Path modRoot() throws IOException {
        String url = ServerStart.class.getClassLoader().getResource("META-INF/mods.toml").toString();
        if (url.startsWith("jar:")) {
            return FileSystems.newFileSystem(Path.of(URI.create(url.substring(4, url.indexOf("!/"))))).getPath("/");
        }
        return Path.of(URI.create(url)).getParent().getParent();
    }

    /** Runs one console line as the player (a leading '/' optional) and returns what the player was told. */
    public List<String> run(String line) {
        line = line.strip();
        List<String> acted = line.isEmpty() ? null : actions.run(line.startsWith("/") ? line.substring(1) : line);
        if (acted != null) {
            acted.forEach(a -> player.m_213846_(Component.m_237113_(a)));
        } else if (line.matches("tick \\d+")) {
            tick(Integer.parseInt(line.substring(5)));
        } else if (!line.isEmpty()) {
            server.m_129892_().m_230957_(player.m_20203_(), line);
        }
        server.runAllTasks();
        List<String> told = player.systemMessages().stream().map(Component::getString).toList();
        player.systemMessages().clear();
        return told;
    }

    /** Advances the server: game time, every entity, and the player tick events. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.m_6106_().m_6253_(level.m_46467_() + 1);
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            for (Entity entity : level.m_143280_(EntityTypeTest.m_156916_(Entity.class), e -> true)) {
                if (!entity.m_213877_()) entity.m_8119_();
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            server.runAllTasks();
        }
    }

    /** Logs the player out and stops the server. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /** {@code ServerStart [datapack folder]}: reads console lines from standard input until its end. */
    public static void main(String[] args) throws Exception {
        onGameThread("Server thread", () -> console(args));
    }

    /** Runs {@code body} on a thread of the server's thread group, as the game runs its logic, and waits for it. */
    static <T> T onGameThread(String name, Callable<T> body) throws Exception {
        List<Object> outcome = new ArrayList<>();
        Thread thread = new Thread(SidedThreadGroups.SERVER, () -> {
            try {
                outcome.add(body.call());
            } catch (Exception e) {
                outcome.add(e);
            }
        }, name);
        thread.start();
        thread.join();
        if (outcome.get(0) instanceof Exception e) throw e;
        @SuppressWarnings("unchecked") T result = (T) outcome.get(0);
        return result;
    }

    private static Void console(String[] args) throws IOException {
        ServerStart start = new ServerStart(Dist.DEDICATED_SERVER, args.length > 0 ? Path.of(args[0]) : null);
        System.out.println("Done! Type commands as player " + start.player.m_36316_().getName() + ", or `tick N`.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("> " + line);
            start.run(line).forEach(System.out::println);
        }
        start.stop();
        return null;
    }
}
