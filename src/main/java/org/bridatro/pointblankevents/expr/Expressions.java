package org.bridatro.pointblankevents.expr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parsing for the shared {@link Expression} tree.
 *
 * <p>Two surface syntaxes compile to the same tree:</p>
 *
 * <ul>
 *     <li>A <b>declarative object</b> using structural operators such as {@code curve}, {@code clamp}, and
 *     {@code if}. Infix arithmetic strings nest inside it via {@code "expression"}.</li>
 *     <li>An <b>infix expression string</b> such as {@code 200 * (1 + 0.3 * magazine.size) + 50}, which also
 *     supports function calls and the {@code cond ? a : b} ternary.</li>
 * </ul>
 */
public enum Expressions {
    /**
     * With no constants the enum cannot be instantiated, so it serves only as a holder for static
     * methods.
     */
    ;

    /**
     * Deepest nesting accepted before parsing gives up with an {@link ExpressionException} instead of
     * recursing further.
     */
    private static final int MAX_DEPTH = 32;

    /**
     * Both names are compared with the lowered identifier, so they must stay lowercase.
     */
    private static final String RESOURCE_FUNCTION = "resource";
    private static final String RESOURCE_FRACTION_FUNCTION = "resource_fraction";

    /** Operator tiers, loosest binding first. */
    private static final Operator[][] PRECEDENCE = {
            {new Operator("||", Expression.BinaryOp.OR)},
            {new Operator("&&", Expression.BinaryOp.AND)},
            {new Operator("==", Expression.BinaryOp.EQUAL), new Operator("!=", Expression.BinaryOp.NOT_EQUAL)},
            {new Operator("<=", Expression.BinaryOp.LESS_OR_EQUAL),
                    new Operator(">=", Expression.BinaryOp.GREATER_OR_EQUAL),
                    new Operator("<", Expression.BinaryOp.LESS), new Operator(">", Expression.BinaryOp.GREATER)},
            {new Operator("+", Expression.BinaryOp.ADD), new Operator("-", Expression.BinaryOp.SUBTRACT)},
            {new Operator("*", Expression.BinaryOp.MULTIPLY), new Operator("/", Expression.BinaryOp.DIVIDE),
                    new Operator("%", Expression.BinaryOp.MODULO)},
    };

    /**
     * Parses a value that may be given either as a literal number or as a formula.
     *
     * @param declared the JSON element, or {@code null} to use {@code fallback}
     * @param fallback the value used when {@code declared} is absent
     * @return a folded expression, never {@code null}
     * @throws ExpressionException if the formula is malformed
     */
    @NotNull
    public static Expression parse(@Nullable JsonElement declared, double fallback) {
        // Both a missing member and an explicit JSON null give the fallback constant.
        if (declared == null || declared.isJsonNull()) {
            return Expression.constant(fallback);
        }
        return parseNode(declared, 0);
    }

    /**
     * Parses an optional member of a JSON object.
     *
     * @param json     the enclosing object
     * @param key      the member to read
     * @param fallback the value used when the member is absent
     * @return the folded expression, never {@code null}
     * @throws ExpressionException if the formula is malformed
     */
    @NotNull
    public static Expression parse(@NotNull JsonObject json, @NotNull String key, double fallback) {
        return parse(json.get(key), fallback);
    }

    /**
     * Parses an infix expression string such as {@code 200 * (1 + 0.3 * magazine.size) + 50}.
     *
     * @param source the expression text
     * @return the folded expression
     * @throws ExpressionException if the text is not a valid expression
     */
    @NotNull
    public static Expression parseString(@NotNull String source) {
        // Each call gets a fresh Parser because the cursor is mutable state, and the infix depth
        // count restarts at 0, so a string nested in a JSON object has its own MAX_DEPTH budget.
        return new Parser(source).compile();
    }

    @NotNull
    private static Expression parseNode(@NotNull JsonElement node, int depth) {
        // The check is strict, so depths 0 through MAX_DEPTH are accepted.
        if (depth > MAX_DEPTH) {
            throw new ExpressionException("expression nests deeper than " + MAX_DEPTH + " levels");
        }
        if (node.isJsonPrimitive()) {
            JsonPrimitive primitive = node.getAsJsonPrimitive();
            // Strings go through the infix parser, so "5" and 5 both give 5. Booleans become 1.0
            // or 0.0.
            if (primitive.isNumber()) {
                return Expression.constant(primitive.getAsDouble());
            }
            if (primitive.isBoolean()) {
                return Expression.constant(primitive.getAsBoolean() ? 1.0 : 0.0);
            }
            return parseString(primitive.getAsString());
        }
        // JSON arrays are rejected here; only curve points accept arrays.
        if (!node.isJsonObject()) {
            throw new ExpressionException("expression must be a number, string, or object, got: " + node);
        }
        return parseObject(node.getAsJsonObject(), depth);
    }

    @NotNull
    private static Expression parseObject(@NotNull JsonObject object, int depth) {
        // The first key that matches wins, in the order tested here, and other members are
        // ignored. An object with both "expression" and "curve" is read as an expression.
        if (object.has("expression")) {
            return parseString(stringOf(object, "expression"));
        }
        if (object.has("curve")) {
            return parseCurve(object.getAsJsonObject("curve"), depth);
        }
        // A top-level "points" member makes the object itself the curve, with "input" beside it.
        if (object.has("points")) {
            return parseCurve(object, depth);
        }
        if (object.has("clamp")) {
            return parseClamp(object.getAsJsonObject("clamp"), depth);
        }
        if (object.has("if")) {
            Expression condition = required(object, "if", depth);
            Expression ifTrue = required(object, "then", depth);
            // Without "else" the false branch is 0. "then" is required.
            Expression ifFalse = object.has("else") ? required(object, "else", depth) : Expression.ZERO;
            return Expression.conditional(condition, ifTrue, ifFalse);
        }
        if (object.has("variable")) {
            String name = stringOf(object, "variable");
            // Any "scope" other than "permanent" (case-insensitive), including a non-string or
            // absent one, takes the magazine/built-in path. A scope prefix in the name overrides
            // this flag.
            boolean permanent = "permanent".equalsIgnoreCase(optionalString(object, "scope"));
            return traitOrBuiltIn(name, permanent);
        }
        if (object.has("resource")) {
            ResourceLocation pool = resourceLocation(stringOf(object, "resource"));
            boolean fraction = object.has("fraction") && object.get("fraction").getAsBoolean();
            return Expression.resource(pool, fraction);
        }
        throw new ExpressionException("expression object needs one of expression/curve/clamp/if/variable/resource, got: " + object);
    }

    @NotNull
    private static Expression parseCurve(@NotNull JsonObject curve, int depth) {
        Expression input = required(curve, "input", depth);

        if (!curve.has("points") || !curve.get("points").isJsonArray()) {
            throw new ExpressionException("curve needs a 'points' array");
        }
        JsonArray points = curve.getAsJsonArray("points");
        // An empty list is rejected, but a single point is allowed.
        if (points.isEmpty()) {
            throw new ExpressionException("curve 'points' must not be empty");
        }
        List<double[]> parsed = new ArrayList<>(points.size());
        for (JsonElement point : points) {
            parsed.add(parsePoint(point));
        }
        // Points may be listed in any order; sort them by their x value.
        parsed.sort((a, b) -> Double.compare(a[0], b[0]));

        // List.sort is stable, so points sharing an x keep their listed order. xs ends up
        // ascending and ys stays paired with it by index.
        double[] xs = new double[parsed.size()];
        double[] ys = new double[parsed.size()];
        for (int i = 0; i < parsed.size(); i++) {
            xs[i] = parsed.get(i)[0];
            ys[i] = parsed.get(i)[1];
        }
        return Expression.curve(input, xs, ys);
    }

    private static double[] parsePoint(@NotNull JsonElement point) {
        if (point.isJsonArray()) {
            JsonArray pair = point.getAsJsonArray();
            if (pair.size() != 2) {
                throw new ExpressionException("curve point array must hold exactly [at, value], got: " + pair);
            }
            // Point coordinates are plain numbers read with getAsDouble, not expressions.
            return new double[]{pair.get(0).getAsDouble(), pair.get(1).getAsDouble()};
        }
        if (point.isJsonObject()) {
            JsonObject object = point.getAsJsonObject();
            if (!object.has("at") || !object.has("value")) {
                throw new ExpressionException("curve point object needs 'at' and 'value', got: " + object);
            }
            return new double[]{object.get("at").getAsDouble(), object.get("value").getAsDouble()};
        }
        throw new ExpressionException("curve point must be [at, value] or {at, value}, got: " + point);
    }

    @NotNull
    private static Expression parseClamp(@NotNull JsonObject clamp, int depth) {
        Expression value = required(clamp, "value", depth);
        // A missing bound becomes an infinite constant, so only the given side limits the value.
        Expression min = clamp.has("min") ? required(clamp, "min", depth) : Expression.constant(Double.NEGATIVE_INFINITY);
        Expression max = clamp.has("max") ? required(clamp, "max", depth) : Expression.constant(Double.POSITIVE_INFINITY);
        return Expression.call(Expression.Function.CLAMP, List.of(value, min, max));
    }

    @NotNull
    private static Expression required(@NotNull JsonObject object, @NotNull String key, int depth) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) {
            throw new ExpressionException("expression is missing required member '" + key + "'");
        }
        // Each member nested through required adds one level of depth.
        return parseNode(value, depth + 1);
    }

    /**
     * Resolves the name of a {@code variable} object to a trait variable or a built-in.
     *
     * <p>{@code permanent.name} / {@code magazine.name} selects the scope explicitly; a dotted name
     * without a recognized scope is an ordinary name that contains dots.</p>
     */
    @NotNull
    private static Expression traitOrBuiltIn(@NotNull String text, boolean permanent) {
        // With dot > 0, a name starting with "." is never split into a scope. Unlike the infix
        // path, an unrecognized scope is not an error here, and the whole text stays the name.
        int dot = text.indexOf('.');
        if (dot > 0) {
            String scope = text.substring(0, dot);
            if ("permanent".equalsIgnoreCase(scope)) {
                return Expression.traitVariable(true, text.substring(dot + 1));
            }
            if ("magazine".equalsIgnoreCase(scope)) {
                return Expression.traitVariable(false, text.substring(dot + 1));
            }
        }
        // A permanent scope skips the built-in lookup, so a built-in's name can still name a
        // permanent trait.
        if (permanent) {
            return Expression.traitVariable(true, text);
        }
        // A name that matches a built-in reads as the built-in; otherwise it is a magazine-scoped trait.
        ExprVariable builtIn = ExprVariable.parse(text);
        return builtIn == null ? Expression.traitVariable(false, text) : Expression.variable(builtIn);
    }

    @NotNull
    private static ResourceLocation resourceLocation(@NotNull String text) {
        // Surrounding whitespace is trimmed before the id is read. A null result becomes an
        // ExpressionException naming the original text.
        ResourceLocation location = ResourceLocation.m_135820_(text.trim());
        if (location == null) {
            throw new ExpressionException("'" + text + "' is not a valid resource location");
        }
        return location;
    }

    @NotNull
    private static String stringOf(@NotNull JsonObject object, @NotNull String key) {
        JsonElement value = object.get(key);
        // Only a JSON string is accepted; a number is not turned into text.
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return value.getAsString();
        }
        throw new ExpressionException("expression member '" + key + "' must be a string");
    }

    @Nullable
    private static String optionalString(@NotNull JsonObject object, @NotNull String key) {
        JsonElement value = object.get(key);
        // A non-string value is treated the same as an absent one.
        return (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) ? value.getAsString() : null;
    }

    /**
     * Recursive-descent parser for infix expression strings, producing the shared {@link Expression} tree
     * the JSON form also produces.
     *
     * <p>Grammar, lowest precedence first:</p>
     *
     * <pre>
     * ternary := binary ("?" ternary ":" ternary)?
     * binary  := unary (op unary)*        // op per PRECEDENCE; all levels left-associative except "^"
     * unary   := ("-" | "+" | "!") unary | power
     * power   := primary ("^" unary)?     // right-associative
     * primary := NUMBER | IDENT | IDENT "(" args? ")" | RESOURCE "(" STRING ")" | "(" ternary ")"
     * </pre>
     */
    private static final class Parser {
        private final String source;
        private int position;

        private Parser(@NotNull String source) {
            this.source = source;
        }

        @NotNull
        private Expression compile() {
            // Blank text is rejected up front instead of failing later as "expression ended
            // early".
            if (source.isBlank()) {
                throw new ExpressionException("expression string is empty");
            }
            Expression expression = parseTernary(0);
            skipWhitespace();
            // All input must be consumed, so "1 2" fails here rather than yielding 1.
            if (position < source.length()) {
                throw error("unexpected trailing input");
            }
            return expression;
        }

        @NotNull
        private Expression parseTernary(int depth) {
            guard(depth);
            // The condition is parsed below the ternary, and both branches recurse into
            // parseTernary, so "a ? b : c ? d : e" groups as a ? b : (c ? d : e).
            Expression condition = parseBinary(0, depth);
            skipWhitespace();
            if (!consume('?')) {
                return condition;
            }
            Expression ifTrue = parseTernary(depth + 1);
            skipWhitespace();
            if (!consume(':')) {
                throw error("expected ':' to close a '?' choice");
            }
            Expression ifFalse = parseTernary(depth + 1);
            return Expression.conditional(condition, ifTrue, ifFalse);
        }

        @NotNull
        private Expression parseBinary(int level, int depth) {
            // Depth counts parentheses, unary operators, ternary branches and call arguments.
            // Walking the precedence tiers keeps the same depth, since those levels are bounded by
            // PRECEDENCE.length.
            guard(depth);
            if (level >= PRECEDENCE.length) {
                return parseUnary(depth);
            }
            // Left-associative: "10 - 3 - 2" folds as (10 - 3) - 2 = 5.
            Expression left = parseBinary(level + 1, depth);
            while (true) {
                skipWhitespace();
                Operator next = matchOperator(level);
                if (next == null) {
                    return left;
                }
                Expression right = parseBinary(level + 1, depth);
                left = Expression.binary(next.op, left, right);
            }
        }

        @NotNull
        private Expression parseUnary(int depth) {
            guard(depth);
            skipWhitespace();
            // Only a sign at the start of an operand reaches here, because a "-" between operands
            // is taken by matchOperator first. "--2" is 2.
            if (consume('-')) {
                return Expression.unary(Expression.UnaryOp.NEGATE, parseUnary(depth + 1));
            }
            // "!" negates, but "!=" belongs to the comparison tier and must not be eaten here.
            if (peek() == '!' && peekAt(1) != '=') {
                position++;
                return Expression.unary(Expression.UnaryOp.NOT, parseUnary(depth + 1));
            }
            if (consume('+')) {
                return parseUnary(depth + 1);
            }
            return parsePower(depth);
        }

        @NotNull
        private Expression parsePower(int depth) {
            Expression base = parsePrimary(depth);
            skipWhitespace();
            // After "^" the exponent goes through parseUnary, so a signed exponent parses: 2^-1 is
            // 0.5.
            if (!consume('^')) {
                return base;
            }
            // Right-associative and binding tighter than unary minus: -2^2 is -(2^2) and 2^3^2 is 2^(3^2).
            return Expression.binary(Expression.BinaryOp.POWER, base, parseUnary(depth + 1));
        }

        @NotNull
        private Expression parsePrimary(int depth) {
            guard(depth);
            skipWhitespace();
            if (position >= source.length()) {
                throw error("expression ended early");
            }
            char character = peek();
            if (consume('(')) {
                Expression inner = parseTernary(depth + 1);
                skipWhitespace();
                if (!consume(')')) {
                    throw error("expected ')'");
                }
                return inner;
            }
            // Quotes are only read inside resource() and resource_fraction(); anywhere else they
            // are an error.
            if (character == '\'' || character == '"') {
                throw error("a string literal is only valid as an argument to "
                        + RESOURCE_FUNCTION + "() or " + RESOURCE_FRACTION_FUNCTION + "()");
            }
            // A leading "." starts a number, so ".5" is 0.5. A run such as "1.2.3" is read whole
            // and then rejected by parseDouble.
            if (Character.isDigit(character) || character == '.') {
                return Expression.constant(readNumber());
            }
            if (Character.isLetter(character) || character == '_') {
                return readIdentifier(depth);
            }
            throw error("unexpected character '" + character + "'");
        }

        private double readNumber() {
            int start = position;
            while (position < source.length() && (Character.isDigit(peek()) || peek() == '.')) {
                position++;
            }
            // An exponent belongs to the number: "2e3" and "2.5E-1" are single literals.
            if (position < source.length() && (peek() == 'e' || peek() == 'E') && position + 1 < source.length()) {
                int beforeExponent = position;
                position++;
                if (peek() == '+' || peek() == '-') {
                    position++;
                }
                if (position < source.length() && Character.isDigit(peek())) {
                    while (position < source.length() && Character.isDigit(peek())) {
                        position++;
                    }
                } else {
                    // Not an exponent after all; leave the "e" to the caller.
                    position = beforeExponent;
                }
            }
            String text = source.substring(start, position);
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                throw error("'" + text + "' is not a number");
            }
        }

        @NotNull
        private Expression readIdentifier(int depth) {
            int start = position;
            // Dots are part of an identifier, so "magazine.size" is one token. The first dot
            // splits scope from name, so "magazine.a.b" reads the trait "a.b".
            while (position < source.length() && (Character.isLetterOrDigit(peek()) || peek() == '_' || peek() == '.')) {
                position++;
            }
            String name = source.substring(start, position);
            skipWhitespace();
            // Whitespace may separate a function name from "(", so "min (1, 2)" is a call. At end
            // of input peek returns '\0' and the name is read as a value.
            if (peek() != '(') {
                return readValueIdentifier(name);
            }
            position++;
            // Lowering with Locale.ROOT keeps matching independent of the default locale. The name
            // as written is kept for error messages.
            String lowered = name.toLowerCase(Locale.ROOT);
            // Resource calls are handled before the function table because their argument is a
            // quoted id, not an expression.
            if (RESOURCE_FUNCTION.equals(lowered) || RESOURCE_FRACTION_FUNCTION.equals(lowered)) {
                return readResourceCall(RESOURCE_FRACTION_FUNCTION.equals(lowered));
            }
            return readFunctionCall(name, lowered, depth);
        }

        /**
         * A bare identifier names a value: {@code permanent.name} / {@code magazine.name} reads a trait in
         * that scope, an undotted name reads a built-in variable or one of the literals {@code true},
         * {@code false}, {@code pi} and {@code e}. A dotted name without a recognized scope is an error
         * rather than a silent lookup miss.
         */
        @NotNull
        private Expression readValueIdentifier(@NotNull String name) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                String scope = name.substring(0, dot);
                String property = name.substring(dot + 1);
                // "magazine." with nothing after the dot is rejected.
                if (property.isBlank()) {
                    throw error("'" + name + "' is missing a variable name after the scope");
                }
                if ("permanent".equalsIgnoreCase(scope)) {
                    return Expression.traitVariable(true, property);
                }
                if ("magazine".equalsIgnoreCase(scope)) {
                    return Expression.traitVariable(false, property);
                }
                throw error("'" + scope + "' is not a variable scope; use 'magazine' or 'permanent'");
            }
            // A built-in is checked before the literals below, so a built-in with one of those
            // names would take precedence.
            ExprVariable builtIn = ExprVariable.parse(name);
            if (builtIn != null) {
                return Expression.variable(builtIn);
            }
            // Only reached when the identifier is not followed by "(", so these words are unambiguously
            // literals; a function name is consumed above and reported as unknown inside readFunctionCall.
            if ("true".equalsIgnoreCase(name)) {
                return Expression.ONE;
            }
            if ("false".equalsIgnoreCase(name)) {
                return Expression.ZERO;
            }
            if ("pi".equalsIgnoreCase(name)) {
                return Expression.constant(Math.PI);
            }
            if ("e".equalsIgnoreCase(name)) {
                return Expression.constant(Math.E);
            }
            throw error("unknown variable '" + name + "'");
        }

        @NotNull
        private Expression readResourceCall(boolean fraction) {
            skipWhitespace();
            // The id may be quoted with ' or " and runs to the next matching quote. There is no
            // escape for that quote inside it.
            char quote = peek();
            if (quote != '\'' && quote != '"') {
                throw error(RESOURCE_FUNCTION + "() takes a quoted pool id, for example "
                        + RESOURCE_FUNCTION + "('mod:shield')");
            }
            position++;
            int start = position;
            while (position < source.length() && peek() != quote) {
                position++;
            }
            if (position >= source.length()) {
                throw error("unterminated pool id");
            }
            String id = source.substring(start, position);
            position++;
            skipWhitespace();
            if (!consume(')')) {
                throw error("expected ')' after a pool id");
            }
            return Expression.resource(resourceLocation(id), fraction);
        }

        @NotNull
        private Expression readFunctionCall(@NotNull String originalName, @NotNull String name, int depth) {
            // Candidates are compared with the lowered name, so a function is only found if its
            // token() is lowercase.
            Expression.Function function = null;
            for (Expression.Function candidate : Expression.Function.values()) {
                if (candidate.token().equals(name)) {
                    function = candidate;
                    break;
                }
            }
            if (function == null) {
                throw error("unknown function '" + originalName + "'");
            }
            List<Expression> arguments = new ArrayList<>(3);
            skipWhitespace();
            // "f()" yields zero arguments, which the arity check below then judges.
            if (!consume(')')) {
                do {
                    arguments.add(parseTernary(depth + 1));
                    skipWhitespace();
                } while (consume(','));
                if (!consume(')')) {
                    throw error("expected ')' to close " + originalName + "()");
                }
            }
            // Arity is checked after all arguments are parsed, so the message reports how many
            // were given.
            if (arguments.size() < function.minArguments() || arguments.size() > function.maxArguments()) {
                throw error(originalName + "() takes " + describeArity(function)
                        + " but got " + arguments.size());
            }
            return Expression.call(function, arguments);
        }

        @Nullable
        private Operator matchOperator(int level) {
            for (Operator candidate : PRECEDENCE[level]) {
                // The first token in a tier that prefixes the input wins, so a two-character token
                // must be listed before a one-character token it starts with, as "<=" precedes
                // "<".
                if (source.startsWith(candidate.token, position)) {
                    int end = position + candidate.token.length();
                    // A one-character comparison followed by "=" is part of a two-character operator, not this one.
                    if (candidate.token.length() == 1 && end < source.length() && source.charAt(end) == '='
                            && isComparisonStart(candidate.token.charAt(0))) {
                        continue;
                    }
                    position = end;
                    return candidate;
                }
            }
            return null;
        }

        private static boolean isComparisonStart(char character) {
            return character == '<' || character == '>' || character == '!' || character == '=';
        }

        private void guard(int depth) {
            if (depth > MAX_DEPTH) {
                throw new ExpressionException("expression nests deeper than " + MAX_DEPTH + " levels");
            }
        }

        private void skipWhitespace() {
            while (position < source.length() && Character.isWhitespace(peek())) {
                position++;
            }
        }

        /**
         * consume skips whitespace itself, so callers can test for a token without skipping first.
         */
        private boolean consume(char character) {
            skipWhitespace();
            if (position < source.length() && peek() == character) {
                position++;
                return true;
            }
            return false;
        }

        private char peek() {
            // At end of input '\0' never equals a character the parser expects, so lookahead there
            // simply fails.
            return position < source.length() ? source.charAt(position) : '\0';
        }

        private char peekAt(int offset) {
            int index = position + offset;
            return index < source.length() ? source.charAt(index) : '\0';
        }

        @NotNull
        private ExpressionException error(@NotNull String message) {
            // The position is the 0-based index of the cursor when the error was raised.
            return new ExpressionException(message + " at position " + position + " in \"" + source + "\"");
        }
    }

    @NotNull
    private static String describeArity(@NotNull Expression.Function function) {
        // Integer.MAX_VALUE stands for no upper limit.
        if (function.maxArguments() == Integer.MAX_VALUE) {
            return "at least " + function.minArguments() + " argument(s)";
        }
        return function.minArguments() == function.maxArguments()
                ? function.minArguments() + " argument(s)"
                : function.minArguments() + " to " + function.maxArguments() + " arguments";
    }

    /** A binary operator token and the operation it builds. */
    private record Operator(@NotNull String token, @NotNull Expression.BinaryOp op) {}
}
