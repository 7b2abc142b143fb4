package com.app.common.condition;

/**
 * 构建条件的实现类型
 * 
 */
public enum BuildConditionType {
    /**
     * 构建ibatis实现
     */
    Ibatis,
    /**
     * 构建MySql实现
     */
    MySql
}
