package com.selvimex.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;

/**
 * Utility to create the schema of the specified database from the DDL scripts
 */
public class CreateDB {

	/**
	 * Runs every DDL script named in ddlconf, in order, each read from ddllocation.
	 */
	public static void createDB() {

		Connection conn = null;
		Statement stmt = null;

		long startTime = Calendar.getInstance().getTimeInMillis();

		try {
			// STEP 1: Register JDBC driver
			Class.forName(ConfigProperties.getDbDriver());

			List<String> fileNames = LoadInitData.getFileNames("ddlconf");

			// STEP 2: Open a connection
			System.out.println("Connecting to database..." + ConfigProperties.getProperty("dbname"));

			conn = DriverManager.getConnection(ConfigProperties.getProperty("dburl"), ConfigProperties.getDbUser(), ConfigProperties.getDbPassword());

			for (String fileName : fileNames) {

				// STEP 3: Execute a script
				String statements[] = UpgradeDatabase.getSQLStatements(ConfigProperties.getProperty("ddllocation") + fileName);
				stmt = conn.createStatement();
				for (String sql : statements) {
					if (sql.trim().length() > 0) {
						stmt.executeUpdate(sql);
					}
				}
				stmt.close();
				System.out.println("Script " + fileName + " executed successfully...");
			}

			conn.close();
			System.out.println("Database created successfully...");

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
				if (stmt != null)
					stmt.close();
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
