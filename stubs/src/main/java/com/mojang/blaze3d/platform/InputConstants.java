// Stand-in for Minecraft's InputConstants: key types and keys, and which keys are held down (set by the stand-in client).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    /** Key codes currently held down; the stand-in client adds and removes them. */
    public static final Set<Integer> DOWN_KEYS = new HashSet<>();
    public static final Key f_84822_ = new Key(Type.KEYSYM, -1);

    public enum Type {
        KEYSYM
    }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int m_84873_() {
            return value;
        }

        @Override
        public String toString() {
            return type.name().toLowerCase() + ":" + value;
        }
    }
}
