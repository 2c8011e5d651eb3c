package com.belmeza.talenteditor.validation;

/**
 * One problem found while loading or compiling definitions.
 *
 * @param severity whether the issue rejects the set
 * @param code stable machine-readable code, for example UNKNOWN_RARITY
 * @param source the definition the issue belongs to, for example "talent ns:id"
 * @param path JSON path inside that definition, starting at "$"
 * @param message human-readable description
 */
public record ValidationIssue(ValidationSeverity severity, String code, String source, String path, String message) {
}
