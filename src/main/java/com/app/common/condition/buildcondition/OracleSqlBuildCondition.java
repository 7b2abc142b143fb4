/*
 * Turns a Condition into an Oracle SQL string with values written as quoted literals. Build groups
 * the filtered conditions by group name, writes each group as a parenthesised block, appends an
 * order by list, and fills one of three templates: unpaged, or paged by rownum with or without
 * ordering. Values pass through escapeSqlValue, and convertSqlOperator gives the operator text.
 */
package com.app.common.condition.buildcondition;

import com.app.common.condition.Condition;
import com.app.common.condition.ConditionInfo;
import com.app.common.condition.ConditionOperator;
import com.app.common.condition.IBuildCondition;
import com.app.common.condition.OrderInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Sql表达式的构造
 */
public class OracleSqlBuildCondition implements IBuildCondition {
	//In String拆分大小,超过改大小，拆分in语句
	int inCount=1000;

	public OracleSqlBuildCondition() {

	}


	/**
	 * The inner query keeps rownum up to topN and the outer drops rn at or below startN: page 3 of
	 * size 50 gives rownum <= 150 and rn > 100, rows 101 to 150.
	 */
	private static String pageSqlTemplNoOrderBy = "select b.* from (select rownum rn, t.* from %s t where ((1=1) %s)  and rownum <=%s) b where b.rn> %s";//table,where,topN,startN
	/**
	 * Sorting happens in the innermost query so that rownum numbers the sorted rows.
	 */
	private static String pageSqlTemplWithOrderBy = "select c.* from (select rownum rn,b.* from (select t.* from %s t where (1=1) %s %s) b where rownum <=%s ) c where   c.rn> %s";//table,where,order,topN,startN
	private static String normalSqlTempl="select * from %s where (1=1) %s %s";//table,where,order



	/**
	 * 构造SQL表达式
	 */
	@Override
	public Object Build(Condition condition) throws Exception {

		List<ConditionInfo> queryInfos = condition.getConditionInfos();
		String sql = "";
		StringBuilder where = new StringBuilder();

		// Hashtable does not keep insertion order, so group blocks may appear in any order;
		// entries inside a group keep theirs.
		Hashtable<String, List<ConditionInfo>> ht = new Hashtable<String, List<ConditionInfo>>();
		for (ConditionInfo conditionInfo : queryInfos) {

			List<ConditionInfo> lt = new ArrayList<ConditionInfo>();
			if (!ht.containsKey(conditionInfo.getGroupName())) {
				ht.put(conditionInfo.getGroupName(), lt);
			} else {
				lt = ht.get(conditionInfo.getGroupName());
			}
			lt.add(conditionInfo);
		}

		int j = 0;
		for (Map.Entry<String, List<ConditionInfo>> entry : ht.entrySet()) {

			List<ConditionInfo> lts = entry.getValue();
			// The first block follows (1=1) with and, each later one with or, so groups A and B
			// give (1=1) and (A)or (B).
			if (j != 0)
				where.append("or (");
			else if (j == 0)
				where.append("and (");

			int i = 0;

			for (ConditionInfo conditionInfo : lts) {

				String conditionLogic = conditionInfo.getConditionLogic()
						.toString();
				String conditionOperator = convertSqlOperator(conditionInfo
						.getConditionOperator());

				// The first entry of a group drops its logic word, so a group reads a = '1' Or b =
				// '2'.
				if (i == 0)
					conditionLogic = "";
				switch (conditionInfo.getConditionOperator()) {
					case Like:
					case NotLike: {
						where.append(String.format(" %s %s %s '%s'",
								conditionLogic, conditionInfo.getFieldName(),
								conditionOperator, escapeSqlValue(conditionInfo.getFieldValue())));
					}
					break;

					case In:
					case NotIn: {
						// In and NotIn need a List value; another non-null type fails this cast.
						List<?> lt = (List<?>) conditionInfo.getFieldValue();
						// An empty list matches no row for In and every row for NotIn.
						if (lt == null || lt.size() <= 0) {
							where.append(String.format(" %s %s", conditionLogic,
									conditionInfo.getConditionOperator() == ConditionOperator.In ? "1=0" : "1=1"));
							break;
						}
						StringBuilder inSb2 = new StringBuilder();
						// Chunk count is size / inCount rounded up: 2500 values give two full
						// chunks plus one of 500, so count is 3.
						int mCount=(lt.size() / inCount);
						int mCount2=lt.size() % inCount;
						int count=mCount;

						if(mCount2!=0)
							count=count+1;

						// m is advanced when checking whether a separator is needed: chunks of an In
						// are joined with or, those of a NotIn with and
						for(int m=0;m<count;){
							String in = "";
							StringBuilder inSb = new StringBuilder();
							// g walks the whole list while k caps each chunk at inCount values.
							for (int g=m*inCount,k=0;g<lt.size()&&k<inCount;g++,k++) {
								inSb.append("'").append(escapeSqlValue(lt.get(g))).append("',");
							}
							in = inSb.substring(0, inSb.length() - 1);
							// Each chunk becomes field In ('a','b'); the chunks are wrapped in one
							// pair of parentheses so the joins between them stay inside this
							// condition.
							inSb2.append(String.format(" %s %s %s (%s)", "",
									conditionInfo.getFieldName(),
									conditionOperator, in));
							if(++m<count)
								inSb2.append(conditionInfo.getConditionOperator() == ConditionOperator.NotIn ? " and " : " or ");
						}
						where.append(String.format(" %s (%s)", conditionLogic, inSb2.toString()));

					}
					break;
					case IsNull:
					case IsNotNull: {
						where.append(String.format(" %s %s %s", conditionLogic,
								conditionInfo.getFieldName(), conditionOperator));
					}
					break;
					default: {
						where.append(String
								.format(" %s %s %s %s", conditionLogic,
										conditionInfo.getFieldName(),
										conditionOperator,
										conditionInfo.isField() ? conditionInfo
												.getFieldValue() : "'"
												+ escapeSqlValue(conditionInfo.getFieldValue()) + "'"));
					}
					break;

				}
				i++;
			}
			j++;
			where.append(")");
		}

		String orders = "";

		StringBuilder orderSb = new StringBuilder();

		// The trailing comma is cut; a null or empty list leaves orders empty, which selects the
		// unordered paging template.
		if (condition.getOrderInfos() != null && condition.getOrderInfos().size() > 0) {
			orderSb.append(" order by ");
			for (OrderInfo orderInfo : condition.getOrderInfos()) {
				orderSb.append(String.format("%s %s,",
						orderInfo.getFieldName(),
						orderInfo.getOrderType()));
			}
			orders = orderSb.substring(0, orderSb.length() - 1);
		}

		if (condition.isPage()) {
			if (orders.length() == 0)
				sql = String.format(pageSqlTemplNoOrderBy,
						condition.getTableName(),
						where.toString(),
						condition.getPageIndex() * condition.getPageSize(),
						(condition.getPageIndex() - 1) * condition.getPageSize());
			else
				sql = String.format(pageSqlTemplWithOrderBy,
						condition.getTableName(),
						where.toString(),
						orders,
						condition.getPageIndex() * condition.getPageSize(),
						(condition.getPageIndex() - 1) * condition.getPageSize());
		} else {
			sql = String.format(normalSqlTempl,condition.getTableName(),
					where.toString(),
					orders);
		}


		return sql;

	}

	/**
	 * 转义值中的单引号，用于拼入单引号包围的SQL字面量
	 *
	 * @param value
	 * @return
	 */
	private String escapeSqlValue(Object value) {
		// Doubling each single quote keeps the value inside its literal: it's becomes it''s. A
		// null value is written as the text null.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 运算符转换成SQL表达式
	 *
	 * @param conditonOperator
	 * @return
	 */
	private String convertSqlOperator(ConditionOperator conditonOperator) {
		String stringOperator = " = ";

		switch (conditonOperator) {
			case Like: {
				stringOperator = " Like ";
			}
			break;
			case NotLike: {
				stringOperator = " Not like ";
			}
			break;
			case In: {
				stringOperator = " In ";
			}
			break;
			case NotIn: {
				stringOperator = " Not In ";
			}
			break;
			case EqualTo: {
				stringOperator = " = ";
			}
			break;

			case NotEqualTo: {
				stringOperator = " <> ";
			}
			break;

			case LessThan: {
				stringOperator = " < ";
			}
			break;

			case LessThanOrEqualTo: {
				stringOperator = " <= ";
			}
			break;

			case GreaterThan: {
				stringOperator = " > ";
			}
			break;

			case GreaterThanOrEqualTo: {
				stringOperator = " >= ";
			}
			break;

			case IsNull: {
				stringOperator = " is null ";
			}
			break;

			case IsNotNull: {
				stringOperator = " is not null ";
			}
			break;
		}
		return stringOperator;
	}
}
