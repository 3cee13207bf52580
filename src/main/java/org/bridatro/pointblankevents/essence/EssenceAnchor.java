package org.bridatro.pointblankevents.essence;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where one end of a particle flight attaches.
 *
 * <ul>
 *   <li>{@link #SHOOTER} &mdash; the shooter.</li>
 *   <li>{@link #TARGET} &mdash; the hit target.</li>
 *   <li>{@link #HIT} &mdash; the point the shot struck.</li>
 * </ul>
 */
public enum EssenceAnchor {
    SHOOTER,
    TARGET,
    HIT;

    /**
     * Matching ignores case and surrounding whitespace; null or an unknown name returns fallback.
     */
    public static @NotNull EssenceAnchor parse(@Nullable String declared, @NotNull EssenceAnchor fallback) {
        if (declared == null) {
            return fallback;
        }
        for (EssenceAnchor anchor : values()) {
            if (anchor.name().equalsIgnoreCase(declared.trim())) {
                return anchor;
            }
        }
        return fallback;
    }

    public static @NotNull EssenceAnchor byOrdinal(int ordinal, @NotNull EssenceAnchor fallback) {
        EssenceAnchor[] values = values();
        // Out-of-range ordinals return fallback instead of throwing. Ordinals follow declaration
        // order, so reordering constants changes what a stored ordinal means.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
    }

    public @NotNull String serializedName() {
        // Locale.ROOT keeps the result independent of the default locale.
        return this.name().toLowerCase(Locale.ROOT);
    }
}
