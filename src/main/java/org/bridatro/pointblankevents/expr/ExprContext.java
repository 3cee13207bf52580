package org.bridatro.pointblankevents.expr;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies variable values into {@link Expression#evaluate(ExprContext)}.
 */
public interface ExprContext {

    /**
     * The only abstract lookup. EMPTY answers it with 0, and that is the context constantValue()
     * evaluates against by default.
     */
    double variable(@NotNull ExprVariable variable);

    /** A named trait variable, {@code permanent} or magazine-scoped; 0 unless overridden. */
    default double traitVariable(boolean permanent, @NotNull String name) {
        return 0;
    }

    /** Amount of the PointBlank resource pool {@code pool}, in absolute amount; 0 unless overridden. */
    default double resource(@NotNull ResourceLocation pool) {
        return 0;
    }

    /** Fill fraction of the resource pool {@code pool}; 0 unless overridden. */
    default double resourceFraction(@NotNull ResourceLocation pool) {
        return 0;
    }

    /** A context that knows nothing — every lookup is 0. */
    ExprContext EMPTY = new ExprContext() {
        @Override
        public double variable(@NotNull ExprVariable variable) {
            return 0;
        }
    };
}
