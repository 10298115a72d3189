/*
 * Runs templated SQL insert scripts once per company named in the comma-separated companies
 * setting. For each company it rereads the file list from companyloadconf, turns each listed
 * script into statements with that company's values substituted, and sends them in batches of 500
 * over one connection with auto-commit off, committing after every file. A failed batch is rolled
 * back, the positions of failing statements are printed, and the rethrown exception ends the whole
 * load.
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

public class LoadCompanyData {
	
	public static void loadCompanyData() {

		long startTime = Calendar.getInstance().getTimeInMillis();
		Connection conn = null;
		Statement stmt = null;
		try {
			// Register the configured JDBC driver.
			Class.forName(ConfigProperties.getDbDriver());

			String url = ConfigProperties.getProperty("dburl");
			System.out.println("Connecting to database..."
					+ ConfigProperties.getProperty("dbname"));
			conn = DriverManager.getConnection(url,
					ConfigProperties.getDbUser(), ConfigProperties.getDbPassword());

			// Auto-commit is off so statements persist only through the explicit commit after each
			// file and the one at the end.
			conn.setAutoCommit(false);
			String[] companies = ConfigProperties.getProperties("companies");
			for (int companyIndex = 0; companyIndex < companies.length; companyIndex++) {
				List<String> fileNames = getFileNames();
				for (int fileIndex = 0; fileIndex < fileNames.size(); fileIndex++) {
					String fileName = fileNames.get(fileIndex);
					String[] statements = getInsertStatements(fileName, companies[companyIndex]);
					stmt = conn.createStatement();
					int pending = 0;
					int loaded = 0;
					try {
						for (String sql : statements) {
							// Blank fragments, such as the text after the final semicolon, are
							// neither batched nor counted.
							if (sql.trim().length() > 0) {
								pending++;
								loaded++;
								stmt.addBatch(sql);
							}
							// loaded is cumulative for the file while pending counts only the
							// current batch, so the message after the second flush reports 1000.
							if (pending == 500) {
								stmt.executeBatch();
								System.out.println("Loaded " + loaded + " Records from " + fileName
										+ " for Company " + companies[companyIndex]);
								pending = 0;
							}
						}
						// Flushes the remainder, e.g. 1234 statements run as batches of 500, 500
						// and 234.
						if (pending > 0) {
							stmt.executeBatch();
							System.out.println("Loaded " + loaded + " Records from " + fileName
									+ " for company " + companies[companyIndex]);
						}
					} catch (BatchUpdateException bue) {
						conn.rollback();
						int[] updateCounts = bue.getUpdateCounts();
						for (int updateIndex = 0; updateIndex < updateCounts.length; updateIndex++) {
							if (updateCounts[updateIndex] < 0) {
								// Negative counts mark failed statements; loaded - pending is the
								// number of statements before the failing batch, so with loaded
								// 1200, pending 200 and index 4 failing, statement 1005 of the
								// file is reported.
								System.out.println("Error in Executing "
										+ (loaded - pending + (updateIndex + 1))
										+ " statement in " + fileName);
							}
						}
						throw bue;
					}
					// Commit is sent as SQL text through the statement, so each file's inserts
					// persist before the next file starts.
					stmt.execute("commit");
					stmt.close();
				}
			}
			conn.commit();
			conn.close();
			System.out.println("Data loaded successfully...");
		} catch (SQLException se) {
			System.err.println("Error in Executing SQL Statement: ");
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				// do nothing
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}
		long endTime = Calendar.getInstance().getTimeInMillis();
		System.out.println("Done in !" + (endTime - startTime)/1000 + " seconds");
	}
	
	/**
	 * Reads the script as UTF-8 from companyloadlocation plus fileName plus ".txt", joins kept
	 * lines with spaces and splits on semicolons, so one statement may span several lines.
	 */
	private static String[] getInsertStatements(String fileName, String company) {
		BufferedReader br = null;
		String[] sqlStatements = null;
		StringBuffer sb = new StringBuffer();
		try {
			String sCurrentLine;
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					ConfigProperties.getProperty("companyloadlocation") + fileName
							+ ".txt"), "UTF-8"));
			while ((sCurrentLine = br.readLine()) != null) {
				// Only lines whose first characters are -- are skipped; an indented comment line
				// is kept.
				if (!sCurrentLine.startsWith("--")) {
					// Each placeholder becomes a quoted literal built from the company code; for
					// company ABC, {$COMPANYNAME$} becomes 'ABC Inc.' and {$LASTNAME$} becomes
					// 'ABCAdmin'.
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$BRANDCODE$}",
							"'" + company + "'");
					sCurrentLine = StringUtils
							.replace(sCurrentLine, "{$BRANDNAME$}", "'" + company + "'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$TENANTCODE$}",
							"'" + company + "'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$COMPANYNAME$}",
							"'" + company + " Inc.'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$USERLOGIN$}",
							"'" + company + "Admin@vendor.example'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$USERNAME$}",
							"'" + company + " Admin'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$PROFILENAME$}",
							"'" + company + " Admin'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$FIRSTNAME$}",
							"'" + company + "'");
					sCurrentLine = StringUtils.replace(sCurrentLine, "{$LASTNAME$}",
							"'" + company + "Admin'");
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
	
	private static List<String> getFileNames() {
		BufferedReader br = null;
		List<String> fileNames = new ArrayList<String>();
		try {
			String sCurrentLine;

			br = new BufferedReader(new FileReader(
					ConfigProperties.getProperty("companyloadconf")));

			while ((sCurrentLine = br.readLine()) != null) {
				// Blank lines are ignored, but kept names are used untrimmed, so trailing spaces
				// become part of the file path.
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
