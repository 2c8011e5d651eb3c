/*
 * Places where an action can appear; each decoder lists which ones it accepts.
 */
package com.belmeza.talenteditor.compile;

public enum ActionPlacement {
    ACTIVE,
    TRIGGER,
    ON_ACQUIRE,
    ON_SYNTHESIZE,
    ON_REMOVE,
    ITEM_USE
}
