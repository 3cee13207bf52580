package org.bridatro.pointblankevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.gametest.framework.GameTestRunner;
import standin.start.GameTestStart;

class GameTestStartTest {
    @Test
    void gameTestServerRunsTheFilteredTestsAndCountsThem() throws Throwable {
        InGame.run(GameTestStartTest.class, "expressions");
    }

    static void expressions() throws Exception {
        System.setProperty("pointblankevents.gameTestFilter", "ExpressionGameTests");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        List<GameTestRunner.Result> results;
        try {
            results = GameTestStart.run(null);
        } finally {
            System.setOut(out);
        }
        assertEquals(10, results.size(), results.toString());
        assertTrue(results.stream().allMatch(r -> r.passed() && r.test().testName().startsWith("expressiongametests.")),
                results.toString());
        List<String> lines = printed.toString().lines().toList();
        assertEquals("10 passed, 0 failed", lines.get(lines.size() - 1));
    }
}
