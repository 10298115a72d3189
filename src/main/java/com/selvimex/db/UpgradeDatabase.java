/*
 * Applies pending database delta scripts listed one per line in the file that the deltaconf
 * property names. The names already recorded in the db_delta table are read first. The list is
 * then walked in order from the entry equal to firstdeltafiletoprocess, and each entry not yet
 * recorded runs on one connection with auto-commit off. Some deltas run once as plain statements;
 * others run once per company from deltacompanies, with placeholders filled in and statements
 * batched by 500. After a delta's statements succeed, its name is inserted into db_delta and
 * committed, so a later run skips it.
 */
package com.selvimex.db;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UpgradeDatabase {

	public static void upgradeDB() {

		Connection conn = null;
		Statement stmt = null;
		String deltaFilePath = null;
		// Reset for each delta; true means the file's statements run a single time with no company
		// substitution.
		boolean executeOnce = false;

		long startTime = Calendar.getInstance().getTimeInMillis();

		try {
			// STEP 1: Get Applied and configured delta files
			List<String> dbDeltaFiles = getDBDeltaFiles();
			// Read on a separate connection. If that query fails, the upgrade stops before any
			// delta runs.
			List<String> appliedDeltaFiles = getAppliedDeltaFiles();
			String companies[] = null;
			
			String firstDeltaFileTobeApplied = ConfigProperties.getProperty("firstdeltafiletoprocess");
			
			boolean identifyFirstDeltaFile = false;

			Iterator<String> it = dbDeltaFiles.iterator();
			// STEP 2: Register JDBC driver
			Class.forName(ConfigProperties.getDbDriver());

			// STEP 3: Open a connection
			System.out.println("Connecting to database..." + ConfigProperties.getProperty("dbname"));

			conn = DriverManager.getConnection(ConfigProperties.getProperty("dburl"), ConfigProperties.getDbUser(), ConfigProperties.getDbPassword());
			conn.setAutoCommit(false);

			while (it.hasNext()) {
				executeOnce = false;
				String deltaFile = it.next();
				
				// skip every configured delta before the first one to process
				if(!(deltaFile.equals(firstDeltaFileTobeApplied) || identifyFirstDeltaFile)) {
					continue;
				}
				
				// Once the first delta to process is met this flag stays set, so every later entry
				// passes the check; if the property matches no entry, no delta runs.
				identifyFirstDeltaFile = true;
				
				// indexOf compares with equals, so the configured name must match the stored
				// delta_file exactly, including case and any trailing spaces.
				if (appliedDeltaFiles.indexOf(deltaFile) != -1) {
					continue;
				}

				// Names starting with deltascript come from deltaddllocation and run once; other
				// names come from deltadmllocation and run once only if they start with
				// updatescripts or end with /role, and otherwise run per company.
				if (deltaFile.startsWith("deltascript")) {
					deltaFilePath = ConfigProperties.getProperty("deltaddllocation");
					executeOnce = true;
				} else {
					deltaFilePath = ConfigProperties.getProperty("deltadmllocation");
					if (deltaFile.startsWith("updatescripts") || deltaFile.endsWith("/role")) {
						executeOnce = true;
					}
				}

				// STEP 4: Execute a file
				stmt = conn.createStatement();

				if (executeOnce) {
					// Statements here run one at a time through executeUpdate rather than in
					// batches, and a failure goes straight to the outer handler, so the delta is
					// not recorded.
					String statments[] = getSQLStatements(deltaFilePath + deltaFile);
					// Every non-blank statement runs, a lone one without its closing semicolon too.
					if(statments.length > 0){
						for (String sql : statments) {
							if (sql.trim().length() > 0) {
								System.out.println("Executing:" + sql);
								stmt.executeUpdate(sql);
							}
						}
						System.out.println("Delta " + deltaFile + " executed successfully...");
					}
				} else {
					// The company list is read again for each per-company delta, and the script is
					// reread and substituted for every company, so two companies give two full
					// passes over the same file.
					companies = ConfigProperties.getProperties("deltacompanies");
					for (int m = 0; m < companies.length; m++) {

						String[] dmlStatements = getInsertStatements(deltaFilePath + deltaFile, companies[m]);
						// Same 500-statement batching as the initial load; j counts the current
						// batch and count all statements in this company's pass.
						int j = 0;
						int count = 0;
						try {
							for (String sql : dmlStatements) {
								if (sql.trim().length() > 0) {
									j++;
									count++;
									
									stmt.addBatch(sql);
								}

								if (j == 500) {
									stmt.executeBatch();
									System.out.println("Loaded " + count + " Records from " + deltaFile + " for company " + companies[m]);
									j = 0;
								}
							}

							if (j > 0) {
								stmt.executeBatch();
								System.out.println("Loaded " + count + " Records from " + deltaFile + " for company " + companies[m]);
							}
						} catch (BatchUpdateException bue) {
							conn.rollback();
							int updateCounts[] = bue.getUpdateCounts();
							for (int i1 = 0; i1 < updateCounts.length; i1++) {
								if (updateCounts[i1] < 0) {
									// Gives the position within this company's pass: with count
									// 500, j 500 and i1 0, the message names statement 1.
									System.out.println("Error in Executing " + (count - j + (i1 + 1)) + " statement in " + deltaFile + " for company " + companies[m]);
								}
							}
							throw bue;
						}

						stmt.execute("commit");
						System.out.println("Delta " + deltaFile + " executed successfully for company " + companies[m]);
					}
				}
				// The delta is recorded only after all its statements have run and is committed
				// just below, so a delta that fails stays unrecorded and is attempted again on the
				// next run.
				try (PreparedStatement deltaStmt = conn.prepareStatement("insert into db_delta (delta_file,upgrade_dt) values (?, CURRENT_TIMESTAMP)")) {
					deltaStmt.setString(1, deltaFile);
					deltaStmt.executeUpdate();
				}

				stmt.execute("commit");
				stmt.close();
			}
			conn.commit();
			conn.close();
			System.out.println("DB upgraded successfully...");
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

		// Whole seconds, truncated by integer division.
		System.out.println("Done in !" + ((endTime - startTime) / 1000) + " seconds");
	}

	/**
	 * Reads with the platform default charset and fills each placeholder with a quoted literal
	 * built from company; with company X, {$COMPANYNAME$} becomes 'X Inc.' and {$LASTNAME$}
	 * becomes 'XAdmin'.
	 */
	private static String[] getInsertStatements(String fileName, String company) {

		BufferedReader br = null;
		String[] sqlStatements = null;
		StringBuffer sb = new StringBuffer();
		try {
			br = new BufferedReader(new FileReader(fileName + ".txt"));

			String sCurrentLine;

			while ((sCurrentLine = br.readLine()) != null) {

				if (!sCurrentLine.startsWith("--")) {
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$BRANDCODE$}", "'" + company + "'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$BRANDNAME$}", "'" + company + "'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$TENANTCODE$}", "'" + company + "'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$COMPANYNAME$}", "'" + company + " Inc.'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$USERLOGIN$}", "'" + company + "Admin@corp.example'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$USERNAME$}", "'" + company + " Admin'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$PROFILENAME$}", "'" + company + " Admin'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$FIRSTNAME$}", "'" + company + "'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$LASTNAME$}", "'" + company + "Admin'");
					sb.append(sCurrentLine).append(" ");
				}
			}

			// Same semicolon split as getSQLStatements; the result stays null if the file cannot
			// be read.
			sqlStatements = StringUtils.split(sb.toString(), ";");

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return sqlStatements;

	}

	static List<String> getDBDeltaFiles() {

		BufferedReader br = null;

		List<String> dbDeltaFiles = new ArrayList<String>();

		try {

			br = new BufferedReader(new FileReader(ConfigProperties.getProperty("deltaconf")));
			
			String sCurrentLine;
			
			while ((sCurrentLine = br.readLine()) != null) {
				// A # marks a comment only in the first column, and kept lines are not trimmed.
				if (sCurrentLine.startsWith("#") || sCurrentLine.trim().length() == 0) {
					continue;
				}
				dbDeltaFiles.add(sCurrentLine);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return dbDeltaFiles;

	}

	/**
	 * Opens and closes its own connection, so the applied list is fixed before any delta runs, and
	 * a name listed twice in the configuration is not skipped on its second occurrence.
	 */
	private static List<String> getAppliedDeltaFiles() throws ClassNotFoundException, SQLException {
		List<String> appliedDeltaFiles = new ArrayList<String>();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// STEP 1: Register JDBC driver
			Class.forName(ConfigProperties.getDbDriver());

			// STEP 2: Open a connection
			conn = DriverManager.getConnection(ConfigProperties.getProperty("dburl"), ConfigProperties.getDbUser(), ConfigProperties.getDbPassword());
			conn.setAutoCommit(false);

			stmt = conn.createStatement();
			// A failure here, such as a missing db_delta table, propagates to the handlers in
			// upgradeDB.
			rs = stmt.executeQuery("select delta_file from db_delta");

			while (rs.next()) {
				appliedDeltaFiles.add(rs.getString("delta_file"));
			}

		} finally {
			// finally block used to close resources
			try {
				if (rs != null)
					rs.close();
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

		return appliedDeltaFiles;
	}

	static String[] getSQLStatements(String file) {

		BufferedReader br = null;
		String[] sqlStatements = null;
		StringBuffer sb = new StringBuffer();
		try {
			br = new BufferedReader(new FileReader(file + ".txt"));

			String sCurrentLine;

			while ((sCurrentLine = br.readLine()) != null) {

				// The line is trimmed before the -- check, so an indented comment line is dropped
				// here, unlike in the insert readers.
				if (!sCurrentLine.trim().startsWith("--")) {
					sb.append(sCurrentLine).append(" ");
				}
			}

			sqlStatements = StringUtils.split(sb.toString(), ";");

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return sqlStatements;

	}

}
