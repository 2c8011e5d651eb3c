/*
 * The events checked by CounterRuleDefinition.resetsOn to decide whether a counter clears.
 */
package com.belmeza.talenteditor.domain;

public enum CounterResetTrigger {
    LOGIN,
    DEATH
}
