// Stand-in for Forge's launcher (ModLauncher/FML): boots Mixin with the mod's config and runs a main in the game loader.
package standin.launch;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import java.lang.reflect.Method;

public final class Launcher {
    private static GameClassLoader loader;

    private Launcher() {}

    /** The game loader, set up once per JVM: Mixin transforms every game class that it loads. */
    public static synchronized ClassLoader gameLoader() {
        if (loader != null) return loader;
        loader = new GameClassLoader(Launcher.class.getClassLoader());
        StandInMixinService.loader = loader;
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        System.setProperty("mixin.env.disableRefMap", "false");
        MixinBootstrap.init();
        loader.transformer = StandInMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        Mixins.addConfiguration("pointblankevents.mixins.json");
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin environment could not start", e);
        }
        return loader;
    }

    /** Runs {@code mainClass.main(args)} inside the game loader. */
    public static void launch(String mainClass, String[] args) throws Throwable {
        Class<?> main = Class.forName(mainClass, true, gameLoader());
        try {
            main.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** {@code java standin.launch.Launcher <main class> [args...]} */
    public static void main(String[] args) throws Throwable {
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        launch(args[0], rest);
    }
}
