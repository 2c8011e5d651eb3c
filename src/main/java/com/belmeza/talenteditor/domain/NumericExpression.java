/*
 * Compiles a small arithmetic formula language into an immutable tree of nodes and evaluates that
 * tree against a caller-supplied Resolver. compile runs a recursive-descent Parser whose methods,
 * from addSubtract down to atom, each handle one precedence level and register every node they
 * build against a size limit. Evaluation walks the tree depth first; variables, keyed lookups and
 * random numbers are all answered by the Resolver, so one compiled expression can be reused with
 * different resolvers. Division or modulo by near-zero, negative square roots and non-finite
 * results yield 0 instead of failing.
 */
package com.belmeza.talenteditor.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Small safe numeric grammar for talent formulas. */
public final class NumericExpression {
    /**
     * Inputs longer than this are rejected before parsing, which also bounds how deeply the parser
     * can recurse.
     */
    public static final int MAX_LENGTH = 512;
    private final String source;
    private final Node root;

    private NumericExpression(String source, Node root) {
        this.source = source;
        this.root = root;
    }

    public static NumericExpression compile(String source) {
        if (source == null || source.isBlank()) {
            throw new IllegalArgumentException("Expression must not be blank");
        }
        if (source.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("Expression is longer than " + MAX_LENGTH);
        }
        Parser parser = new Parser(source);
        Node root = parser.expression();
        // The whole input must be consumed: for "1 2" the parser stops after 1 and this check
        // fails with Unexpected token at character 2.
        parser.skipWhitespace();
        if (!parser.end()) {
            throw parser.error("Unexpected token");
        }
        return new NumericExpression(source, root);
    }

    /**
     * A NaN or infinite result becomes 0, so pow(10, 400), which overflows to Infinity, returns 0;
     * exceptions thrown by the resolver propagate.
     */
    public double evaluate(Resolver resolver) {
        Objects.requireNonNull(resolver, "resolver");
        double value = root.evaluate(resolver);
        return Double.isFinite(value) ? value : 0.0D;
    }

    public String source() {
        return source;
    }

    /**
     * Only variable must be implemented; a resolver without lookup or random support makes every
     * keyed lookup and every random() evaluate to 0.
     */
    public interface Resolver {
        double variable(String name);

        default double lookup(String function, String key) {
            return 0.0D;
        }

        default double random() {
            return 0.0D;
        }
    }

    private interface Node {
        double evaluate(Resolver resolver);
    }

    private record Constant(double value) implements Node {
        public double evaluate(Resolver resolver) {
            return value;
        }
    }

    private record Variable(String name) implements Node {
        public double evaluate(Resolver resolver) {
            return resolver.variable(name);
        }
    }

    private record Unary(char operation, Node value) implements Node {
        public double evaluate(Resolver resolver) {
            double number = value.evaluate(resolver);
            return operation == '-' ? -number : number;
        }
    }

    private record Binary(char operation, Node left, Node right) implements Node {
        /**
         * Both operands are evaluated, left first, before the operator is applied, so resolver
         * calls such as random happen in source order. A divisor with magnitude under 1e-12 makes
         * / and % return 0.
         */
        public double evaluate(Resolver resolver) {
            double first = left.evaluate(resolver);
            double second = right.evaluate(resolver);
            return switch (operation) {
                case '+' -> first + second;
                case '-' -> first - second;
                case '*' -> first * second;
                case '/' -> Math.abs(second) < 1.0E-12D ? 0.0D : first / second;
                case '%' -> Math.abs(second) < 1.0E-12D ? 0.0D : first % second;
                case '^' -> Math.pow(first, second);
                default -> 0.0D;
            };
        }
    }

    private record Function(String name, List<Node> arguments) implements Node {
        public double evaluate(Resolver resolver) {
            // The first two arguments are evaluated up front, with 0 for absent ones; the parser's
            // arity check guarantees clamp a third. clamp(value, low, high) is max(low, min(high,
            // value)): clamp(15, 0, 10) gives min(10, 15) = 10, then max(0, 10) = 10, and if low
            // exceeds high the result is low.
            double first = arguments.isEmpty() ? 0.0D : arguments.get(0).evaluate(resolver);
            double second = arguments.size() < 2 ? 0.0D : arguments.get(1).evaluate(resolver);
            return switch (name) {
                case "min" -> Math.min(first, second);
                case "max" -> Math.max(first, second);
                case "pow" -> Math.pow(first, second);
                case "sqrt" -> Math.sqrt(Math.max(0.0D, first));
                case "abs" -> Math.abs(first);
                case "floor" -> Math.floor(first);
                case "ceil" -> Math.ceil(first);
                // rint rounds halves to the even neighbour, so round(2.5) is 2 and round(3.5) is
                // 4.
                case "round" -> Math.rint(first);
                case "clamp" -> Math.max(second, Math.min(arguments.get(2).evaluate(resolver), first));
                case "random" -> resolver.random();
                case "gt" -> first > second ? 1.0D : 0.0D;
                case "gte" -> first >= second ? 1.0D : 0.0D;
                case "lt" -> first < second ? 1.0D : 0.0D;
                case "lte" -> first <= second ? 1.0D : 0.0D;
                // Double.compare counts NaN equal to NaN and 0 unequal to -0, unlike ==.
                case "eq" -> Double.compare(first, second) == 0 ? 1.0D : 0.0D;
                case "neq" -> Double.compare(first, second) != 0 ? 1.0D : 0.0D;
                default -> 0.0D;
            };
        }
    }

    private record Lookup(String function, String key) implements Node {
        public double evaluate(Resolver resolver) {
            return resolver.lookup(function, key);
        }
    }

    /**
     * Single-pass recursive-descent parser: position is the index of the next unread character and
     * nodes counts the nodes built so far. Each parse method skips leading whitespace itself, so
     * spaces may appear between any two tokens.
     */
    private static final class Parser {
        private final String source;
        private int position;
        private int nodes;

        private Parser(String source) {
            this.source = source;
        }

        private Node expression() {
            return addSubtract();
        }

        /**
         * Lowest precedence and left-associative: 8 - 3 - 2 builds ((8 - 3) - 2) = 3.
         */
        private Node addSubtract() {
            Node value = multiplyDivide();
            while (true) {
                skipWhitespace();
                if (peek('+') || peek('-')) {
                    char operation = source.charAt(position++);
                    value = node(new Binary(operation, value, multiplyDivide()));
                } else {
                    return value;
                }
            }
        }

        private Node multiplyDivide() {
            Node value = power();
            while (true) {
                skipWhitespace();
                if (peek('*') || peek('/') || peek('%')) {
                    char operation = source.charAt(position++);
                    value = node(new Binary(operation, value, power()));
                } else {
                    return value;
                }
            }
        }

        /**
         * Right-associative by recursing on the right side: 2 ^ 3 ^ 2 is 2 ^ (3 ^ 2) = 512. The
         * left operand comes from unary, so a sign binds tighter than ^ and -2 ^ 2 evaluates to 4.
         */
        private Node power() {
            Node value = unary();
            skipWhitespace();
            if (peek('^')) {
                position++;
                value = node(new Binary('^', value, power()));
            }
            return value;
        }

        /**
         * Signs may repeat, as in --3, each adding one Unary node; a '+' node returns its operand
         * unchanged.
         */
        private Node unary() {
            skipWhitespace();
            if (peek('+') || peek('-')) {
                char operation = source.charAt(position++);
                return node(new Unary(operation, unary()));
            }
            return atom();
        }

        private Node atom() {
            skipWhitespace();
            // Parentheses only group; they create no node and so don't count toward the node
            // limit.
            if (peek('(')) {
                position++;
                Node value = expression();
                require(')');
                return value;
            }
            // A leading digit or dot starts a number; anything else must be an identifier,
            // lowercased so variable and function names match case-insensitively.
            if (!end() && (Character.isDigit(source.charAt(position)) || source.charAt(position) == '.')) {
                return number();
            }
            String name = identifier().toLowerCase(java.util.Locale.ROOT);
            skipWhitespace();
            if (!peek('(')) {
                return node(new Variable(name));
            }
            position++;
            // Lookup names take exactly one quoted string instead of expressions. For nearby_count
            // the key is parsed now only to reject a bad query at compile time; the node keeps the
            // raw string.
            if (LOOKUPS.contains(name)) {
                String key = stringLiteral();
                require(')');
                if (name.equals("nearby_count")) {
                    NearbyEntityQuery.parse(key);
                }
                return node(new Lookup(name, key));
            }
            ArrayList<Node> arguments = new ArrayList<>();
            skipWhitespace();
            // An empty argument list is allowed only when ')' follows at once; a trailing comma,
            // as in min(1,), fails in atom with Expected a value.
            if (!peek(')')) {
                while (true) {
                    arguments.add(expression());
                    skipWhitespace();
                    if (peek(',')) {
                        position++;
                    } else {
                        break;
                    }
                }
            }
            require(')');
            // Names and arity are checked only after the whole argument list is parsed, so these
            // errors report the position just past the closing parenthesis.
            int arity = switch (name) {
                case "random" -> 0;
                case "sqrt", "abs", "floor", "ceil", "round" -> 1;
                case "min", "max", "pow", "gt", "gte", "lt", "lte", "eq", "neq" -> 2;
                case "clamp" -> 3;
                default -> throw error("Unknown function '" + name + "'");
            };
            if (arguments.size() != arity) {
                throw error("Function '" + name + "' requires " + arity + " argument(s)");
            }
            return node(new Function(name, List.copyOf(arguments)));
        }

        /**
         * Scans digits, dots and at most one exponent marker with an optional sign, then lets
         * Double.parseDouble validate: 1.2.3 and 1e fail as Invalid number, and 1e999 overflows to
         * Infinity and fails as not finite. That finite-check exception is not a
         * NumberFormatException, so the catch leaves it alone.
         */
        private Node number() {
            int start = position;
            boolean exponent = false;
            while (!end()) {
                char value = source.charAt(position);
                if (Character.isDigit(value) || value == '.') {
                    position++;
                } else if ((value == 'e' || value == 'E') && !exponent) {
                    exponent = true;
                    position++;
                    if (!end() && (source.charAt(position) == '+' || source.charAt(position) == '-')) {
                        position++;
                    }
                } else {
                    break;
                }
            }
            try {
                double value = Double.parseDouble(source.substring(start, position));
                if (!Double.isFinite(value)) {
                    throw error("Number must be finite");
                }
                return node(new Constant(value));
            } catch (NumberFormatException exception) {
                throw error("Invalid number");
            }
        }

        /**
         * The first character must be a letter or underscore; later ones may also be digits.
         * Reaching the end of input, as after "1 +", also gives Expected a value.
         */
        private String identifier() {
            skipWhitespace();
            int start = position;
            while (!end()) {
                char value = source.charAt(position);
                if (Character.isLetterOrDigit(value) || value == '_') {
                    position++;
                } else {
                    break;
                }
            }
            if (start == position || (!Character.isLetter(source.charAt(start)) && source.charAt(start) != '_')) {
                throw error("Expected a value");
            }
            return source.substring(start, position);
        }

        /**
         * Only backslash and double quote may be escaped. The cap counts characters after
         * unescaping, so the 257th fails, and input ending before the closing quote fails as
         * Unterminated string.
         */
        private String stringLiteral() {
            skipWhitespace();
            if (end() || source.charAt(position) != '"') {
                throw error("Expected a quoted resource or state key");
            }
            position++;
            StringBuilder value = new StringBuilder();
            while (!end()) {
                char next = source.charAt(position++);
                if (next == '"') {
                    return value.toString();
                }
                if (next == '\\') {
                    if (end()) {
                        throw error("Unterminated escape");
                    }
                    char escaped = source.charAt(position++);
                    if (escaped != '\\' && escaped != '"') {
                        throw error("Only quote and backslash may be escaped");
                    }
                    value.append(escaped);
                } else {
                    value.append(next);
                }
                if (value.length() > 256) {
                    throw error("Lookup key is too long");
                }
            }
            throw error("Unterminated string");
        }

        /**
         * Every built node passes through here; the 257th one fails, which caps tree size and
         * therefore evaluation work.
         */
        private <T extends Node> T node(T node) {
            if (++nodes > 256) {
                throw error("Expression is too complex");
            }
            return node;
        }
        private void require(char expected) {
            skipWhitespace();
            if (!peek(expected)) {
                throw error("Expected '" + expected + "'");
            }
            position++;
        }

        private boolean peek(char expected) {
            return !end() && source.charAt(position) == expected;
        }

        private void skipWhitespace() {
            while (!end() && Character.isWhitespace(source.charAt(position))) {
                position++;
            }
        }

        private boolean end() {
            return position >= source.length();
        }

        /**
         * Reports the current 0-based position, which for number errors is just past the scanned
         * number.
         */
        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at character " + position);
        }

        /**
         * Names that take a single string key and are answered through Resolver.lookup rather than
         * evaluated as arithmetic functions.
         */
        private static final List<String> LOOKUPS = List.of(
                "counter", "state", "target_state",
                "attribute", "target_attribute", "attribute_base", "attribute_ratio_bonus",
                "category_count", "rarity_count", "ever_category_count", "ever_rarity_count",
                "has_talent", "has_ever_talent", "has_item", "nearby_count");
    }
}
