/*
 * Keeps a per-thread stack of reflected flags. A caller pushes one before handling a hit, nested
 * code reads the top through isCurrentHitReflected, and pop removes it afterwards.
 */
package org.bridatro.pointblankevents.util;

import java.util.ArrayDeque;
import java.util.Deque;

public enum BulletReflectionTracker {
   ;

   private static final ThreadLocal<Deque<Boolean>> REFLECTED_STACK = ThreadLocal.withInitial(ArrayDeque::new);

   public static void push(boolean reflected) {
      REFLECTED_STACK.get().push(reflected);
   }

   public static boolean isCurrentHitReflected() {
      Deque<Boolean> stack = REFLECTED_STACK.get();
      // An empty stack reads as not reflected.
      return !stack.isEmpty() && stack.peek();
   }

   public static void pop() {
      Deque<Boolean> stack = REFLECTED_STACK.get();
      if (!stack.isEmpty()) {
         stack.pop();
      }

      if (stack.isEmpty()) {
         REFLECTED_STACK.remove();
      }
   }

   public static void clear() {
      REFLECTED_STACK.remove();
   }
}
