package org.bridatro.pointblankevents.gametest;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Restricts which gametest methods run. It is driven by the {@value #PROPERTY} JVM system property.
 *
 * <p>Pass comma-separated terms to OR them together; prefix a term with {@code !} to exclude matching tests (excludes
 * are checked first and win). Terms are matched case-insensitively as substrings of
 * {@code <DeclaringClass>.<methodName>}.
 *
 * <p>Batch fixtures ({@code @BeforeBatch}/{@code @AfterBatch} methods) are always kept.
 */
public enum GameTestFilter {
    /**
     * Empty enum used only as a static holder, so it can never be instantiated.
     */
    ;

    public static final String PROPERTY = "pointblankevents.gameTestFilter";

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final List<String> INCLUDES = new ArrayList<>();
    private static final List<String> EXCLUDES = new ArrayList<>();
    private static boolean initialized;

    /**
     * Whether the given test-registry method should run. A method-less call is always accepted.
     */
    public static boolean accepts(@Nullable Method method) {
        // The property is read once, on the first call to accepts() or isActive(). Changing it
        // later has no effect.
        initialize();
        // With no terms, every method runs and nothing is logged.
        if (INCLUDES.isEmpty() && EXCLUDES.isEmpty()) return true;
        if (method == null) return true;
        // Batch fixtures are not tests of their own, so they are never filtered out.
        if (isBatchFixture(method)) return true;

        // Only the simple class name is used, so package names never match. For example,
        // FooTests.shoot becomes "footests.shoot", which the term "tests.sh" matches.
        String name = method.getDeclaringClass().getSimpleName() + "." + method.getName();
        String candidate = name.toLowerCase(Locale.ROOT);

        // Excludes run first, so "foo,!foo" keeps nothing that contains "foo".
        for (String exclude : EXCLUDES) if (candidate.contains(exclude)) return false;
        // With only exclude terms, everything not excluded is kept.
        if (INCLUDES.isEmpty()) {
            logKept(method, name);
            return true;
        }
        for (String include : INCLUDES) {
            if (candidate.contains(include)) {
                logKept(method, name);
                return true;
            }
        }
        return false;
    }

    private static boolean isBatchFixture(@NotNull Method method) {
        return method.isAnnotationPresent(BeforeBatch.class) || method.isAnnotationPresent(AfterBatch.class);
    }

    /**
     * Logs a kept method, but only if it is annotated with {@code @GameTest} or {@code @GameTestGenerator}.
     */
    private static void logKept(@NotNull Method method, @NotNull String name) {
        if (method.isAnnotationPresent(GameTest.class) || method.isAnnotationPresent(GameTestGenerator.class)) {
            LOGGER.info("[PBEvents][gametest] keeping {}", name);
        }
    }

    /**
     * Whether a filter is in effect.
     */
    public static boolean isActive() {
        initialize();
        return !INCLUDES.isEmpty() || !EXCLUDES.isEmpty();
    }

    private static synchronized void initialize() {
        if (initialized) return;
        // Set before parsing, so a blank property or one with only empty terms is not parsed again
        // on later calls.
        initialized = true;

        String raw = System.getProperty(PROPERTY);
        if (raw == null || raw.isBlank()) return;

        for (String token : raw.split(",")) {
            String term = token.trim().toLowerCase(Locale.ROOT);
            // Skips empty tokens from ",," or a trailing comma, and a lone "!". Those would
            // otherwise match every name.
            if (term.isEmpty() || term.equals("!")) continue;
            if (term.charAt(0) == '!') EXCLUDES.add(term.substring(1));
            else INCLUDES.add(term);
        }
        // Logs only when at least one usable term survived parsing.
        if (INCLUDES.isEmpty() && EXCLUDES.isEmpty()) return;

        LOGGER.info("[PBEvents][gametest] filter active — including {}, excluding {}",
                describe(INCLUDES, "everything"), describe(EXCLUDES, "nothing"));
    }

    private static @NotNull String describe(@NotNull List<String> terms, @NotNull String whenEmpty) {
        return terms.isEmpty() ? whenEmpty : String.join(", ", terms);
    }
}
