/*
 * Describes when and how many of an item are added to loot: which tables match, the chance and its
 * per-luck change, a count range, and dimension and entity filters. The constructor strips and
 * validates the table expression for its match mode (exact resource ID, namespaced prefix, or a
 * regex screened by validateRegexSafety), checks the numeric ranges and copies the lists.
 * matchesTable and effectiveChance use the stored values when loot is rolled.
 * validateTableExpression runs the same expression checks without building a rule.
 */
package com.belmeza.talenteditor.domain;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.resources.ResourceLocation;

public final class ConfiguredItemLootRule {
    /**
     * The limit applies after stripping, so surrounding whitespace does not count toward the 256
     * characters.
     */
    public static final int MAX_TABLE_EXPRESSION_LENGTH = 256;
    /**
     * A namespace, a colon and a path that may be empty, so "minecraft:chests/" is a valid prefix.
     */
    private static final Pattern PREFIX_EXPRESSION =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]*");

    private final ConfiguredItemLootTableMatch tableMatch;
    private final String tableExpression;
    /**
     * Only REGEX mode gets a compiled pattern; EXACT and PREFIX store null and never read it.
     */
    private final Pattern compiledPattern;
    private final double chance;
    private final double chancePerLuck;
    private final int minCount;
    private final int maxCount;
    private final List<ResourceLocation> dimensions;
    private final ConfiguredItemLootEntityTarget entityTarget;
    private final List<ResourceLocation> entityTypes;
    private final List<ResourceLocation> entityTags;

    public ConfiguredItemLootRule(ConfiguredItemLootTableMatch tableMatch, String tableExpression,
                                   double chance, double chancePerLuck, int minCount, int maxCount,
                                   List<ResourceLocation> dimensions,
                                   ConfiguredItemLootEntityTarget entityTarget,
                                   List<ResourceLocation> entityTypes,
                                   List<ResourceLocation> entityTags) {
        this.tableMatch = Objects.requireNonNull(tableMatch, "tableMatch");
        this.tableExpression = Objects.requireNonNull(tableExpression, "tableExpression").strip();
        // Runs on the stripped expression, so " minecraft:chests/x " is checked and later matched
        // without its spaces.
        this.compiledPattern = compileTableExpression(tableMatch, this.tableExpression);
        if (!Double.isFinite(chance) || chance < 0D || chance > 1D) {
            throw new IllegalArgumentException("chance must be finite and in range 0..1");
        }
        if (!Double.isFinite(chancePerLuck) || chancePerLuck < -1D || chancePerLuck > 1D) {
            throw new IllegalArgumentException("chancePerLuck must be finite and in range -1..1");
        }
        // 64 caps the count range; for example 1..64 passes, 0..2 and 3..2 fail.
        if (minCount < 1 || maxCount < minCount || maxCount > 64) {
            throw new IllegalArgumentException("counts must satisfy 1 <= minCount <= maxCount <= 64");
        }
        this.chance = chance;
        this.chancePerLuck = chancePerLuck;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.dimensions = List.copyOf(dimensions);
        this.entityTarget = Objects.requireNonNull(entityTarget, "entityTarget");
        this.entityTypes = List.copyOf(entityTypes);
        this.entityTags = List.copyOf(entityTags);
    }

    public ConfiguredItemLootRule(ResourceLocation table, double chance, double chancePerLuck,
                                   int minCount, int maxCount, List<ResourceLocation> dimensions,
                                   ConfiguredItemLootEntityTarget entityTarget,
                                   List<ResourceLocation> entityTypes,
                                   List<ResourceLocation> entityTags) {
        // Stores the table ID's string form as an EXACT expression, so it is validated and matched
        // through the same path as a typed expression.
        this(ConfiguredItemLootTableMatch.EXACT, Objects.requireNonNull(table, "table").toString(), chance,
                chancePerLuck, minCount, maxCount, dimensions, entityTarget, entityTypes, entityTags);
    }

    /**
     * Minimal form: no luck scaling, no dimension or entity filters, target THIS_ENTITY.
     */
    public ConfiguredItemLootRule(ResourceLocation table, double chance, int minCount, int maxCount) {
        this(table, chance, 0D, minCount, maxCount, List.of(), ConfiguredItemLootEntityTarget.THIS_ENTITY,
                List.of(), List.of());
    }

    public ConfiguredItemLootTableMatch tableMatch() {
        return tableMatch;
    }

    public String tableExpression() {
        return tableExpression;
    }

    /**
     * Empty for PREFIX and REGEX rules, since they name no single table.
     */
    public Optional<ResourceLocation> exactTable() {
        return tableMatch == ConfiguredItemLootTableMatch.EXACT
                ? Optional.ofNullable(ResourceLocation.m_135820_(tableExpression))
                : Optional.empty();
    }

    /**
     * EXACT needs string equality, PREFIX a plain startsWith, and REGEX a match of the whole ID;
     * for example "minecraft:chests/.*" matches "minecraft:chests/simple_dungeon" but "chests"
     * alone does not.
     */
    public boolean matchesTable(ResourceLocation tableId) {
        Objects.requireNonNull(tableId, "tableId");
        String table = tableId.toString();
        return switch (tableMatch) {
            case EXACT -> tableExpression.equals(table);
            case PREFIX -> table.startsWith(tableExpression);
            case REGEX -> compiledPattern.matcher(table).matches();
        };
    }

    public double chance() {
        return chance;
    }

    public double chancePerLuck() {
        return chancePerLuck;
    }

    public int minCount() {
        return minCount;
    }

    public int maxCount() {
        return maxCount;
    }

    public List<ResourceLocation> dimensions() {
        return dimensions;
    }

    public ConfiguredItemLootEntityTarget entityTarget() {
        return entityTarget;
    }

    public List<ResourceLocation> entityTypes() {
        return entityTypes;
    }

    public List<ResourceLocation> entityTags() {
        return entityTags;
    }

    /**
     * Luck shifts the base chance linearly and the result is clamped to 0..1. With chance 0.1 and
     * chancePerLuck 0.05, luck 3 gives 0.25, luck -5 gives -0.15 clamped to 0, and NaN or infinite
     * luck counts as 0 and gives 0.1.
     */
    public double effectiveChance(double luck) {
        double safeLuck = Double.isFinite(luck) ? luck : 0D;
        return Math.max(0D, Math.min(1D, chance + safeLuck * chancePerLuck));
    }

    /**
     * A null expression becomes "" and fails the blank check; the strip matches the constructor,
     * so both accept the same text.
     */
    public static void validateTableExpression(ConfiguredItemLootTableMatch tableMatch, String tableExpression) {
        compileTableExpression(tableMatch,
                tableExpression == null ? "" : tableExpression.strip());
    }

    private static Pattern compileTableExpression(ConfiguredItemLootTableMatch tableMatch, String tableExpression) {
        // A blank expression is rejected here before any mode-specific check.
        if (tableExpression.isBlank() || tableExpression.length() > MAX_TABLE_EXPRESSION_LENGTH) {
            throw new IllegalArgumentException(
                    "table expression length must be 1..256");
        }
        return switch (tableMatch) {
            case EXACT -> {
                // The colon is checked explicitly, and a null from ResourceLocation.m_135820_ also
                // rejects the text.
                if (!tableExpression.contains(":")
                        || ResourceLocation.m_135820_(tableExpression) == null) {
                    throw new IllegalArgumentException(
                            "exact table expression must be a namespaced resource ID");
                }
                yield null;
            }
            case PREFIX -> {
                if (!PREFIX_EXPRESSION.matcher(tableExpression).matches()) {
                    throw new IllegalArgumentException(
                            "prefix table expression must use namespaced resource ID characters");
                }
                yield null;
            }
            case REGEX -> {
                // The structural screen runs before compiling; its own IllegalArgumentException
                // passes through unchanged, while a compile error is rewrapped with the regex
                // engine's description.
                try {
                    validateRegexSafety(tableExpression);
                    yield Pattern.compile(tableExpression);
                } catch (PatternSyntaxException exception) {
                    throw new IllegalArgumentException(
                            "invalid table regular expression: " + exception.getDescription());
                }
            }
        };
    }

    // Rejects backreferences, lookarounds and quantified groups that nest quantifiers or alternations.
    private static void validateRegexSafety(String expression) {
        // Each open group on the stack collects whether it contains a quantifier or an
        // alternation, so a group can be judged when it closes.
        ArrayDeque<RegexGroup> groups = new ArrayDeque<>();
        boolean escaped = false;
        boolean characterClass = false;
        for (int index = 0; index < expression.length(); index++) {
            char current = expression.charAt(index);
            // The character after a backslash is consumed here, so "\\." or "\\(" never counts as
            // a group or quantifier, but "\\1" through "\\9" are rejected as backreferences.
            if (escaped) {
                if (current >= '1' && current <= '9') {
                    throw new IllegalArgumentException("regex backreferences are not supported");
                }
                escaped = false;
                continue;
            }
            if (current == '\\') {
                escaped = true;
                continue;
            }
            // Characters inside brackets are skipped, so "[+*|]" marks no quantifier or
            // alternation.
            if (current == '[') {
                characterClass = true;
                continue;
            }
            if (current == ']' && characterClass) {
                characterClass = false;
                continue;
            }
            if (characterClass) {
                continue;
            }
            if (current == '(') {
                // A non-capturing group is treated like a plain group; adding 2 plus the loop's
                // increment skips "(?:".
                if (expression.startsWith("(?:", index)) {
                    groups.push(new RegexGroup());
                    index += 2;
                } else if (index + 1 < expression.length() && expression.charAt(index + 1) == '?') {
                    throw new IllegalArgumentException(
                            "regex lookarounds and embedded flags are not supported");
                } else {
                    groups.push(new RegexGroup());
                }
                continue;
            }
            // An alternation at top level, outside any group, is allowed and not recorded.
            if (current == '|') {
                if (!groups.isEmpty()) {
                    groups.peek().alternation = true;
                }
                continue;
            }
            if (current == '*' || current == '+' || current == '?' || current == '{') {
                if (!groups.isEmpty()) {
                    groups.peek().quantifier = true;
                }
                continue;
            }
            // A ")" with no open group is ignored here and left for Pattern.compile to reject.
            if (current == ')' && !groups.isEmpty()) {
                RegexGroup completed = groups.pop();
                // The group counts as quantified when the next character is *, +, ? or {; "(a+)+"
                // and "(a|b)*" are both rejected.
                boolean groupQuantified = index + 1 < expression.length()
                        && "*+?{".indexOf(expression.charAt(index + 1)) >= 0;
                if (groupQuantified && (completed.quantifier || completed.alternation)) {
                    throw new IllegalArgumentException(
                            "nested or alternated quantified groups are not supported");
                }
                // Flags move up to the enclosing group, so nesting depth does not hide them: in
                // "((a)+)*" the inner group is quantified, the outer inherits that, and the
                // outer's "*" then throws.
                if (!groups.isEmpty()) {
                    groups.peek().quantifier |= completed.quantifier || groupQuantified;
                    groups.peek().alternation |= completed.alternation;
                }
            }
        }
    }

    private static final class RegexGroup {
        private boolean quantifier;
        private boolean alternation;
    }
}
