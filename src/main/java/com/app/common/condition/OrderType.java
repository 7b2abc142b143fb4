/*
 * Sort direction; the builder writes the constant name after the field.
 */
package com.app.common.condition;

/**
 * 排序类型
 */
public enum OrderType {

	Desc,
	Asc
}
