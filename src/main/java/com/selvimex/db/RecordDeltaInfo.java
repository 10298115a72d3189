package com.selvimex.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * Utility to record the configured deltas as applied in a database built from the full scripts
 */
public class RecordDeltaInfo {

	/**
	 * Inserts a db_delta row for each delta listed in deltaconf, so that a later upgrade does not
	 * apply it again.
	 */
	public static void RecordDeltaConf() {

		Connection conn = null;
		PreparedStatement deltaStmt = null;

		long startTime = Calendar.getInstance().getTimeInMillis();

		try {
			List<String> dbDeltaFiles = UpgradeDatabase.getDBDeltaFiles();

			// Register JDBC driver
			Class.forName(ConfigProperties.getDbDriver());

			// Open a connection
			System.out.println("Connecting to database..." + ConfigProperties.getProperty("dbname"));

			conn = DriverManager.getConnection(ConfigProperties.getProperty("dburl"), ConfigProperties.getDbUser(), ConfigProperties.getDbPassword());
			conn.setAutoCommit(false);

			deltaStmt = conn.prepareStatement("insert into db_delta (delta_file,upgrade_dt) values (?, CURRENT_TIMESTAMP)");
			for (String deltaFile : dbDeltaFiles) {
				deltaStmt.setString(1, deltaFile);
				deltaStmt.executeUpdate();
				System.out.println("Delta " + deltaFile + " recorded...");
			}

			conn.commit();
			conn.close();
			System.out.println("Delta info recorded successfully...");
		} catch (SQLException se) {
			// Handle errors for JDBC
			System.err.println("Error in Executing SQL Statement: ");
			se.printStackTrace();
		} catch (Exception e) {
			// Handle errors for Class.forName
			e.printStackTrace();
		} finally {
			// finally block used to close resources
			try {
				if (deltaStmt != null)
					deltaStmt.close();
			} catch (SQLException se2) {
			} // nothing we can do
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
				se.printStackTrace();
			} // end finally try
		} // end try

		long endTime = Calendar.getInstance().getTimeInMillis();

		System.out.println("Done in !" + ((endTime - startTime) / 1000) + " seconds");
	}

}
