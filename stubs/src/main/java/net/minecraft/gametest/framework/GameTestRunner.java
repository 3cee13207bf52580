// Stand-in for Minecraft's game test runner: runs the registered tests batch by batch and reports "N passed, N failed".
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public final class GameTestRunner {
    private GameTestRunner() {
    }

    public record Result(TestFunction test, Throwable error) {
        public boolean passed() {
            return error == null;
        }
    }

    /**
     * Runs {@code tests} grouped by batch (before-batch hook, each test until it succeeds, fails or times out,
     * after-batch hook). {@code serverTick} is run once per test tick, before the test's own tick.
     */
    public static List<Result> runTests(ServerLevel level, Collection<TestFunction> tests, Runnable serverTick) {
        Map<String, List<TestFunction>> batches = new LinkedHashMap<>();
        for (TestFunction test : tests) {
            batches.computeIfAbsent(test.batchName(), k -> new ArrayList<>()).add(test);
        }
        List<Result> results = new ArrayList<>();
        int slot = 0;
        for (Map.Entry<String, List<TestFunction>> batch : batches.entrySet()) {
            Throwable batchError = null;
            try {
                GameTestRegistry.getBeforeBatchFunction(batch.getKey()).accept(level);
            } catch (Throwable t) {
                batchError = t;
            }
            for (TestFunction test : batch.getValue()) {
                Result result;
                if (batchError != null) {
                    result = new Result(test, batchError);
                } else {
                    GameTestInfo info = new GameTestInfo(test, level, new BlockPos(64 * slot++, 0, 0));
                    List<BlockPos> floor = layFloor(level, info.getOrigin());
                    info.start();
                    while (!info.isDone()) {
                        serverTick.run();
                        info.tick();
                    }
                    floor.stream().filter(pos -> level.m_8055_(pos).m_60713_(Blocks.f_50069_)).forEach(pos -> level.m_7471_(pos, false));
                    result = new Result(test, info.getError());
                }
                results.add(result);
                System.out.println((result.passed() ? "PASS " : "FAIL ") + test.testName()
                    + (result.passed() ? "" : ": " + result.error()));
            }
            try {
                GameTestRegistry.getAfterBatchFunction(batch.getKey()).accept(level);
            } catch (Throwable t) {
                System.out.println("After-batch " + batch.getKey() + " failed: " + t);
            }
        }
        long passed = results.stream().filter(Result::passed).count();
        System.out.println(passed + " passed, " + (results.size() - passed) + " failed");
        return results;
    }

    /** The test area's ground, as the game-test world's flat floor: stone whose top is at relative y = 2. */
    private static List<BlockPos> layFloor(ServerLevel level, BlockPos origin) {
        List<BlockPos> floor = new ArrayList<>();
        for (int x = -8; x < 24; x++) {
            for (int z = -8; z < 24; z++) {
                BlockPos pos = new BlockPos(origin.m_123341_() + x, origin.m_123342_() + 1, origin.m_123343_() + z);
                if (level.m_46597_(pos, Blocks.f_50069_.m_49966_())) {
                    floor.add(pos);
                }
            }
        }
        return floor;
    }
}
