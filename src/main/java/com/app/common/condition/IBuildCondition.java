package com.app.common.condition;

/**
 * The result type depends on the builder; the SQL builder returns a String.
 */
public interface IBuildCondition {

	/**
	 * 根据条件，构造输出表达式
	 * 
	 * @param condition
	 * @return
	 */
	Object Build(Condition condition) throws Exception;
}
