package org.bridatro.pointblankevents.essence;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The shape a flight is bent into between its endpoints. Unknown or missing names parse as
 * {@link #ARC}.
 */
public enum EssenceArc {
    STRAIGHT,
    ARC,
    HOP,
    SPIRAL;

    /**
     * Whether the shape bends away from the straight line between the endpoints.
     */
    public boolean deviates() {
        return this != STRAIGHT;
    }

    /**
     * Same matching rules as EssenceAnchor.parse, with ARC as the fixed fallback.
     */
    public static @NotNull EssenceArc parse(@Nullable String declared) {
        if (declared == null) {
            return ARC;
        }
        for (EssenceArc arc : values()) {
            if (arc.name().equalsIgnoreCase(declared.trim())) {
                return arc;
            }
        }
        return ARC;
    }

    public static @NotNull EssenceArc byOrdinal(int ordinal) {
        EssenceArc[] values = values();
        // Out-of-range ordinals give ARC. Only appending constants keeps existing ordinals stable.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ARC;
    }

    public @NotNull String serializedName() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
