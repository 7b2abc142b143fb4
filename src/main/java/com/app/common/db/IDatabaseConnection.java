/*
 * Minimal contract for handing out and returning one JDBC connection.
 */
package com.app.common.db;

import java.sql.Connection;

public interface IDatabaseConnection {
	
	Connection getConnection();
	
	void freeConnection(Connection conn);
}
