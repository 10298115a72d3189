/*
 * Loads seed data by reading a list of data file names from the file that the initloadconf
 * property names, then handling each name in turn. For each name it reads initloadlocation + name
 * + ".txt", fills the brand, tenant and company placeholders with fixed quoted literals, and
 * splits the text into statements on semicolons. The statements of each file run in batches of up
 * to 500 on one connection with auto-commit off, and a commit is issued after each file. A failed
 * batch rolls back, reports the failing statement numbers and ends the whole load. The elapsed
 * seconds are printed either way.
 */
package com.selvimex.db;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility to load the initial data into the specified database
 */
public class LoadInitData {

	public static void loadInitData() {

		Connection conn = null;
		Statement stmt = null;

		long startTime = Calendar.getInstance().getTimeInMillis();
		
		try {
			// STEP 1: Register JDBC driver
			Class.forName(ConfigProperties.getDbDriver());

			List<String> fileNames = getFileNames("initloadconf");

			// STEP 2: Open a connection
			System.out.println("Connecting to database..." + ConfigProperties.getProperty("dbname"));
			
			conn = DriverManager.getConnection(ConfigProperties.getProperty("dburl"), 
					ConfigProperties.getDbUser(), ConfigProperties.getDbPassword());
			
			// Auto-commit is off, so a file's statements build up as one transaction until the
			// explicit commit after that file.
			conn.setAutoCommit(false);
			
			for (int i = 0; i < fileNames.size(); i++) {
				String fileName = fileNames.get(i);

				// STEP 3: Execute a file
				String[] statements = getInsertStatements(fileName);
				stmt = conn.createStatement();
				// j counts statements in the current batch and count those of the whole file; with
				// 1203 statements the batches go out as 500, 500 and 203.
				int j = 0;
				int count = 0;

				try {
					for (String sql : statements) {

						if (sql.trim().length() > 0) {
							j++;
							count++;
							stmt.addBatch(sql);
						}

						if (j == 500) {
							stmt.executeBatch();
							System.out.println("Loaded " + count + " Records from " + fileName);
							j = 0;
						}
					}

					// Sends the remainder, and is skipped when the statement count is an exact
					// multiple of 500, since the last full batch already went out.
					if (j > 0) {
						stmt.executeBatch();
						System.out.println("Loaded " + count + " Records from " + fileName);
					}

				} catch (BatchUpdateException bue) {
					conn.rollback();
					int updateCounts[] = bue.getUpdateCounts();
					for (int i1 = 0; i1 < updateCounts.length; i1++) {
						if (updateCounts[i1] < 0) {
							// Prints the statement's position in the file, because j still holds
							// the failed batch's size: with count 1203, j 203 and i1 4, it reports
							// statement 1203 - 203 + 5 = 1005.
							System.out.println("Error in Executing " + (count - j + (i1 + 1)) + " statement in " + fileName);
						}
					}
					// Rethrown so the outer handler prints the trace and no later file is loaded.
					throw bue;
				}
				stmt.execute("commit");
				stmt.close();
			}

			conn.commit();
			conn.close();
			
			System.out.println("Data loaded successfully...");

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

		// Integer division truncates, so a run under one second reports 0.
		System.out.println("Done in !" + ((endTime - startTime) / 1000) + " seconds");
	}

	/**
	 * Lines are joined with a space, so a statement may span lines, and any semicolon, including
	 * one inside a quoted literal, ends a statement.
	 */
	private static String[] getInsertStatements(String fileName) {

		BufferedReader br = null;
		String[] sqlStatements = null;
		StringBuffer sb = new StringBuffer();
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(ConfigProperties.getProperty("initloadlocation") + fileName + ".txt"), "UTF-8"));
			String sCurrentLine;

			while ((sCurrentLine = br.readLine()) != null) {

				// Only lines whose first two characters are -- are dropped; an indented comment
				// line is kept.
				if (!sCurrentLine.startsWith("--")) {
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$BRANDCODE$}", "'Acme'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$BRANDNAME$}", "'Acme'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$TENANTCODE$}", "'ACME'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$COMPANYNAME$}", "'Acme Inc.'");
					sb.append(sCurrentLine).append(" ");
				}
			}

			// StringUtils.split drops empty tokens, but whitespace-only tokens such as the gap in
			// "a; ;b" remain, and the caller skips them.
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

		// Stays null when the file cannot be read.
		return sqlStatements;

	}

	/**
	 * Every non-blank line of the file that the property confKey names is taken as a file name, in
	 * file order.
	 */
	static List<String> getFileNames(String confKey) {
		BufferedReader br = null;
		List<String> fileNames = new ArrayList<String>();

		try {

			br = new BufferedReader(new FileReader(ConfigProperties.getProperty(confKey)));
			String sCurrentLine;

			while ((sCurrentLine = br.readLine()) != null) {
				// Kept lines are not trimmed, so surrounding spaces become part of the file name.
				if (sCurrentLine.trim().length() > 0) {
					fileNames.add(sCurrentLine);
				}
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

		return fileNames;
	}

}
