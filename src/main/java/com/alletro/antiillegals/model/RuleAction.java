package com.alletro.antiillegals.model;

/**
 * Names the six responses a rule can list in its actions.
 */
public enum RuleAction {
    REMOVE,
    CLEAR_INVENTORY,
    WARN,
    KICK,
    LOG,
    COMMAND
}
