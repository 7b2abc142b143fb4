/*
 * Contract shared by the pool classes: pooled connections from the default or a named source,
 * unpooled long connections, access to a source's DataSource, and closing every pool.
 */
package com.app.common.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public interface IDBPool {
	Connection getConnection() throws SQLException;

	Connection getConnection(String sourceName) throws SQLException;

	@Deprecated
	void freeConnection(Connection conn) throws SQLException;

	@Deprecated
	void freeConnection(String sourceName, Connection conn) throws SQLException;

	void closeAll();

	Connection getLongConnection(String sourceName) throws SQLException;
	
	Connection getLongConnection() throws SQLException;

	DataSource getDataSource(String sourceName);
}
