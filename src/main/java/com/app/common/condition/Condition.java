/*
 * Collects a single-table query: a table name, field conditions, sort orders and optional paging.
 * Callers chain AndCondition or OrCondition to append conditions, each stamped with its logic,
 * then call BuildCondition, which gets a builder from BuildConditionFactory and passes this object
 * to it. The builder reads conditions through getConditionInfos, which filters out empty values on
 * each call while the stored list keeps them.
 */
package com.app.common.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件
 *
 */
public class Condition {

    public Condition() {
    }

    private String tableName;

    /**
     * Insertion order is kept, and the builder joins conditions within a group in this order.
     */
    private List<ConditionInfo> conditionInfos = new ArrayList<ConditionInfo>();

    private List<OrderInfo> orderInfos = new ArrayList<OrderInfo>();


    /**
     * Off by default; while false the builder ignores pageIndex and pageSize.
     */
    private boolean page = false;
    //页码
    private int pageIndex = 1;
    //页大小
    private int pageSize = 50;

    /**
     * 分页
     *
     * @return
     */
    public boolean isPage() {
        return page;
    }

    /**
     * 分页
     *
     * @param page
     */
    public void setPage(boolean page) {
        this.page = page;
    }

    /**
     * Page numbers start at 1: the builder keeps rows above (pageIndex-1)*pageSize and up to
     * pageIndex*pageSize, so index 2 with size 50 gives rows 51 to 100.
     */
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<OrderInfo> getOrderInfos() {
        return orderInfos;
    }

    public void setOrderInfos(List<OrderInfo> orderInfos) {
        this.orderInfos = orderInfos;
    }

    /**
     * Returns a newly built, filtered list, so adding to the result does not change this
     * condition.
     */
    public List<ConditionInfo> getConditionInfos() {
        return processconditionInfo(conditionInfos);
    }

    public void setConditionInfos(List<ConditionInfo> conditionInfos) {
        this.conditionInfos = conditionInfos;
    }

    /**
     * excludeIfEmpty为false时，参数值为空或者Length=0则不参与条件拼装
     *
     * @param conditionInfos
     * @return
     */
    private List<ConditionInfo> processconditionInfo(
            List<ConditionInfo> conditionInfos) {
        // Entries flagged excludeIfEmpty are kept whatever their value; others need a non-null
        // value that is a List with at least one element or has non-empty text. For example null,
        // "" and an empty ArrayList are dropped, while 0 and false stay because their text is "0"
        // and "false".
        List<ConditionInfo> lt = new ArrayList<ConditionInfo>();
        for (ConditionInfo conditionInfo : conditionInfos) {
            if (conditionInfo.isExcludeIfEmpty()) {
                lt.add(conditionInfo);
                continue;
            }
            if (conditionInfo.getFieldValue() != null) {
                Class<?> c = conditionInfo.getFieldValue().getClass();
                if (List.class.isAssignableFrom(c)) {
                    List ltt = (List) conditionInfo.getFieldValue();
                    if (ltt.size() > 0) {
                        lt.add(conditionInfo);
                    }
                } else {
                    if ((conditionInfo.getFieldValue() + "").length() > 0) {
                        lt.add(conditionInfo);
                    }
                }

            }
        }
        return lt;
    }

    /**
     * 添加条件
     *
     * @param conditionInfo
     */
    public Condition AndCondition(ConditionInfo conditionInfo) {
        // Null is ignored and the chain still returns this; the given object itself is set to And,
        // so adding the same object later through OrCondition changes this entry too.
        if (conditionInfo != null) {
            conditionInfo.setConditionLogic(ConditionLogic.And);
            conditionInfos.add(conditionInfo);
        }
        return this;
    }

    public Condition AndCondition(String fieldName, Object fieldValue,
                                  ConditionOperator queryOperator) {
        AndCondition(fieldName, fieldValue, queryOperator, false);
        return this;
    }

    public Condition AndCondition(String fieldName, Object fieldValue,
                                  ConditionOperator queryOperator, boolean excludeIfEmpty) {
        ConditionInfo conditionInfo = new ConditionInfo(fieldName, fieldValue,
                queryOperator, excludeIfEmpty);
        AndCondition(conditionInfo);
        return this;
    }


    /**
     * @param conditionInfo
     */
    public Condition OrCondition(ConditionInfo conditionInfo) {
        if (conditionInfo != null) {
            conditionInfo.setConditionLogic(ConditionLogic.Or);
            conditionInfos.add(conditionInfo);
        }
        return this;
    }

    public Condition OrCondition(String fieldName, Object fieldValue,
                                 ConditionOperator queryOperator, boolean excludeIfEmpty) {
        ConditionInfo conditionInfo = new ConditionInfo(fieldName, fieldValue,
                queryOperator, excludeIfEmpty);
        OrCondition(conditionInfo);
        return this;
    }

    public Condition OrCondition(String fieldName, Object fieldValue,
                                 ConditionOperator queryOperator) {
        OrCondition(fieldName, fieldValue, queryOperator, false);
        return this;
    }


    /**
     * 构建条件
     * @return
     * @throws Exception
     */
    public Object BuildCondition() throws Exception {
        return BuildCondition(BuildConditionType.Ibatis);
    }

    /**
     * 根据条件构建成指定的表达式
     *
     * @param buildConditionType
     * @return
     * @throws Exception
     */
    public Object BuildCondition(BuildConditionType buildConditionType)
            throws Exception {
        // A new builder is made on each call; its result, an SQL string for
        // OracleSqlBuildCondition, is returned as is.
        IBuildCondition buildCondition = BuildConditionFactory
                .CreateBuildCondition(buildConditionType);
        return buildCondition.Build(this);
    }
}
