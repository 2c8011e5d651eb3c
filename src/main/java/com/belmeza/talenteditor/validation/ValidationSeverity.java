package com.belmeza.talenteditor.validation;

/**
 * Sent over the network by ordinal, so the order must match on client and server. Any ERROR in a
 * report rejects the definition set; warnings travel with an accepted set.
 */
public enum ValidationSeverity {
    ERROR,
    WARNING
}
