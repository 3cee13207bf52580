/*
 * Builds and evaluates immutable numeric expression trees whose leaves read values from an
 * ExprContext. The static factories are the way to build nodes: when every input of a node is
 * already constant, they compute the result at build time and return a Constant instead of a new
 * node. Operators and functions are enums with an apply method. Build-time folding and runtime
 * evaluation both go through apply, so they produce the same numbers, with one exception:
 * Binary.evaluate short-circuits AND and OR itself. describe renders each tree as canonical text.
 */
package org.bridatro.pointblankevents.expr;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable numeric expression tree used throughout PointBlank Events effect logic.
 *
 * <p>Every expression evaluates to a {@code double}. Boolean outcomes are represented as 1.0 for true and 0.0 for false.
 * Division, modulo and functions that would be undefined or non-finite yield 0 instead.
 *
 * <p>The factory methods fold constant subtrees into {@link Constant} nodes, sharing {@link #ZERO} and {@link #ONE}.
 */
public interface Expression {

    /**
     * Evaluation is recursive. Leaf nodes ask the context for values, and inner nodes combine
     * their children's results through the op or function enums.
     */
    double evaluate(@NotNull ExprContext context);

    /** Canonical textual form. */
    @NotNull
    String describe();

    /** True when evaluation cannot depend on runtime inputs. */
    default boolean isConstant() {
        return false;
    }

    /** The literal value of a constant expression. Only meaningful when {@link #isConstant()} is true. */
    default double constantValue() {
        // Non-constant nodes evaluated here see the EMPTY context, so every lookup counts as 0 and
        // the result means nothing for them.
        return evaluate(ExprContext.EMPTY);
    }

    /** True when this node is the literal value {@code value}. */
    default boolean isConstant(double value) {
        // Uses exact ==, so a NaN constant never matches any value.
        return isConstant() && constantValue() == value;
    }

    /**
     * 0 and 1 map to the shared ZERO and ONE instances. Because -0.0 == 0D is true, negative zero
     * also returns ZERO, which is positive zero.
     */
    static @NotNull Expression constant(double value) {
        if (value == 0D) return ZERO;
        return value == 1D ? ONE : new Constant(value);
    }

    @NotNull
    static Expression variable(@NotNull ExprVariable variable) {
        return new Variable(variable);
    }

    /** A named stack variable. {@code permanent} selects the permanent counter, otherwise the magazine one. */
    @NotNull
    static Expression traitVariable(boolean permanent, @NotNull String name) {
        return new TraitVariable(permanent, name);
    }

    /** The amount (or fraction) of a PointBlank resource pool. */
    @NotNull
    static Expression resource(@NotNull ResourceLocation pool, boolean fraction) {
        return new Resource(pool, fraction);
    }

    @NotNull
    static Expression unary(@NotNull UnaryOp operator, @NotNull Expression operand) {
        // Folds a constant operand. For example, NEGATE on constant 2 gives constant -2, and NOT
        // on constant 5 gives ZERO.
        return operand.isConstant()
                ? constant(operator.apply(operand.constantValue()))
                : new Unary(operator, operand);
    }

    @NotNull
    static Expression binary(@NotNull BinaryOp operator, @NotNull Expression left, @NotNull Expression right) {
        // Folds only when both sides are constant. For example, 6 / 0 folds to ZERO under the
        // DIVIDE rule, while a constant 0 && variable stays a Binary node.
        return left.isConstant() && right.isConstant()
                ? constant(operator.apply(left.constantValue(), right.constantValue()))
                : new Binary(operator, left, right);
    }

    @NotNull
    static Expression call(@NotNull Function function, @NotNull List<Expression> arguments) {
        // The list is copied into a new array, so later changes to the caller's list do not reach
        // the node. The argument count is not checked here, yet apply indexes args directly, so
        // callers must keep it within the function's bounds.
        Expression[] args = arguments.toArray(new Expression[0]);
        for (Expression arg : args) {
            // A single non-constant argument keeps the whole call as a runtime Call node.
            if (!arg.isConstant()) return new Call(function, args);
        }
        double[] values = new double[args.length];
        for (int i = 0; i < args.length; i++) values[i] = args[i].constantValue();
        // For example, max with the constants 2 and 5 folds to constant 5.
        return constant(function.apply(values));
    }

    @NotNull
    static Expression conditional(@NotNull Expression condition, @NotNull Expression whenTrue, @NotNull Expression whenFalse) {
        if (condition.isConstant()) {
            // A constant condition picks a branch at build time and returns it unwrapped. For
            // example, a condition of 0 returns whenFalse itself, and whenTrue is dropped.
            return condition.constantValue() != 0D ? whenTrue : whenFalse;
        }
        return new Conditional(condition, whenTrue, whenFalse);
    }

    @NotNull
    static Expression curve(@NotNull Expression input, double[] xs, double[] ys) {
        // With no stops the result is ZERO. With a single stop the input is discarded and the
        // result is ys[0].
        if (xs.length == 0) return ZERO;
        if (xs.length == 1) return constant(ys[0]);
        // A constant input is interpolated immediately. Otherwise the Curve node keeps the input
        // together with the stop arrays.
        return input.isConstant() ? constant(Curve.interpolate(xs, ys, input.constantValue())) : new Curve(input, xs, ys);
    }

    /**
     * The shared instances that constant() returns for 0 and 1.
     */
    Expression ZERO = new Constant(0D);
    Expression ONE = new Constant(1D);

    /** Prefix operators. */
    enum UnaryOp {
        NEGATE {
            @Override
            double apply(double operand) {
                return -operand;
            }
        },
        NOT {
            @Override
            double apply(double operand) {
                // Any non-zero value becomes 0 and zero becomes 1. NaN is not equal to 0, so NaN
                // also becomes 0.
                return operand != 0D ? 0D : 1D;
            }
        };

        abstract double apply(double operand);
    }

    /** Infix operators. */
    enum BinaryOp {
        ADD("+") {
            @Override
            double apply(double left, double right) {
                return left + right;
            }
        },
        SUBTRACT("-") {
            @Override
            double apply(double left, double right) {
                return left - right;
            }
        },
        MULTIPLY("*") {
            @Override
            double apply(double left, double right) {
                return left * right;
            }
        },
        DIVIDE("/") {
            @Override
            double apply(double left, double right) {
                // A zero divisor gives 0 instead of infinity or NaN. For example, 5 / 0 evaluates
                // to 0, and so does 5 / -0.0.
                return right == 0D ? 0D : left / right;
            }
        },
        MODULO("%") {
            @Override
            double apply(double left, double right) {
                // Java's % keeps the sign of the dividend, so -7 % 3 is -1. A zero divisor gives
                // 0.
                return right == 0D ? 0D : left % right;
            }
        },
        POWER("^") {
            @Override
            double apply(double left, double right) {
                double result = Math.pow(left, right);
                // Non-finite results become 0. For example, 0 ^ -1 (infinity) and -8 ^ 0.5 (NaN)
                // both give 0.
                return Double.isFinite(result) ? result : 0D;
            }
        },
        LESS("<") {
            @Override
            double apply(double left, double right) {
                return left < right ? 1D : 0D;
            }
        },
        LESS_OR_EQUAL("<=") {
            @Override
            double apply(double left, double right) {
                return left <= right ? 1D : 0D;
            }
        },
        GREATER(">") {
            @Override
            double apply(double left, double right) {
                return left > right ? 1D : 0D;
            }
        },
        GREATER_OR_EQUAL(">=") {
            @Override
            double apply(double left, double right) {
                return left >= right ? 1D : 0D;
            }
        },
        EQUAL("==") {
            @Override
            double apply(double left, double right) {
                return left == right ? 1D : 0D;
            }
        },
        NOT_EQUAL("!=") {
            @Override
            double apply(double left, double right) {
                return left != right ? 1D : 0D;
            }
        },
        AND("&&") {
            @Override
            double apply(double left, double right) {
                // This is used when folding constants. NaN counts as true because it is non-zero.
                return left != 0D && right != 0D ? 1D : 0D;
            }
        },
        OR("||") {
            @Override
            double apply(double left, double right) {
                // Like AND, this runs only during folding, because Binary.evaluate handles OR with
                // its own short-circuit.
                return left == 0D && right == 0D ? 0D : 1D;
            }
        };

        /**
         * The operator symbol that Binary.describe places between the operands.
         */
        private final String token;

        BinaryOp(@NotNull String token) {
            this.token = token;
        }

        @NotNull
        public String token() {
            return token;
        }

        abstract double apply(double left, double right);
    }

    /** Whitelisted, pure functions available in expressions. All take and return doubles. */
    enum Function {
        MIN("min", 1, Integer.MAX_VALUE) {
            @Override
            double apply(double[] args) {
                // Reads args[0] without a check, so at least one argument is required. Math.min
                // returns NaN as soon as any argument is NaN.
                double min = args[0];
                for (int i = 1; i < args.length; i++) min = Math.min(min, args[i]);
                return min;
            }
        },
        MAX("max", 1, Integer.MAX_VALUE) {
            @Override
            double apply(double[] args) {
                double max = args[0];
                for (int i = 1; i < args.length; i++) max = Math.max(max, args[i]);
                return max;
            }
        },
        CLAMP("clamp", 3, 3) {
            @Override
            double apply(double[] args) {
                // The argument order is value, low, high. min is applied before max, so low wins
                // when low > high: clamp(5, 4, 3) gives 4, while clamp(5, 0, 3) gives 3.
                return Math.max(args[1], Math.min(args[2], args[0]));
            }
        },
        LERP("lerp", 3, 3) {
            @Override
            double apply(double[] args) {
                // t is clamped to [0, 1], so lerp(10, 20, 0.25) gives 12.5 and lerp(10, 20, 2)
                // gives 20.
                double t = Math.max(0D, Math.min(1D, args[2]));
                return args[0] + (args[1] - args[0]) * t;
            }
        },
        ABS("abs", 1, 1) {
            @Override
            double apply(double[] args) {
                return Math.abs(args[0]);
            }
        },
        FLOOR("floor", 1, 1) {
            @Override
            double apply(double[] args) {
                return Math.floor(args[0]);
            }
        },
        CEIL("ceil", 1, 1) {
            @Override
            double apply(double[] args) {
                return Math.ceil(args[0]);
            }
        },
        ROUND("round", 1, 1) {
            @Override
            double apply(double[] args) {
                // Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives
                // -2.
                return Math.round(args[0]);
            }
        },
        SIGN("sign", 1, 1) {
            @Override
            double apply(double[] args) {
                // Returns -1, 0 or 1. Signed zeros and NaN pass through unchanged.
                return Math.signum(args[0]);
            }
        },
        SQRT("sqrt", 1, 1) {
            @Override
            double apply(double[] args) {
                // Zero and negative inputs give 0 instead of NaN.
                return args[0] <= 0D ? 0D : Math.sqrt(args[0]);
            }
        },
        POW("pow", 2, 2) {
            @Override
            double apply(double[] args) {
                // Delegates to the ^ operator, so pow(0, -1) also gives 0.
                return BinaryOp.POWER.apply(args[0], args[1]);
            }
        },
        EXP("exp", 1, 1) {
            @Override
            double apply(double[] args) {
                double result = Math.exp(args[0]);
                // Overflow becomes 0. For example, exp(710) is infinite and gives 0, while
                // exp(709) stays finite.
                return Double.isFinite(result) ? result : 0D;
            }
        },
        LOG("log", 1, 1) {
            @Override
            double apply(double[] args) {
                // Zero and negative inputs give 0 instead of negative infinity or NaN.
                return args[0] <= 0D ? 0D : Math.log(args[0]);
            }
        },
        LOG10("log10", 1, 1) {
            @Override
            double apply(double[] args) {
                return args[0] <= 0D ? 0D : Math.log10(args[0]);
            }
        },
        STEP("step", 2, 2) {
            @Override
            double apply(double[] args) {
                // The argument order is edge, x. The result is 1 when x reaches the edge, so
                // step(3, 3) gives 1 and step(3, 2) gives 0.
                return args[1] >= args[0] ? 1D : 0D;
            }
        };

        private final String token;
        /**
         * Arity bounds are exposed through the accessors. apply itself never checks them.
         */
        private final int minArguments;
        private final int maxArguments;

        Function(@NotNull String token, int minArguments, int maxArguments) {
            this.token = token;
            this.minArguments = minArguments;
            this.maxArguments = maxArguments;
        }

        @NotNull
        public String token() {
            return token;
        }

        public int minArguments() {
            return minArguments;
        }

        public int maxArguments() {
            return maxArguments;
        }

        abstract double apply(double[] args);
    }

    /** Renders {@code value} in the canonical numeric form: whole numbers without a decimal part. */
    @NotNull
    static String format(double value) {
        // Whole values below 1e15 in magnitude print without a decimal part. For example, 3.0
        // prints as "3", -0.0 as "0" and 2.5 as "2.5". NaN fails the rint test and prints as
        // "NaN".
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    /**
     * Overrides isConstant and constantValue, so folding reads the stored value directly instead
     * of evaluating against the EMPTY context.
     */
    record Constant(double value) implements Expression {
        @Override
        public double evaluate(@NotNull ExprContext context) {
            return value;
        }

        @Override
        public boolean isConstant() {
            return true;
        }

        @Override
        public double constantValue() {
            return value;
        }

        @NotNull
        @Override
        public String describe() {
            return format(value);
        }
    }

    record Variable(ExprVariable variable) implements Expression {
        @Override
        public double evaluate(@NotNull ExprContext context) {
            // Under ExprContext.EMPTY this yields 0.
            return context.variable(variable);
        }

        @NotNull
        @Override
        public String describe() {
            return variable.token();
        }
    }

    record TraitVariable(boolean permanent, String name) implements Expression {
        @Override
        public double evaluate(@NotNull ExprContext context) {
            return context.traitVariable(permanent, name);
        }

        @NotNull
        @Override
        public String describe() {
            // For example, a permanent trait named kills renders as permanent.kills.
            return (permanent ? "permanent." : "magazine.") + name;
        }
    }

    record Resource(ResourceLocation pool, boolean fraction) implements Expression {
        @Override
        public double evaluate(@NotNull ExprContext context) {
            // The fraction flag decides which of the two context lookups answers.
            return fraction ? context.resourceFraction(pool) : context.resource(pool);
        }

        @NotNull
        @Override
        public String describe() {
            return (fraction ? "resource_fraction('" : "resource('") + pool + "')";
        }
    }

    record Unary(UnaryOp op, Expression operand) implements Expression {
        @Override
        public double evaluate(@NotNull ExprContext context) {
            return op.apply(operand.evaluate(context));
        }

        @NotNull
        @Override
        public String describe() {
            // No parentheses are added around the operand. Binary and Conditional operands bring
            // their own.
            return op == UnaryOp.NEGATE ? "-" + operand.describe() : "!" + operand.describe();
        }
    }

    record Binary(BinaryOp op, Expression left, Expression right) implements Expression {
        @Override
        public double evaluate(@NotNull ExprContext context) {
            // AND and OR short-circuit: the right side is only evaluated when it can change the result
            return switch (op) {
                case AND -> left.evaluate(context) != 0D && right.evaluate(context) != 0D ? 1D : 0D;
                case OR -> left.evaluate(context) != 0D || right.evaluate(context) != 0D ? 1D : 0D;
                // Every other operator evaluates both sides, left first, and passes the two values
                // to apply.
                default -> op.apply(left.evaluate(context), right.evaluate(context));
            };
        }

        @NotNull
        @Override
        public String describe() {
            // Fully parenthesised, so (a + 1) * 2 renders as ((a + 1) * 2).
            return "(" + left.describe() + ' ' + op.token() + ' ' + right.describe() + ')';
        }
    }

    /**
     * A plain class rather than a record, so the argument array stays hidden and only the function
     * and the argument count are exposed.
     */
    final class Call implements Expression {
        private final Function function;
        private final Expression[] arguments;

        Call(@NotNull Function function, Expression[] arguments) {
            this.function = function;
            this.arguments = arguments;
        }

        @Override
        public double evaluate(@NotNull ExprContext context) {
            // A new value array is allocated on each evaluation, and the arguments are evaluated
            // left to right.
            double[] values = new double[arguments.length];
            for (int i = 0; i < arguments.length; i++) values[i] = arguments[i].evaluate(context);
            return function.apply(values);
        }

        @NotNull
        @Override
        public String describe() {
            StringBuilder builder = new StringBuilder(function.token()).append('(');
            for (int i = 0; i < arguments.length; i++) {
                if (i > 0) builder.append(", ");
                builder.append(arguments[i].describe());
            }
            return builder.append(')').toString();
        }

        @NotNull
        public Function function() {
            return function;
        }

        public int argumentCount() {
            return arguments.length;
        }
    }

    record Conditional(Expression condition, Expression whenTrue, Expression whenFalse) implements Expression {
        @Override
        public double evaluate(@NotNull ExprContext context) {
            // Only the chosen branch is evaluated. The condition counts as true when it is
            // non-zero.
            return condition.evaluate(context) != 0D ? whenTrue.evaluate(context) : whenFalse.evaluate(context);
        }

        @NotNull
        @Override
        public String describe() {
            return "(" + condition.describe() + " ? " + whenTrue.describe() + " : " + whenFalse.describe() + ')';
        }
    }

    /** Piecewise-linear interpolation over (x, y) stops. Inputs outside the stop range clamp to the nearest endpoint. */
    final class Curve implements Expression {
        /**
         * The constructor stores the passed arrays without copying them, so later writes to those
         * arrays change this curve.
         */
        private final Expression input;
        private final double[] xs;
        private final double[] ys;

        Curve(@NotNull Expression input, double[] xs, double[] ys) {
            this.input = input;
            this.xs = xs;
            this.ys = ys;
        }

        @Override
        public double evaluate(@NotNull ExprContext context) {
            return interpolate(xs, ys, input.evaluate(context));
        }

        @NotNull
        @Override
        public String describe() {
            // Each stop is written as x/y. For example, curve(distance, [0/1, 10/0.5]).
            StringBuilder builder = new StringBuilder("curve(").append(input.describe()).append(", [");
            for (int i = 0; i < xs.length; i++) {
                if (i > 0) builder.append(", ");
                builder.append(format(xs[i])).append('/').append(format(ys[i]));
            }
            return builder.append("])").toString();
        }

        public int pointCount() {
            return xs.length;
        }

        /** Interpolates through the stop table. {@code xs} must be non-empty and ascending. */
        static double interpolate(double[] xs, double[] ys, double x) {
            // For example, with xs [0, 10, 20], ys [1, 0.5, 0] and x = 15: the search ends with
            // low 1 and high 2, and the result is 0.5 + (0 - 0.5) * 0.5 = 0.25.
            if (x <= xs[0]) return ys[0];
            int last = xs.length - 1;
            if (x >= xs[last]) return ys[last];
            int low = 0;
            int high = last;
            // The binary search keeps xs[low] <= x < xs[high] and stops once the two indices are
            // adjacent.
            while (high - low > 1) {
                int mid = (low + high) >>> 1;
                if (xs[mid] <= x) low = mid;
                else high = mid;
            }
            double span = xs[high] - xs[low];
            // A span of zero or less returns the lower stop's y instead of dividing.
            if (span <= 0D) return ys[low];
            return ys[low] + (ys[high] - ys[low]) * ((x - xs[low]) / span);
        }
    }
}
