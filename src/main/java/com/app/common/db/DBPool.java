/*
 * Builds and hands out Druid pools for named database sources read from a config file, with one
 * shared instance created through instance(). Each source's parameters are turned into a Druid
 * property set and registered by name. Only the default source is opened during init; any other
 * source is opened on its first getConnection call. Copies of the raw parameters back
 * getLongConnection, which opens plain DriverManager connections outside the pools.
 */
package com.app.common.db;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBPool implements IDBPool {
	private static DBPool _oInstance = null;

	private static Logger logger = LoggerFactory.getLogger(DBPool.class);

	/** 配置文件路径 */
	private String _configPath = null;

	/** 默认数据源 */
	private String _DefName = "ATS_ORACLE";

	/**
	 * Pool for the default source, set only when a built pool's name matches _DefName ignoring
	 * case.
	 */
	private DruidDataSource _DefDBSource;

	/** 所有连接池参数 */
	private Hashtable<String, Properties> _DBParamTable = new Hashtable<String, Properties>();

	/** 连接池对象 */
	private final Hashtable<String, DruidDataSource> _DBConnPool = new Hashtable<String, DruidDataSource>();

	/** 默认数据源的连接池参数 */
	private DBPoolParam _DBPoolParam = null;

	/**
	 * Copies of the parameters of each non-default source, keyed by exact SourceName and read only
	 * by getLongConn0.
	 */
	private final HashMap<String, DBPoolParam> dbPoolParam = new HashMap<String, DBPoolParam>();

	/**
	 * 指定数据源名称获取单例
	 * 
	 * @param dbSourceName
	 * @param configPath
	 * @return
	 * @throws Exception
	 */
	public static synchronized DBPool instance(String dbSourceName, String configPath) throws Exception {
		// Synchronized, so concurrent first callers build one pool.
		if (_oInstance == null) {
			_oInstance = new DBPool(dbSourceName, configPath);
			if (_oInstance._DefDBSource == null) {
				_oInstance = null;
				logger.info(String.format("Can't find DBSource{%s} from DBPool.", dbSourceName));
			}
		}
		return _oInstance;
	}

	public DBPool() {
	}

	public DBPool(String dbSourceName, String configPath) throws Exception {
		init(dbSourceName, configPath);
	}

	public void init(String dbSourceName, String configPath) throws Exception {
		_DefName = dbSourceName;
		_configPath = configPath;
		List<DBPoolParam> list = null;
		try {
			list = DBUtils.readConfig(_configPath);
			// An absent or empty config builds no pool, so instance() then returns null.
			if (list == null || list.size() == 0) {
				return;
			}
			cloneDBPoolParam(list);
		} catch (Exception e) {
			e.printStackTrace();
			// Read errors are printed and rethrown to the caller of instance().
			throw e;
		}
		initDBPool(list, new String[]{dbSourceName});
	}

	private void initDBPool(List<DBPoolParam> params, String[] sourceNames) {
		List<String> tempSourceNames = new ArrayList();
		if (sourceNames != null) {
			tempSourceNames = Arrays.asList(sourceNames);
		}
		for (DBPoolParam po : params) {
			// Keys are Druid factory property names, and numbers go in as strings; with the
			// default counts of 3, maxActive and minIdle are 3 and initialSize is 3/2 = 1 by
			// integer division.
			Properties ps = new Properties();
			ps.put("driverClassName", po.Driver);
			ps.put("url", po.Url);
			ps.put("username", po.Username);
			ps.put("password", po.Passwd);
			ps.put("maxActive", Integer.toString(po.MaxCount));
			ps.put("minIdle", Integer.toString(po.MinCount));
			ps.put("initialSize", Integer.toString(po.MinCount / 2));
			// A validation query with test-on-borrow is set only for a non-empty CheckSql; a null
			// or empty one leaves borrowing unvalidated.
			if (po.CheckSql != null && !"".equalsIgnoreCase(po.CheckSql)) {
				ps.put("validationQuery", po.CheckSql);
				ps.put("testOnBorrow", "true");
			}
			// Every pool gets Druid's stat and wall filters.
			ps.put("filters", "stat,wall");
			ps.put("removeAbandoned", "true");
			// Abandoned connections are reclaimed after DBConnOutTime in whole seconds: the
			// default 10000 gives 10, and any value under 1000 gives 0.
			ps.put("removeAbandonedTimeout", Integer.toString(po.DBConnOutTime / 1000));
			ps.put("logAbandoned", "true");
			// Borrowers wait at most 60000 ms, whatever the config says.
			ps.put("maxWait", "60000");
			// DBConnCheckNumber counts seconds; the default 60 gives 60000 ms both between
			// eviction runs and as the minimum idle age before eviction.
			ps.put("timeBetweenEvictionRunsMillis", Integer.toString(po.DBConnCheckNumber * 1000));
			ps.put("minEvictableIdleTimeMillis", Integer.toString(po.DBConnCheckNumber * 1000));
			ps.put("numTestsPerEvictionRun", "10");

			// Registered under the exact name, so lazy opening needs an exact-case match, while
			// eager opening below ignores case.
			_DBParamTable.put(po.SourceName, ps);
			if (tempSourceNames.stream().anyMatch(po.SourceName::equalsIgnoreCase)) {
				initOneDataSource(ps, po.SourceName, true);
			}
		}
	}

	/**
	 * Creation failures are logged, and the name stays unregistered and the default may stay
	 * null.
	 */
	private void initOneDataSource(Properties ps, String dbSourceName, boolean isGetConn) {
		if (ps != null) {
			try {
				DruidDataSource basicDS = (DruidDataSource) DruidDataSourceFactory.createDataSource(ps);
				// The probe borrow only checks the pool at startup; its failure is swallowed and
				// the pool is still registered.
				if (isGetConn) {
					try {
						Connection conn = basicDS.getConnection();
						conn.close();
					} catch (Exception e) {
					}
				}
				_DBConnPool.put(dbSourceName, basicDS);
				if (_DefName.equalsIgnoreCase(dbSourceName)) {
					_DefDBSource = basicDS;
					// getConnection() looks the default up under the configured name.
					_DefName = dbSourceName;
				}
			} catch (Exception e) {
				logger.error("initOneDataSource:" + dbSourceName, e);
			}
		}
	}

	public String get_configPath() {
		return _configPath;
	}

	public void set_configPath(String _configPath) {
		this._configPath = _configPath;
	}

	/**
	 * 通过连接池获取一个默认的数据库连接
	 * 
	 * @return 数据库连接
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		return this.getConnection(_DefName);
	}

	/**
	 * 通过连接池获取指定数据库的一个数据库连接
	 * 
	 * @return 数据库连接
	 * @throws SQLException
	 */
	public Connection getConnection(String sourceName) throws SQLException {
		Connection con = null;
		// Lazily opens a registered but not yet opened source, under the pool map's lock so that
		// concurrent first calls make one pool.
		synchronized (_DBConnPool) {
			if (!_DBConnPool.containsKey(sourceName) && _DBParamTable.containsKey(sourceName)) {
				// 动态init
				Properties ps = _DBParamTable.get(sourceName);
				initOneDataSource(ps, sourceName, false);
			}
		}

		// An unknown name yields null rather than an exception.
		if (_DBConnPool.containsKey(sourceName)) {
			con = _DBConnPool.get(sourceName).getConnection();
		}

		return con;
	}

	/**
	 * 获得数据连接池
	 * 
	 * @param sourceName
	 * @return
	 */
	public DataSource getDataSource(String sourceName) {
		DruidDataSource basicDS = null;
		// Only already opened pools are returned; a registered but unopened source gives null.
		if (_DBConnPool.containsKey(sourceName)) {
			basicDS = _DBConnPool.get(sourceName);
		}
		return basicDS;
	}

	/**
	 * 释放默认数据库连接资源
	 * 
	 * @param conn
	 *            连接对象
	 * @throws SQLException
	 */
	public void freeConnection(Connection conn) throws SQLException {
		freeConnection(_DefName, conn);
	}

	/**
	 * 释放数据库连接资源
	 * 
	 * @param sourceName
	 * @param conn
	 *            连接对象
	 * @throws SQLException
	 */
	public void freeConnection(String sourceName, Connection conn) throws SQLException {
		// sourceName is not used; closing a pooled connection hands it back to Druid, and close
		// errors are ignored.
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
			conn = null;
		}
	}

	@Override
	public void closeAll() {
		// Closes each opened pool, ignoring close errors, and leaves the entries in the map.
		for (Map.Entry<String, DruidDataSource> kv : _DBConnPool.entrySet()) {
			if (kv.getValue() != null) {
				try {
					kv.getValue().close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * copy出来
	 * 
	 * @param list
	 */
	private void cloneDBPoolParam(List<DBPoolParam> list) throws Exception {
		for (DBPoolParam param : list) {
			// The default is matched ignoring case and kept by reference; the others are copied,
			// with a later duplicate name overwriting an earlier one.
			if (_DefName.equalsIgnoreCase(param.SourceName)) {
				_DBPoolParam = param;
			} else {
				DBPoolParam dbParams = cloneDBPoolParam(param);
				dbPoolParam.put(dbParams.SourceName, dbParams);
			}
		}
	}

	private DBPoolParam cloneDBPoolParam(DBPoolParam poolParam) throws SecurityException {
		DBPoolParam dbParams = new DBPoolParam();
		dbParams.SourceName = poolParam.SourceName;
		dbParams.Driver = poolParam.Driver;
		dbParams.Url = poolParam.Url;
		dbParams.Username = poolParam.Username;
		dbParams.Passwd = poolParam.Passwd;

		dbParams.MaxCount = poolParam.MaxCount;
		dbParams.MinCount = poolParam.MinCount;
		dbParams.CheckSql = poolParam.CheckSql;
		dbParams.IsEncrypt = poolParam.IsEncrypt;
		dbParams.DBConnOutTime = poolParam.DBConnOutTime;
		dbParams.DBConnCheckNumber = poolParam.DBConnCheckNumber;
		dbParams.DBStrategy = poolParam.DBStrategy;
		return dbParams;
	}

	@Override
	public Connection getLongConnection() throws SQLException {
		// Requires that init found a config entry for the default name, since _DBPoolParam is null
		// otherwise.
		return getLongConn0(_DBPoolParam.SourceName);
	}

	@Override
	public Connection getLongConnection(String sourceName) throws SQLException {
		return getLongConn0(sourceName);
	}

	private Connection getLongConn0(String sourceName) throws SQLException {
		DBPoolParam dbParams = _DBPoolParam;
		String name = dbParams.SourceName;
		// Exact-case comparison: a default configured as DB and requested as db is looked up in
		// the copy map, which lacks it, so this throws.
		if (!name.equals(sourceName)) {
			dbParams = dbPoolParam.get(sourceName);
			if (dbParams == null) {
				throw new SQLException("Can't get long connection - unknown db source name " + sourceName);
			}
		}
		// Opens a fresh unpooled connection on every call, which the caller must close.
		return DriverManager.getConnection(dbParams.Url, dbParams.Username, dbParams.Passwd);
	}
}
