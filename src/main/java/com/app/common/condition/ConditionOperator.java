package com.app.common.condition;

/**
 * 条件语句的运算符
 */
public enum ConditionOperator {
    /**
     * 等于
     */
    EqualTo,
    /**
     * 不等于
     */
    NotEqualTo,
    /**
     * 大于
     */
    GreaterThan,
    /**
     * 小于
     */
    LessThan,
    /**
     * 大于等于
     */
    GreaterThanOrEqualTo,
    /**
     * 小于等于
     */
    LessThanOrEqualTo,
    /**
     * 模糊查询
     */
    Like,
    /**
     * 反模糊查询
     */
    NotLike,
    /**
     * 包含在
     */
    In,
    /**
     * 不包含在
     */
    NotIn,

    /**
     * These ignore fieldValue; with excludeIfEmpty false a null value still drops the condition.
     */
    IsNull,
    IsNotNull
}
