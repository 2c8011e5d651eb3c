package com.belmeza.talenteditor.runtime;

/** Result of attempting to replace an active revision. */
public record ActivationOutcome(boolean accepted, boolean changed, long activeRevision, String activeHash) {}
