/*
 * Loads numbered data-source entries into DBPoolParam objects, lazily builds one shared
 * IDatabaseConnection over the pool of the default source, and runs SQL on a connection the caller
 * supplies. insert and updateObject take their statement and field order from DynamicSql and bind
 * the object's field values in that order; queryList maps result columns onto public fields by
 * lower-cased name. None of the statement methods closes or frees the connection, which stays the
 * caller's to release.
 */
package com.app.common.db;

import com.alibaba.fastjson2.annotation.JSONField;
import com.alibaba.fastjson2.util.TypeUtils;
import com.app.common.config.PropertiesHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the pool config and runs DynamicSql's statements and mapped queries on a given
 * connection.
 */
public class DBUtils {

	/**
	 * Built on the first getDatabaseConnection call and reused afterwards; it is only set inside
	 * that synchronized method.
	 */
	private static IDatabaseConnection databaseConnection;

	/**
	 * DBCount sources, numbered from 1: DBSourceName1, DBUrl1, ... A missing key keeps
	 * DBPoolParam's default; the source named by DefSourceName is the default one.
	 */
	public static List<DBPoolParam> readConfig(String path) throws IOException {
		PropertiesHelper ps = new PropertiesHelper();
		ps.load(PropertiesHelper.getFullPath(path));
		List<DBPoolParam> list = new ArrayList<DBPoolParam>();
		// A missing DBCount gives 0 and an empty list; a non-numeric value throws
		// NumberFormatException.
		int count = Integer.parseInt(ps.getProperty(DBPoolParam.KEY.DBCount.name(), "0").trim());
		String defName = ps.getProperty(DBPoolParam.KEY.DefSourceName.name(), "").trim();
		for (int i = 1; i <= count; i++) {
			DBPoolParam p = new DBPoolParam();
			p.SourceName = get(ps, DBPoolParam.KEY.DBSourceName, i, p.SourceName);
			p.Driver = get(ps, DBPoolParam.KEY.DBDriver, i, p.Driver);
			p.Url = get(ps, DBPoolParam.KEY.DBUrl, i, p.Url);
			p.Username = get(ps, DBPoolParam.KEY.DBUsername, i, p.Username);
			p.Passwd = get(ps, DBPoolParam.KEY.DBPasswd, i, p.Passwd);
			p.CheckSql = get(ps, DBPoolParam.KEY.DBCheckSql, i, p.CheckSql);
			p.IsEncrypt = Boolean.parseBoolean(get(ps, DBPoolParam.KEY.DBIsEncrypt, i, p.IsEncrypt + ""));
			p.MaxCount = Integer.parseInt(get(ps, DBPoolParam.KEY.DBMaxCount, i, p.MaxCount + ""));
			p.MinCount = Integer.parseInt(get(ps, DBPoolParam.KEY.DBMinCount, i, p.MinCount + ""));
			p.DBConnOutTime = Integer.parseInt(get(ps, DBPoolParam.KEY.DBConnOutTime, i, p.DBConnOutTime + ""));
			p.DBConnCheckNumber = Integer.parseInt(get(ps, DBPoolParam.KEY.DBConnCheckNumber, i, p.DBConnCheckNumber + ""));
			p.DBAsyncInsert = Integer.parseInt(get(ps, DBPoolParam.KEY.DBAsyncInsert, i, p.DBAsyncInsert + ""));
			p.DBAsyncInsertMaxInternet = Integer.parseInt(get(ps, DBPoolParam.KEY.DBAsyncInsertMaxInternet, i, p.DBAsyncInsertMaxInternet + ""));
			p.DBStrategy = Boolean.parseBoolean(get(ps, DBPoolParam.KEY.DBStrategy, i, p.DBStrategy + ""));
			// Compared ignoring case, so several entries may be marked default when their names
			// match.
			p.isDefault = p.SourceName.equalsIgnoreCase(defName);
			list.add(p);
		}
		return list;
	}

	/**
	 * Reads the key name plus index, e.g. DBUrl2 for the second source, trimmed; a missing key
	 * returns defValue, which then must not be null.
	 */
	private static String get(PropertiesHelper ps, DBPoolParam.KEY key, int index, String defValue) {
		return ps.getProperty(key.name() + index, defValue).trim();
	}

	/**
	 * Connections of the default source of $BACKEND_ROOT/control/DBPoolConfig.ini, through DBPool.
	 */
	public static synchronized IDatabaseConnection getDatabaseConnection() throws Exception {
		if (databaseConnection == null) {
			String path = PropertiesHelper.getFullPath(PropertiesHelper.getATS_ROOT(), "/control/DBPoolConfig.ini");
			String defName = null;
			// When several sources are default the last one wins; when none is, defName stays null
			// and is passed on as is.
			for (DBPoolParam p : readConfig(path)) {
				if (p.isDefault) {
					defName = p.SourceName;
				}
			}
			final DBPool pool = DBPool.instance(defName, path);
			if (pool == null) {
				// databaseConnection stays null here, so the next call tries again.
				throw new SQLException("Can't open the default DBSource " + defName + " of " + path);
			}
			databaseConnection = new IDatabaseConnection() {
				@Override
				public Connection getConnection() {
					try {
						return pool.getConnection();
					} catch (SQLException e) {
						// The interface methods declare no checked exception, so SQLException is
						// wrapped in IllegalStateException.
						throw new IllegalStateException(e);
					}
				}

				@Override
				public void freeConnection(Connection conn) {
					try {
						pool.freeConnection(conn);
					} catch (SQLException e) {
						throw new IllegalStateException(e);
					}
				}
			};
		}
		return databaseConnection;
	}

	public static int insert(Object obj, String table, Connection con) throws Exception {
		DynamicSql dynamicSql = DynamicSql.generateInsert(obj, table);
		// DynamicSql.fields gives both the placeholder order and the values to bind.
		return execute(dynamicSql.sql, con, obj, dynamicSql.fields);
	}

	public static int updateObject(Object obj, String table, String[] keys, Connection con) throws Exception {
		DynamicSql dynamicSql = DynamicSql.generateUpdate(obj, table, keys);
		// Fields are bound before keys, so the generated SQL must place its SET placeholders
		// before its key placeholders.
		return execute(dynamicSql.sql, con, obj, dynamicSql.fields, dynamicSql.keys);
	}

	private static int execute(String sql, Connection con, Object obj, Field[]... fieldLists) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			// JDBC parameters count from 1 and run on across all lists, e.g. two fields and one
			// key fill 1, 2 and 3.
			int index = 1;
			for (Field[] fields : fieldLists) {
				for (Field field : fields) {
					// field.get needs access to the field; an inaccessible one throws
					// IllegalAccessException.
					ps.setObject(index++, field.get(obj));
				}
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * Each row becomes a clazz whose public fields take the columns of the same name, or of the
	 * name given by @JSONField, ignoring case; other columns are skipped.
	 */
	public static <T> List<T> queryList(String sql, Object[] params, Class<T> clazz, Connection con) throws Exception {
		HashMap<String, Field> fields = new HashMap<String, Field>();
		for (Field field : clazz.getFields()) {
			JSONField jf = field.getAnnotation(JSONField.class);
			// An empty @JSONField name falls back to the Java name; lower-casing makes the match
			// ignore case, and two fields with the same lower-cased name leave only the later one.
			String name = jf != null && !jf.name().isEmpty() ? jf.name() : field.getName();
			fields.put(name.toLowerCase(), field);
		}
		List<T> list = new ArrayList<T>();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			// A null params array binds nothing.
			for (int i = 0; params != null && i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					// clazz needs a no-argument constructor; a new object is made for each row.
					T item = clazz.getDeclaredConstructor().newInstance();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						// The column label is used, so an alias in the select list is what gets
						// matched.
						Field field = fields.get(md.getColumnLabel(i).toLowerCase());
						if (field != null) {
							// String fields use getString so any column reads as its text; other
							// types go through fastjson's TypeUtils.cast.
							field.set(item, field.getType() == String.class ? rs.getString(i)
									: TypeUtils.cast(rs.getObject(i), field.getType()));
						}
					}
					list.add(item);
				}
			}
		}
		return list;
	}
}
