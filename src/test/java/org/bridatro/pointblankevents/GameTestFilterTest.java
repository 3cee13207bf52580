/*
 * Runs the gametest server under a filter property and checks which tests survive registration.
 * The body runs inside the game loader through InGame, so the registry filter mixin is applied
 * when the tests are registered.
 */
package org.bridatro.pointblankevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.gametest.framework.GameTestRunner;
import standin.start.GameTestStart;

class GameTestFilterTest {
    @Test
    void filterKeepsIncludedTestsAndBatchFixturesAndDropsExcludedOnes() throws Throwable {
        InGame.run(GameTestFilterTest.class, "delivery");
    }

    // The delivery tests need their @BeforeBatch fixture (and the mod's item tags): they pass only if it was kept.
    static void delivery() throws Exception {
        // This filter should leave exactly four tests, every one from traitdeliverygametests and
        // none whose name contains attachment, and all four must pass.
        System.setProperty("pointblankevents.gameTestFilter", "traitDelivery, !attachment");
        List<GameTestRunner.Result> results = GameTestStart.run(null);
        List<String> names = results.stream().map(r -> r.test().testName()).toList();
        assertEquals(4, names.size(), names.toString());
        assertTrue(names.stream().allMatch(n -> n.startsWith("traitdeliverygametests.") && !n.contains("attachment")),
                names.toString());
        assertTrue(results.stream().allMatch(GameTestRunner.Result::passed), results.toString());
    }
}
