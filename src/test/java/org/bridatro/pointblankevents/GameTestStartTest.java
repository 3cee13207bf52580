/*
 * Boots the gametest server with three optional mods loaded and no filter, capturing standard
 * output so the run's final summary line can be checked against an exact count.
 */
package org.bridatro.pointblankevents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.gametest.framework.GameTestRunner;
import standin.start.GameTestStart;

class GameTestStartTest {
    @Test
    void gameTestServerRunsEveryRegisteredGameTestAndCountsThem() throws Throwable {
        InGame.run(GameTestStartTest.class, "all");
    }

    /** As the README runs the start: the optional mods' stand-ins loaded, no filter. */
    static void all() throws Exception {
        System.setProperty("fml.extraMods", "curios,attributeslib,powderedup");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stream is swapped before the run and restored in finally, so a run that throws still
        // hands System.out back to the rest of the JVM.
        System.setOut(new PrintStream(printed, true));
        List<GameTestRunner.Result> results;
        try {
            results = GameTestStart.run(null);
        } finally {
            System.setOut(out);
        }
        // Comparing the failed names to an empty list makes a failing run print which tests
        // failed.
        assertEquals(List.of(), results.stream().filter(r -> !r.passed()).map(r -> r.test().testName()).toList(),
                "failed game tests");
        List<String> lines = printed.toString().lines().toList();
        // The summary is the last printed line; the fixed 139 has to change whenever a gametest is
        // added or removed.
        assertEquals("139 passed, 0 failed", lines.get(lines.size() - 1));
    }
}
