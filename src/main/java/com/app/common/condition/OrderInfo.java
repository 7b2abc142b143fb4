/*
 * Holds a field name and its OrderType, both set only by the constructor and read through getters.
 */
package com.app.common.condition;

/**
 * 排序字段
 */
public class OrderInfo {
	private String fieldName;
	private OrderType orderType;

	public OrderInfo(String fieldName, OrderType orderType) {
		this.fieldName = fieldName;
		this.orderType = orderType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public OrderType getOrderType() {
		return orderType;
	}
}
