// Stand-in for Forge's game-test server: boots the mod as the server start does, registers the mods' game tests and runs them.
package standin.start;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.gametest.GameTestHolder;

public final class GameTestStart {
    private GameTestStart() {
    }

    /**
     * Boots the server (data: the mod's own plus {@code datapack}, may be null), registers the game tests of every
     * {@code @GameTestHolder} class of a loaded mod's namespace and of RegisterGameTestsEvent, each method once, then
     * runs them batch by batch, one server tick per test tick. Returns the results.
     */
    public static List<GameTestRunner.Result> run(Path datapack) throws Exception {
        ServerStart start = new ServerStart(Dist.DEDICATED_SERVER, datapack);
        Set<Method> methods = new LinkedHashSet<>();
        for (Class<?> holder : ModLoader.gameTestHolders()) {
            GameTestHolder namespace = holder.getAnnotation(GameTestHolder.class);
            if (namespace == null || ModList.get().isLoaded(namespace.value())) {
                methods.addAll(List.of(holder.getDeclaredMethods()));
            }
        }
        methods.forEach(GameTestRegistry::register);
        List<GameTestRunner.Result> results = GameTestRunner.runTests(start.level, GameTestRegistry.getAllTestFunctions(),
                () -> start.tick(1));
        start.stop();
        return results;
    }

    /** {@code GameTestStart [datapack folder]}: exits with 1 when a test failed. */
    public static void main(String[] args) throws Exception {
        boolean failed = ServerStart.onGameThread("Server thread", () -> run(args.length > 0 ? Path.of(args[0]) : null)
                .stream().anyMatch(r -> !r.passed()));
        System.exit(failed ? 1 : 0);
    }
}
