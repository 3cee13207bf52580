// Stand-in for Minecraft's GameTestRegistry: collects @GameTest methods, @GameTestGenerator results and batch hooks.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

public final class GameTestRegistry {
    private static final List<TestFunction> TEST_FUNCTIONS = new ArrayList<>();
    private static final Map<String, Consumer<ServerLevel>> BEFORE_BATCH = new LinkedHashMap<>();
    private static final Map<String, Consumer<ServerLevel>> AFTER_BATCH = new LinkedHashMap<>();

    private GameTestRegistry() {
    }

    public static void register(Class<?> testClass) {
        for (Method method : testClass.getDeclaredMethods()) {
            register(method);
        }
    }

    @SuppressWarnings("unchecked")
    public static void register(Method method) {
        String className = method.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT);
        GameTest test = method.getAnnotation(GameTest.class);
        if (test != null) {
            // An empty template stays empty here; Minecraft then uses the test's name instead.
            String template = test.templateNamespace().isEmpty() ? test.m_177046_() : test.templateNamespace() + ":" + test.m_177046_();
            TEST_FUNCTIONS.add(new TestFunction(test.m_177043_(), className + "." + method.getName().toLowerCase(Locale.ROOT),
                template, test.m_177042_(), helper -> invoke(method, helper)));
        }
        if (method.isAnnotationPresent(GameTestGenerator.class)) {
            TEST_FUNCTIONS.addAll((Collection<TestFunction>) invoke(method));
        }
        BeforeBatch before = method.getAnnotation(BeforeBatch.class);
        if (before != null) {
            BEFORE_BATCH.put(before.m_177037_(), level -> invoke(method, level));
        }
        AfterBatch after = method.getAnnotation(AfterBatch.class);
        if (after != null) {
            AFTER_BATCH.put(after.m_177036_(), level -> invoke(method, level));
        }
    }

    private static Object invoke(Method method, Object... args) {
        try {
            method.setAccessible(true);
            // Calls with a null receiver, so only static methods can run; Minecraft creates an
            // instance of the declaring class for non-static ones.
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Collection<TestFunction> getAllTestFunctions() {
        return List.copyOf(TEST_FUNCTIONS);
    }

    public static Consumer<ServerLevel> getBeforeBatchFunction(String batch) {
        return BEFORE_BATCH.getOrDefault(batch, level -> { });
    }

    public static Consumer<ServerLevel> getAfterBatchFunction(String batch) {
        return AFTER_BATCH.getOrDefault(batch, level -> { });
    }
}
