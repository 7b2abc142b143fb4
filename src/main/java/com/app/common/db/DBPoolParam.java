/*
 * Mutable holder for one data source's settings, with built-in defaults for any value that is not
 * set; both pool classes read its public fields directly.
 */
package com.app.common.db;

public class DBPoolParam {
	/** 数据源名称 */
	public String SourceName = "";
	/** 驱动程序 */
	public String Driver = "";
	/** 数据库URL */
	public String Url = "";
	/** 用户名 */
	public String Username = "";
	/** 密码 */
	public String Passwd = "";
	/** 检查数据库链接是否异常sql */
	public String CheckSql = "";
	/** 密码是否加密 */
	public boolean IsEncrypt = false;
	/** 数据库连接池最大连接数 */
	public int MaxCount = 3;
	/** 数据库连接池最小连接数 */
	public int MinCount = 3;
	/** 数据库连接超时时间(ms) */
	public int DBConnOutTime = 10000;
	/** 数据库连接空闲检查时间(s) */
	public int DBConnCheckNumber = 60;
	/** 数据库连接策略 */
	public boolean DBStrategy = false;
	/** 是否设置为默认数据源 */
	public boolean isDefault = false;
	/** 启动异步 批量写入 */
	public int DBAsyncInsert = 1;
	/** 最大插入数据 */
	public int DBAsyncInsertMaxInternet = 2000;

	/**
	 * Performs no checks and reports every instance as valid.
	 */
	public boolean checkVaild() {
		return true;
	}

	@Override
	public String toString() {
		// Multi-line dump for logs; the password is replaced by a fixed mask, so the text never
		// contains it.
		String temp = "";
		temp += "********** Database *********\n";
		temp += "SourceName: " + SourceName + "\n";
		temp += "    Driver: " + Driver + "\n";
		temp += "       URL: " + Url + "\n";
		temp += "  UserName: " + Username + "\n";
		temp += "  Password: ******\n";
		temp += "  IsEncrypt: " + IsEncrypt + "\n";
		temp += "  MaxCount: " + MaxCount + "\n";
		temp += "  MinCount: " + MinCount + "\n";
		temp += "  DBConnOutTime: " + DBConnOutTime + "\n";
		temp += "  DBConnCheckNumber: " + DBConnCheckNumber + "\n";
		temp += "  DBStrategy: " + DBStrategy + "\n";
		temp += "  DBAsyncInsert: " + DBAsyncInsert + "\n";
		temp += "  DBAsyncInsertMaxInternet: " + DBAsyncInsertMaxInternet + "\n";
		temp += "***************************\n";
		return temp;
	}

	/**
	 * 数据源配置项的key
	 */
	enum KEY {
		/**
		 * Names of the configuration entries for source settings; nothing in this class reads
		 * them.
		 */
		DBCount, LogLevel, DefSourceName, DBSourceName, DBDriver, DBUrl, DBUsername, DBPasswd, DBCheckSql, DBIsEncrypt, DBMaxCount, DBMinCount, DBConnOutTime, DBConnCheckNumber, DBAsyncInsert, DBAsyncInsertMaxInternet, DBStrategy
	};
}
