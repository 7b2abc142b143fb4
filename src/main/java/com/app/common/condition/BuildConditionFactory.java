/*
 * Maps a BuildConditionType to an IBuildCondition builder: MySql yields an
 * OracleSqlBuildCondition, and any other type leaves the returned builder null.
 */
package com.app.common.condition;

import com.app.common.condition.buildcondition.OracleSqlBuildCondition;

/**
 * 构建条件实现工厂
 * 
 */
public class BuildConditionFactory {

	/**
	 * 工厂方法
	 * 
	 * @param buildConditionType
	 * @return
	 */
	public static IBuildCondition CreateBuildCondition(
			BuildConditionType buildConditionType) {
		IBuildCondition buildCondition = null;
		switch (buildConditionType) {
		case MySql:
			buildCondition = new OracleSqlBuildCondition();
			break;
		
		}
		return buildCondition;
	}
}
