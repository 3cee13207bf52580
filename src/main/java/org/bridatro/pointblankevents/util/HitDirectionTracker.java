/*
 * Keeps a per-thread stack of normalized hit directions so nested code can read the innermost one
 * with peek, which returns null when none is pushed.
 */
package org.bridatro.pointblankevents.util;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.phys.Vec3;

public enum HitDirectionTracker {
   ;

   private static final ThreadLocal<Deque<Vec3>> DIRECTION_STACK = ThreadLocal.withInitial(ArrayDeque::new);

   public static void push(Vec3 dir) {
      // Null and near-zero vectors are skipped rather than pushed.
      if (dir != null && !(dir.m_82556_() < 1.0E-6)) {
         DIRECTION_STACK.get().push(dir.m_82541_());
      }
   }

   public static Vec3 peek() {
      Deque<Vec3> stack = DIRECTION_STACK.get();
      return stack.isEmpty() ? null : stack.peek();
   }

   public static void pop() {
      Deque<Vec3> stack = DIRECTION_STACK.get();
      if (!stack.isEmpty()) {
         stack.pop();
      }

      // Drops the thread's deque once empty so idle threads keep no state.
      if (stack.isEmpty()) {
         DIRECTION_STACK.remove();
      }
   }

   public static void clear() {
      DIRECTION_STACK.remove();
   }
}
