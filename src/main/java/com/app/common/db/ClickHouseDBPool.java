/*
 * Builds and hands out HikariCP pools for named ClickHouse sources read from a config file, with
 * one shared instance created through instance(). Initialisation reads every source's parameters
 * and registers them all by name. It opens the pool for the default source at once and opens each
 * other source on its first getConnection call. A separate map of copied parameters backs
 * getLongConnection, which skips the pools and opens a plain DriverManager connection. The
 * Hashtables of parameters and pools are shared between init-time and lazy opening.
 */
package com.app.common.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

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

public class ClickHouseDBPool implements IDBPool {
	private static ClickHouseDBPool _oInstance = null;

	private static Logger logger = LoggerFactory.getLogger(ClickHouseDBPool.class);

	/** 配置文件路径 */
	private String _configPath = null;

	/** 默认数据源 */
	private String _DefName = "ATS_ORACLE";
	/**
	 * Pool for the default source, set when a built pool's name matches _DefName ignoring case; it
	 * stays null if no such pool could be built.
	 */
	private HikariDataSource _DefDBSource;

	/** 所有连接池参数 */
	private Hashtable<String, DBPoolParam> _DBParamTable = new Hashtable<String, DBPoolParam>();

	/** 连接池对象 */
	private final Hashtable<String, HikariDataSource> _DBConnPool = new Hashtable<String, HikariDataSource>();

	/** 默认数据源的连接池参数 */
	private DBPoolParam _DBPoolParam = null;

	/**
	 * Copies of the parameters of each non-default source, keyed by exact SourceName; the
	 * default's parameters sit in _DBPoolParam instead, and only getLongConn0 reads this map.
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
	public static synchronized ClickHouseDBPool instance(String dbSourceName, String configPath) throws Exception {
		// Synchronized, so concurrent first callers build one pool.
		if (_oInstance == null) {
			_oInstance = new ClickHouseDBPool(dbSourceName, configPath);
			// A null default pool means the config was empty or held no buildable entry for the
			// name, so the instance is dropped and null is returned; the next call starts again
			// from scratch.
			if (_oInstance._DefDBSource == null) {
				_oInstance = null;
				logger.info(String.format("Can't find ClickHouse{%s} from ClickHouse.", dbSourceName));
			}
		}
		return _oInstance;
	}

	public ClickHouseDBPool() {
	}

	public ClickHouseDBPool(String dbSourceName, String configPath) throws Exception {
		init(dbSourceName, configPath);
	}

	public void init(String dbSourceName, String configPath) throws Exception {
		_DefName = dbSourceName;
		_configPath = configPath;
		List<DBPoolParam> list = null;
		try {
			list = ClickHouseDBUtils.readConfig(_configPath);
			// An absent or empty config returns before any pool is built, leaving _DefDBSource
			// null.
			if (list == null || list.size() == 0) {
				return;
			}
			cloneDBPoolParam(list);
		} catch (Exception e) {
			e.printStackTrace();
			// Config read errors are printed and rethrown, so instance() propagates them instead
			// of returning null.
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
			// Every source is registered under its exact name, so later lazy opening needs an
			// exact-case match, while eager opening just below compares ignoring case.
			_DBParamTable.put(po.SourceName, po);
			if (tempSourceNames.stream().anyMatch(po.SourceName::equalsIgnoreCase)) {
				initOneDataSource(po, po.SourceName, true);
			}
		}
	}

	/**
	 * Any failure while building the pool is logged, leaving the name absent from _DBConnPool
	 * and, for the default, _DefDBSource null.
	 */
	private void initOneDataSource(DBPoolParam ps, String dbSourceName, boolean isGetConn) {
		if (ps != null) {
			try {
				HikariConfig config = new HikariConfig();
				// Only URL, credentials, pool sizes, the wait timeout and the async flag reach
				// Hikari; Driver and CheckSql from the config are not used here.
				config.setJdbcUrl(ps.Url);
				config.setUsername(ps.Username);
				config.setPassword(ps.Passwd);
				config.setMaximumPoolSize(ps.MaxCount);
				config.setMinimumIdle(ps.MinCount);
				// Passed to Hikari in milliseconds, so the default 10000 lets a borrower wait up
				// to 10 s for a connection.
				config.setConnectionTimeout(ps.DBConnOutTime);
				// Only the exact value 1 adds the driver property that passes async_insert=1 and
				// wait_for_async_insert=1 as custom HTTP parameters; any other value leaves the
				// driver properties untouched.
				if (ps.DBAsyncInsert == 1) {
					Properties properties = new Properties();
					properties.setProperty("custom_http_params", "async_insert=1,wait_for_async_insert=1");
					config.setDataSourceProperties(properties);
				}
				HikariDataSource basicDS = new HikariDataSource(config);
				logger.info("Connected to Clickhouse successfully.");
				// The trial borrow-and-close probes the new pool at startup, and its failure is
				// swallowed, so an unreachable server still leaves the pool registered and the
				// default set.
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
				DBPoolParam ps = _DBParamTable.get(sourceName);
				initOneDataSource(ps, sourceName, false);
			}
		}

		// A name that is neither opened nor registered gives null rather than an exception; a
		// failure to borrow from an existing pool propagates as SQLException.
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
		HikariDataSource basicDS = null;
		// Does not open a registered source lazily, so this returns null for a name until
		// getConnection has opened it.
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
		// sourceName plays no part; the connection is closed, which for a pooled one returns it to
		// its pool, and close errors are ignored.
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
			conn = null;
		}
	}

	public void closeAll() {
		// Closes each opened pool and ignores close errors; the entries remain in _DBConnPool.
		for (Map.Entry<String, HikariDataSource> kv : _DBConnPool.entrySet()) {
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
			// The default entry is matched ignoring case and kept by reference; when a name
			// appears twice, the later entry overwrites the earlier one.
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
		dbParams.DBAsyncInsert = poolParam.DBAsyncInsert;
		dbParams.DBAsyncInsertMaxInternet = poolParam.DBAsyncInsertMaxInternet;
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
		// The default is matched by exact name here, unlike the case-insensitive match in init:
		// with a default configured as CK, asking for ck falls through to the copy map, which
		// excludes the default, and throws.
		if (!name.equals(sourceName)) {
			dbParams = dbPoolParam.get(sourceName);
			if (dbParams == null) {
				throw new SQLException("Can't get long connection - unknown db source name " + sourceName);
			}
		}
		// Each call opens a new unpooled connection that the caller owns and must close.
		return DriverManager.getConnection(dbParams.Url, dbParams.Username, dbParams.Passwd);
	}
}
