package com.selvimex.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Utility to compare the structure of the specified database with a second one
 */
public class CompareDB {

	/**
	 * Prints each table and column that only one database holds, and each column whose type or
	 * size differs, then the number of differences.
	 */
	public static void compareDB() {

		Connection conn = null;
		Connection compareConn = null;

		long startTime = Calendar.getInstance().getTimeInMillis();

		try {
			// STEP 1: Register JDBC driver
			Class.forName(ConfigProperties.getDbDriver());

			// STEP 2: Open the connections
			String url = ConfigProperties.getProperty("dburl");
			String compareUrl = ConfigProperties.getProperty("comparedburl");
			System.out.println("Connecting to database..." + ConfigProperties.getProperty("dbname"));

			conn = DriverManager.getConnection(url, ConfigProperties.getDbUser(), ConfigProperties.getDbPassword());
			compareConn = DriverManager.getConnection(compareUrl, ConfigProperties.getProperty("comparedbuser"), ConfigProperties.getProperty("comparedbpassword"));

			// STEP 3: Compare tables and columns
			Map<String, Map<String, String>> tables = getTables(conn);
			Map<String, Map<String, String>> compareTables = getTables(compareConn);
			Set<String> tableNames = new TreeSet<String>(tables.keySet());
			tableNames.addAll(compareTables.keySet());
			int differences = 0;

			for (String table : tableNames) {
				Map<String, String> columns = tables.get(table);
				Map<String, String> compareColumns = compareTables.get(table);
				if (columns == null) {
					System.out.println("Table " + table + " is missing in " + url);
					differences++;
				} else if (compareColumns == null) {
					System.out.println("Table " + table + " is missing in " + compareUrl);
					differences++;
				} else {
					Set<String> columnNames = new TreeSet<String>(columns.keySet());
					columnNames.addAll(compareColumns.keySet());
					for (String column : columnNames) {
						String type = columns.get(column);
						String compareType = compareColumns.get(column);
						if (type == null) {
							System.out.println("Column " + table + "." + column + " is missing in " + url);
							differences++;
						} else if (compareType == null) {
							System.out.println("Column " + table + "." + column + " is missing in " + compareUrl);
							differences++;
						} else if (!type.equals(compareType)) {
							System.out.println("Column " + table + "." + column + " differs: " + type + " in " + url + ", " + compareType + " in " + compareUrl);
							differences++;
						}
					}
				}
			}

			System.out.println(differences + " differences found");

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
				if (conn != null)
					conn.close();
				if (compareConn != null)
					compareConn.close();
			} catch (SQLException se) {
				se.printStackTrace();
			} // end finally try
		} // end try

		long endTime = Calendar.getInstance().getTimeInMillis();

		System.out.println("Done in !" + ((endTime - startTime) / 1000) + " seconds");
	}

	/**
	 * Tables of the connection's own catalog and schema, each with its columns' type names and
	 * sizes, such as VARCHAR(50).
	 */
	private static Map<String, Map<String, String>> getTables(Connection conn) throws SQLException {

		Map<String, Map<String, String>> tables = new TreeMap<String, Map<String, String>>();
		DatabaseMetaData metaData = conn.getMetaData();

		ResultSet rs = metaData.getTables(conn.getCatalog(), conn.getSchema(), "%", new String[] { "TABLE" });
		while (rs.next()) {
			tables.put(rs.getString("TABLE_NAME"), new TreeMap<String, String>());
		}
		rs.close();

		rs = metaData.getColumns(conn.getCatalog(), conn.getSchema(), "%", "%");
		while (rs.next()) {
			// Columns of views and other non-tables are left out.
			Map<String, String> columns = tables.get(rs.getString("TABLE_NAME"));
			if (columns != null) {
				columns.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME") + "(" + rs.getInt("COLUMN_SIZE") + ")");
			}
		}
		rs.close();

		return tables;
	}

}
