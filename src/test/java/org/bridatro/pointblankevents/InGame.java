package org.bridatro.pointblankevents;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import standin.launch.Launcher;

/**
 * Runs a test body inside the game's class loader, where the stand-in host and the mod are loaded with the mod's
 * mixins applied, as the starts run them. Surefire forks one JVM per test class, so each class boots its own game.
 */
public final class InGame {
    private InGame() {
    }

    /** Calls the static no-argument method {@code name} of {@code test}'s copy in the game loader. */
    public static void run(Class<?> test, String name) throws Throwable {
        // A second copy of the test class, loaded by the game loader, so its body sees mixed-in
        // classes and the game's statics.
        Method body = Class.forName(test.getName(), true, Launcher.gameLoader()).getDeclaredMethod(name);
        // Bodies are package-private, so reflection needs access.
        body.setAccessible(true);
        try {
            body.invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the body's own error so assertion failures reach JUnit unwrapped.
            throw e.getCause();
        }
    }
}
