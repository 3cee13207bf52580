package org.bridatro.pointblankevents.expr;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Closed set of variables an expression can read. Resolution lives in {@link ExprContext} implementations, so this enum is
 * just the shared vocabulary both the parser and the contexts agree on.
 */
public enum ExprVariable {
    TARGET_HEALTH,
    TARGET_MAX_HEALTH,
    TARGET_HEALTH_FRACTION,
    TARGET_ARMOR,
    DAMAGE,
    RAW_DAMAGE,
    PRE_MITIGATION_DAMAGE,
    POST_MITIGATION_DAMAGE,
    MITIGATED_DAMAGE,
    OVERKILL_DAMAGE,
    PROJECTED_HEALTH,
    PROJECTED_HEALTH_FRACTION,
    AMMO,
    AMMO_BEFORE_SHOT,
    AMMO_BEFORE_RELOAD,
    AMMO_FRACTION,
    SHOT_INDEX,
    REPEAT_INDEX,
    STACKS,
    DISTANCE,
    AIM_TICKS,
    PLAYER_HEALTH_FRACTION,
    PLAYER_EFFECTIVE_HEALTH_FRACTION,
    MOVING_TICKS,
    STATIONARY_TICKS,
    AIRBORNE_TICKS,
    HELD_TICKS,
    CONTINUOUS_FIRE_TICKS,
    LUCK;

    /**
     * Built once when the class loads. Keys are upper-case enum names plus the aliases, which
     * matches the form parse() normalises its input to.
     */
    private static final Map<String, ExprVariable> BY_NAME = buildLookup();

    /** Parses an identifier case-insensitively, reading '-' as '_'. A few short aliases are accepted as well. */
    @Nullable
    public static ExprVariable parse(@Nullable String identifier) {
        // Null and unknown identifiers both give null. For example, " Target-Health " becomes
        // "TARGET_HEALTH" and resolves.
        if (identifier == null) return null;
        return BY_NAME.get(identifier.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
    }

    /** Canonical lower_snake_case token. */
    @NotNull
    public String token() {
        // Aliases never appear in this output, so parse(token()) always gives back the same
        // constant.
        return name().toLowerCase(Locale.ROOT);
    }

    @NotNull
    private static Map<String, ExprVariable> buildLookup() {
        ExprVariable[] values = values();
        HashMap<String, ExprVariable> map = new HashMap<>(values.length * 2);
        for (ExprVariable value : values) map.put(value.name(), value);
        // These aliases point at the PLAYER_ variants. If an alias ever matched an enum name, put
        // would silently replace that entry.
        map.put("HEALTH_FRACTION", PLAYER_HEALTH_FRACTION);
        map.put("EFFECTIVE_HEALTH_FRACTION", PLAYER_EFFECTIVE_HEALTH_FRACTION);
        // Map.copyOf makes the lookup immutable and throws on null keys or values.
        return Map.copyOf(map);
    }
}
