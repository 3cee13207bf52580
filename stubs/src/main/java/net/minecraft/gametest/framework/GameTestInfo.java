// Stand-in for Minecraft's GameTestInfo: the running state of one game test (ticks, scheduled work, success or failure).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestInfo {
    private final TestFunction function;
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private long tick;
    private boolean done;
    private Throwable error;
    private Throwable lastConditionError;

    private record Scheduled(long at, Runnable task) {
    }

    public GameTestInfo(TestFunction function, ServerLevel level, BlockPos origin) {
        this.function = function;
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getOrigin() {
        return origin;
    }

    public boolean isDone() {
        return done;
    }

    public Throwable getError() {
        return error;
    }

    public void start() {
        // Runs the test body at once; unlike the game, it places no structure template and waits
        // no setup ticks first.
        guarded(() -> function.run(new GameTestHelper(this)));
    }

    void schedule(long delay, Runnable task) {
        scheduled.add(new Scheduled(tick + delay, task));
    }

    void onEachTick(Runnable task) {
        eachTick.add(task);
    }

    void succeedWhen(Runnable condition) {
        successConditions.add(condition);
    }

    /** Advances the test by one tick: due tasks, per-tick tasks, success conditions, then the timeout. */
    public void tick() {
        if (done) {
            return;
        }
        tick++;
        List<Scheduled> due = new ArrayList<>();
        scheduled.removeIf(s -> s.at <= tick && due.add(s));
        for (Scheduled s : due) {
            guarded(s.task);
        }
        for (Runnable task : List.copyOf(eachTick)) {
            guarded(task);
        }
        for (Runnable condition : List.copyOf(successConditions)) {
            if (done) {
                break;
            }
            try {
                condition.run();
                succeed();
            } catch (GameTestAssertException e) {
                lastConditionError = e;
            } catch (Throwable t) {
                fail(t);
            }
        }
        if (!done && tick >= function.maxTicks()) {
            // When no condition has failed, times out with a GameTestAssertException where the
            // game uses a GameTestTimeoutException.
            fail(lastConditionError != null ? lastConditionError
                : new GameTestAssertException("Didn't succeed or fail within " + function.maxTicks() + " ticks"));
        }
    }

    private void guarded(Runnable task) {
        if (done) {
            return;
        }
        try {
            task.run();
        } catch (Throwable t) {
            fail(t);
        }
    }

    public void succeed() {
        done = true;
    }

    public void fail(Throwable cause) {
        if (!done) {
            done = true;
            error = cause;
        }
    }
}
