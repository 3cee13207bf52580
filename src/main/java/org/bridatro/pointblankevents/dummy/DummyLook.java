/*
 * Lists the dummy's appearance choices and maps each to a lowercase id and a byte index, with
 * lookups back from either one and a random pick.
 */
package org.bridatro.pointblankevents.dummy;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum DummyLook {
    ZOMBIE, HUSK, DROWNED, SKELETON, STRAY, WITHER_SKELETON, PLAYER;
    private final String id = name().toLowerCase(Locale.ROOT);
    public @NotNull String id() { return id; }
    /**
     * The index is the ordinal, so reordering the constants changes what any stored index refers
     * to.
     */
    public byte index() { return (byte) ordinal(); }

    private static final DummyLook[] BY_INDEX = values();
    private static final List<String> IDS = Arrays.stream(BY_INDEX).map(DummyLook::id).toList();
    public static @NotNull List<String> ids() { return IDS; }
    /**
     * Negative or too-large indices fall back to ZOMBIE, for example 7 or -1.
     */
    public static @NotNull DummyLook byIndex(byte index) { return index >= 0 && index < BY_INDEX.length ? BY_INDEX[index] : ZOMBIE; }
    /**
     * Matching ignores case, and an unknown id returns null.
     */
    public static @Nullable DummyLook byId(@NotNull String id) { String wanted = id.toLowerCase(Locale.ROOT); for (DummyLook look : BY_INDEX) if (look.id.equals(wanted)) return look; return null; }
    public static @NotNull DummyLook random(@NotNull RandomSource random) { return BY_INDEX[random.m_188503_(BY_INDEX.length)]; }
}
