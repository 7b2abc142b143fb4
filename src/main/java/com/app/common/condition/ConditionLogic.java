package com.app.common.condition;

/**
 * 与或的逻辑
 */
public enum ConditionLogic {
    /**
     * 且
     */
    And,
    /**
     * 或
     */
    Or
}
