/*
 * Unchecked exception for rejected expressions. Handlers for IllegalArgumentException also catch
 * it, since it extends that type.
 */
package org.bridatro.pointblankevents.expr;

import org.jetbrains.annotations.NotNull;

/** Raised when an expression is rejected. */
public final class ExpressionException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public ExpressionException(@NotNull String message) {
        super(message);
    }
}
