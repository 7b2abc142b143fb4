/*
 * Holds one field comparison: field name, value, operator, the And or Or that links it to the
 * previous entry, and a group name. OracleSqlBuildCondition groups entries by group name and joins
 * entries inside a group with their own logic. Condition.processconditionInfo reads excludeIfEmpty
 * and the value to decide whether the entry is used at all.
 */
package com.app.common.condition;

/**
 * 查询条件类， 用于对查询对象的封装，控制查询生成
 */
public class ConditionInfo {
    /**
     * Entries with the same name share one parenthesised block; the default empty name puts all
     * ungrouped entries into a single block. A null name fails, since the builder keys a Hashtable
     * by it.
     */
    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    //分组标识（相同分组值为同一组合，不同分组值为不同组合）
    private String groupName="";

    /**
     * 字段与值连接条件（AND,OR)
     */
    private ConditionLogic conditionLogic = ConditionLogic.And;

    /**
     * 查询操作符
     */
    private ConditionOperator conditionOperator;

    /**
     * 为false时，参数值为空则不作为查询条件
     */
    private boolean excludeIfEmpty;

    /**
     * 参与查询字段
     */
    private String fieldName;

    /**
     * 查询参考值
     */
    private Object fieldValue;

    /**
     * 该项是否为字段
     */
    private boolean field;

    /**
     * 字段与值连接条件（AND,OR)
     *
     * @return
     */
    public ConditionLogic getConditionLogic() {
        return conditionLogic;
    }

    /**
     * 字段与值连接条件（AND,OR)
     *
     * @param conditionLogic
     */
    public void setConditionLogic(ConditionLogic conditionLogic) {
        // Condition.AndCondition and OrCondition overwrite this, so a value set before adding
        // through them is lost.
        this.conditionLogic = conditionLogic;
    }

    /**
     * 查询操作符
     *
     * @return
     */
    public ConditionOperator getConditionOperator() {
        return conditionOperator;
    }

    /**
     * 查询操作符
     *
     * @param conditionOperator
     */
    public void setConditionOperator(ConditionOperator conditionOperator) {
        this.conditionOperator = conditionOperator;
    }

    /**
     * 为false时，当参数没设值或者长度为0,则不作为查询条件
     *
     * @return
     */
    public boolean isExcludeIfEmpty() {
        return excludeIfEmpty;
    }

    /**
     * 为false时，当参数没设值或者长度为0,则不作为查询条件
     *
     * @param excludeIfEmpty
     */
    public void setExcludeIfEmpty(boolean excludeIfEmpty) {
        this.excludeIfEmpty = excludeIfEmpty;
    }

    /**
     * 参与查询字段
     *
     * @return
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * 参与查询字段
     *
     * @param fieldName
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * 查询参考值
     *
     * @return
     */
    public Object getFieldValue() {
        return fieldValue;
    }

    /**
     * 该项是否为字段
     *
     * @return
     */
    public boolean isField() {
        // When true the builder writes the value unquoted in its default operator branch, so a
        // value of b gives a = b instead of a = 'b'; Like, In and null checks ignore this flag.
        return field;
    }

    /**
     * 该项是否为字段
     *
     * @param field
     */
    public void setField(boolean field) {
        this.field = field;
    }

    /**
     * 查询参考值
     *
     * @param fieldValue
     */
    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    /**
     * Leaves the operator null; the builder switches on the operator, so it must be set before
     * building.
     */
    public ConditionInfo() {
    }

    /**
     * 构造器
     *
     * @param fieldName
     * @param fieldValue
     * @param conditionOperator
     * @param excludeIfEmpty
     */
    public ConditionInfo(String fieldName, Object fieldValue,
                         ConditionOperator conditionOperator, boolean excludeIfEmpty) {
        this();
        setFieldName(fieldName);
        setFieldValue(fieldValue);
        setConditionOperator(conditionOperator);
        setExcludeIfEmpty(excludeIfEmpty);
    }
}
