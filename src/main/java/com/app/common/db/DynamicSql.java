/*
 * Builds parameterised INSERT and UPDATE statements from a class's public fields and returns the
 * SQL together with the Field objects whose values fill its placeholders in order. Insert
 * statements are cached in a static table that all callers share and that is never cleared; update
 * statements are rebuilt on each call. For an update, callers bind fields first and keys after
 * them.
 */
package com.app.common.db;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class DynamicSql {
	public String sql;
	/**
	 * Fields whose values fill the placeholders, in placeholder order; for an update these are the
	 * SET columns.
	 */
	public Field[] fields;
	/**
	 * Key fields for an update's WHERE clause, bound after fields; null for inserts.
	 */
	public Field[] keys;
	
	public DynamicSql() {
	}

	public DynamicSql(String sql, Field[] fields) {
		super();
		this.sql = sql;
		this.fields = fields;
	}
	
	public DynamicSql(String sql, Field[] fields, Field[] keys) {
		super();
		this.sql = sql;
		this.fields = fields;
		this.keys = keys;
	}

	@Override
	public String toString() {
		return sql;
	}

	private static Hashtable<String, DynamicSql> hashtable = new Hashtable<String, DynamicSql>();

	public static DynamicSql generateInsert(Object obj, String table) {
		return generateInsert(obj.getClass(), table);
	}

	public static DynamicSql generateInsert(Class<?> clazz, String table) {
		// The key ignores case, so class a.B with table T or t shares the entry A.B@T.
		String key = getKey(clazz, table);
		DynamicSql dynamicSql = hashtable.get(key);
		if (dynamicSql == null) {
			StringBuilder sbFields = new StringBuilder();
			sbFields.append("insert into ").append(table).append("(");

			StringBuilder sbValues = new StringBuilder();
			sbValues.append(" values(");

			// getFields lists public fields, inherited ones included, in no guaranteed order; the
			// SQL and the array use the same order, so binding must follow the array. Example:
			// fields id and name with table t give insert into t(id,name) values(?,?).
			Field[] fields = clazz.getFields();
			for (int i = 0; i < fields.length; i++) {
				if (i != 0) {
					sbFields.append(",");
					sbValues.append(",");
				}
				sbFields.append(fields[i].getName());
				sbValues.append("?");
			}

			sbFields.append(")");
			sbValues.append(")");
			sbFields.append(sbValues);

			dynamicSql = new DynamicSql(sbFields.toString(), fields);
			hashtable.put(key, dynamicSql);
		}
		return dynamicSql;
	}

	/**
	 * Fields with an entry in htValues are written inline, not as placeholders, and left out of
	 * the binding list; the result is cached by class, table and htValues, apart from the plain
	 * insert of the same class and table.
	 */
	public static DynamicSql generateInsert(Object obj, String table, Hashtable<String, String> htValues) {
		String key = getKey(obj.getClass(), table) + htValues;
		DynamicSql dynamicSql = hashtable.get(key);
		if (dynamicSql == null) {
			StringBuilder sbFields = new StringBuilder();
			sbFields.append("insert into ").append(table).append("(");

			StringBuilder sbValues = new StringBuilder();
			sbValues.append(" values(");

			Field[] fields = obj.getClass().getFields();
			ArrayList<Field> list = new ArrayList<Field>();
			for (int i = 0; i < fields.length; i++) {
				if (i != 0) {
					sbFields.append(",");
					sbValues.append(",");
				}
				String fieldName = fields[i].getName();
				sbFields.append(fieldName);
				// The lookup uses the exact field name, and values are pasted verbatim; fields id
				// and ts with {ts=now()} give values(?,now()), and only id is bound.
				String val = htValues.get(fieldName);
				if (val == null) {
					sbValues.append("?");
					list.add(fields[i]);
				} else {
					sbValues.append(val);
				}
			}

			sbFields.append(")");
			sbValues.append(")");
			sbFields.append(sbValues);

			dynamicSql = new DynamicSql(sbFields.toString(), list.toArray(new Field[0]));
			hashtable.put(key, dynamicSql);
		}
		return dynamicSql;
	}

	private static String getKey(Class<?> clazz, String table) {
		return (clazz.getName() + "@" + table).toUpperCase();
	}
	
	public static DynamicSql generateUpdate(Object obj, String table, String[] keys) {
		return generateUpdate(obj.getClass(), table, keys);
	}
	
	public static DynamicSql generateUpdate(Class<?> clazz, String table, String[] keys) {
		// Keys are matched to field names ignoring case.
		HashSet<String> keySet = new HashSet<String>();
		for (String item : keys) {
			keySet.add(item.toUpperCase());
		}
		
		StringBuilder sbFields = new StringBuilder();
		sbFields.append("update ").append(table).append(" set ");

		StringBuilder sbKeys = new StringBuilder();
		sbKeys.append(" where ");

		Field[] fields = clazz.getFields();
		Field[] keyFields = new Field[keys.length];
		// The sizes assume each key names exactly one public field; a key that matches none, or a
		// repeated key, leaves null slots in keyFields or overflows notKeyFields with
		// ArrayIndexOutOfBoundsException.
		Field[] notKeyFields = new Field[fields.length - keys.length];
		int keyIndex = 0;
		int notKeyIndex = 0;
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i].getName();
			if (keySet.contains(fieldName.toUpperCase())) {
				if (keyIndex != 0) sbKeys.append(" and ");
				sbKeys.append(fieldName).append("=?");
				keyFields[keyIndex] = fields[i];
				keyIndex++;
			} else {
				if (notKeyIndex != 0) sbFields.append(",");
				sbFields.append(fieldName).append("=?");
				notKeyFields[notKeyIndex] = fields[i];
				notKeyIndex++;
			}
		}

		sbFields.append(sbKeys);
		// Example: fields id, name and age with key ID give update t set name=?,age=? where id=?,
		// binding name and age, then id.
		return new DynamicSql(sbFields.toString(), notKeyFields, keyFields);
	}
}
