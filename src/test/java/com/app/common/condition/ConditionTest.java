/*
 * Checks the SQL text that Condition.BuildCondition produces for MySql. It covers And and Or
 * groups, quote escaping, the splitting of long In lists, dropped empty values, ordering and
 * rownum paging. Assertions match fragments where the order of groups is not fixed.
 */
package com.app.common.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConditionTest {

	/** One more id than an In list holds, so the list is split. */
	static List<String> ids() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 1001; i++) {
			ids.add("" + i);
		}
		return ids;
	}

	@Test
	void mySqlBuildsGroupsLikeSplitInOrderAndPaging() throws Exception {
		List<String> ids = ids();
		Condition c = new Condition();
		c.setTableName("t_order");
		c.AndCondition("name", "%ab'c%", ConditionOperator.Like);
		c.AndCondition("id", ids, ConditionOperator.In);
		// An empty-string value is left out of the SQL entirely, as the last assertion checks.
		c.AndCondition("empty", "", ConditionOperator.EqualTo);
		// The condition is put in group g2, so it is joined to the first group by "or".
		ConditionInfo other = new ConditionInfo("status", "9", ConditionOperator.NotEqualTo, false);
		other.setGroupName("g2");
		c.OrCondition(other);
		c.setOrderInfos(Arrays.asList(new OrderInfo("created", OrderType.Desc), new OrderInfo("id", OrderType.Asc)));
		c.setPage(true);
		// Page 2 with a size of 10 gives rownum <=20 and rn> 10, that is rows 11 to 20.
		c.setPageIndex(2);
		c.setPageSize(10);

		String sql = (String) c.BuildCondition(BuildConditionType.MySql);
		assertTrue(sql.startsWith("select c.* from (select rownum rn,b.* from (select t.* from t_order t where (1=1) "));
		assertTrue(sql.endsWith(" order by created Desc,id Asc) b where rownum <=20 ) c where   c.rn> 10"));
		// The single quote inside the value is doubled in the SQL literal.
		assertTrue(sql.contains("name  Like  '%ab''c%'"));
		assertTrue(sql.contains("'998','999') or   id  In  ('1000'))"));
		assertTrue(sql.contains("(  status  <>  '9')"));
		assertTrue(sql.contains("and (") && sql.contains("or ("));
		assertFalse(sql.contains("empty"));
	}

	@Test
	void withoutPagingTheNormalTemplateIsUsed() throws Exception {
		Condition c = new Condition();
		c.setTableName("t");
		c.AndCondition("a", "1", ConditionOperator.EqualTo);
		assertEquals("select * from t where (1=1) and (  a  =  '1') ", c.BuildCondition(BuildConditionType.MySql));
	}

	@Test
	void listsNullTestsAndGroupsOfAPageBuildValidSql() throws Exception {
		List<String> ids = ids();
		Condition c = new Condition();
		c.setTableName("t");
		c.setConditionInfos(new ArrayList<ConditionInfo>(Arrays.asList(new ConditionInfo("a", "1", ConditionOperator.EqualTo, false),
				new ConditionInfo("gone", new LinkedList<String>(), ConditionOperator.In, false),
				new ConditionInfo("b", null, ConditionOperator.IsNull, true),
				new ConditionInfo("id", ids, ConditionOperator.NotIn, false))));
		String in = (String) c.BuildCondition(BuildConditionType.MySql);
		// The empty LinkedList In condition is dropped, while the IsNull condition prints with no
		// value.
		assertTrue(in.startsWith("select * from t where (1=1) and (  a  =  '1' And b  is null  And (  id  Not In  ('0',"));
		assertTrue(in.contains("'999') and   id  Not In  ('1000'))"));

		Condition empty = new Condition();
		empty.setTableName("t");
		// An empty In list with true is kept as 1=0, so the group matches nothing rather than
		// losing the condition.
		empty.AndCondition("x", new ArrayList<String>(), ConditionOperator.In, true);
		empty.AndCondition("y", "2", ConditionOperator.EqualTo);
		ConditionInfo other = new ConditionInfo("z", "3", ConditionOperator.EqualTo, false);
		other.setGroupName("g2");
		empty.OrCondition(other);
		empty.setPage(true);
		String sql = (String) empty.BuildCondition(BuildConditionType.MySql);
		// The groups come in the order of a Hashtable, so only their parts are checked.
		assertTrue(sql.contains("where ((1=1) and (") && sql.contains("(  1=0 And y  =  '2')"));
		// Paging with no index or size set gives rownum <=50.
		assertTrue(sql.contains("'))  and rownum <=50) b"));
	}
}
