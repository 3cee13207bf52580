/*
 * Keeps a per-thread stack of hit positions, so nested work on one thread sees the innermost
 * position. push adds one, peek reads the newest or null when none, and pop drops the newest; each
 * push should be matched by one pop.
 */
package org.bridatro.pointblankevents.util;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.phys.Vec3;

public enum HitLocationTracker {
    ;

    private static final ThreadLocal<Deque<Vec3>> HIT_POSITION_STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    public static void push(Vec3 hitPos) {
        HIT_POSITION_STACK.get().push(hitPos);
    }

    public static Vec3 peek() {
        Deque<Vec3> stack = HIT_POSITION_STACK.get();
        return stack.isEmpty() ? null : stack.peek();
    }

    public static void pop() {
        Deque<Vec3> stack = HIT_POSITION_STACK.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
        // Once the last entry is popped the ThreadLocal is removed, so an idle thread holds no
        // deque; the next get() creates a fresh one.
        if (stack.isEmpty()) {
            HIT_POSITION_STACK.remove();
        }
    }

    public static void clear() {
        HIT_POSITION_STACK.remove();
    }
}
