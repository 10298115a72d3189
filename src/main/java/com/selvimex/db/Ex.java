/*
 * Finds label codes used in template files that are absent from an existing CSV list, and exports
 * their English names from the database to a new CSV. main gathers labels from the templates,
 * de-duplicates both lists through a HashSet, subtracts the old list from the new one and passes
 * the remainder to writeToFile. writeToFile builds one parameterised IN query and writes each
 * result row as code,locale,name.
 */
package com.selvimex.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;

public class Ex {

	private static final String templatePath = "C:/Temp/ClientTemplates/Templates/";
	private static final String oldLabelsFile = "C:/Temp/ClientTemplates/TranslatedLabelCodes_ClientPhase0.csv";
	
	public static void main(String[] args) throws Exception {
		List<String> labels = getLabels(templatePath);
		// Round-tripping through a HashSet removes duplicates so each code is queried once, but
		// the list order afterwards is unspecified.
		Set<String> uniqueLabels = new HashSet<String>();
		uniqueLabels.addAll(labels);
		labels.clear();
		labels.addAll(uniqueLabels);
		List<String> oldLabels = getOldLabels(oldLabelsFile);
		uniqueLabels = new HashSet<String>();
		uniqueLabels.addAll(oldLabels);
		oldLabels.clear();
		oldLabels.addAll(uniqueLabels);
		// ListUtils.subtract keeps the entries of labels not found in oldLabels, e.g. [A, B, C]
		// minus [B] gives [A, C].
		List<String> missingLabels = ListUtils.subtract(labels, oldLabels);
		writeToFile(missingLabels);
		ListUtils.subtract(oldLabels, labels);
	}
	
	private static List<String> getLabels(String path) {
		File folder = new File(path);  
		File[] listOfFiles = folder.listFiles();   
		List<String> labels = new ArrayList<String>();  
		for (int i = 0; i < listOfFiles.length; i++)   
		{   
		  // Subdirectories are skipped; only regular files are scanned.
		  if (listOfFiles[i].isFile())   
		  {   
			  BufferedReader br = null;
			  StringBuffer sb = new StringBuffer();
			  try {
			   String sCurrentLine;
			   br = new BufferedReader(new FileReader(templatePath + listOfFiles[i].getName()));
			   while ((sCurrentLine = br.readLine()) != null) {
				   // Lines are joined with spaces because the pattern's dot does not match a line
				   // break, so a label split across two lines can still be captured.
				   sb.append(sCurrentLine).append(" ");
			   }
			  } catch (IOException e) {
				  e.printStackTrace();
			  } finally {
				try {
					if (br != null)br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			  }
			  // The reluctant group stops at the first closing quote: "applbl 'Save' x 'y'" yields
			  // "Save".
			  Pattern pattern = Pattern.compile("applbl '(.*?)'");
			  Matcher matcher = pattern.matcher(sb.toString());
			  while (matcher.find()) {
				  labels.add(matcher.group(1).trim());
			  }
		  }   
		}
		return labels;
	}
	
	private static List<String> getOldLabels(String path) {
		List<String> labels = new ArrayList<String>();
		BufferedReader br = null;
		try {
		   String sCurrentLine;
		   br = new BufferedReader(new FileReader(path));
		   while ((sCurrentLine = br.readLine()) != null) {
			   // The whole trimmed line is taken as one code, so a line with extra comma-separated
			   // columns will not equal any template label.
			   labels.add(sCurrentLine.trim());
		   }
		  } catch (IOException e) {
			  e.printStackTrace();
		  } finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		  }
		return labels;
	}
	
	private static void writeToFile(List<String> labelCodes) {
		long startTime = Calendar.getInstance().getTimeInMillis();
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = null;

		try {
			// Register the JDBC driver for MySQL.
			Class.forName("com.mysql.jdbc.Driver");

			String url = "jdbc:mysql://db-uat.example/clientuat";

			conn = DriverManager.getConnection(url, "<db-user>", "<db-password>");
			conn.setAutoCommit(false);
			FileOutputStream out = new FileOutputStream("C:/Temp/ClientTemplates/newLabels.csv");

			// StringUtils.repeat builds one placeholder per code, e.g. three codes give "?,?,?",
			// and the loop below binds them 1-based in list order.
			sql = "select label_code,'eng' locale, label_name from application_labels a join application_labels_intl b on a.id=b.label_id where label_code in (" + StringUtils.repeat("?", ",", labelCodes.size()) + ") and locale_id=1 and tenant_id=2";

			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < labelCodes.size(); i++) {
				stmt.setString(i + 1, labelCodes.get(i));
			}

			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
					String values = rs.getString("label_code") + "," + rs.getString("locale") + "," + rs.getString("label_name");
					out.write(values.getBytes());
					// Bytes are encoded with the platform default charset, and each row ends with
					// a bare newline.
					out.write("\n".getBytes());
			}
			out.close();
			rs.close();
			stmt.close();
			conn.close();
		} catch (SQLException se) {
			System.err.println("Error in Executing SQL Statement: "
					+ sql);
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
		// Integer division truncates to whole seconds, so 2500 ms prints 2.
		System.out.println("Done in !" + (endTime - startTime)/1000 + " seconds");
	}
	
}
