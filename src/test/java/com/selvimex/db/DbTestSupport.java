package com.selvimex.db;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test works in a MariaDB database of its own, with the db.properties and scripts that it
 * writes in the test run's working directory (target/test-run).
 */
class DbTestSupport {

	static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";

	/** Drops and creates the database, then runs the statements in it; returns its URL. */
	static String createDatabase(String database, String... statements) throws SQLException {
		execute(SERVER, "drop database if exists " + database, "create database " + database);
		execute(SERVER + database, statements);
		return SERVER + database;
	}

	static void execute(String url, String... statements) throws SQLException {
		try (Connection conn = DriverManager.getConnection(url, "root", ""); Statement stmt = conn.createStatement()) {
			for (String sql : statements) {
				stmt.execute(sql);
			}
		}
	}

	/** Each row's columns joined with "|". */
	static List<String> query(String url, String sql, Object... params) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(url, "root", ""); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append("|").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	static void write(String path, String... lines) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	/**
	 * Writes db.properties for the database, with its conf files and script folders under a folder
	 * of the database's name; settings ("key=value") come last and win.
	 */
	static void writeProperties(String database, String... settings) throws IOException {
		List<String> lines = new ArrayList<String>(Arrays.asList("dbtype=mysql", "dbdriver=", "dburl=" + SERVER + database,
				"dbuser=root", "dbpassword=", "dbname=" + database, "dboperation=",
				"ddlconf=" + database + "/ddl.conf", "ddllocation=" + database + "/ddl/",
				"initloadconf=" + database + "/init.conf", "initloadlocation=" + database + "/init/",
				"companies=Globex,Initech", "companyloadconf=" + database + "/company.conf", "companyloadlocation=" + database + "/company/",
				"deltaconf=" + database + "/delta.conf", "deltaddllocation=" + database + "/ddl-delta/", "deltadmllocation=" + database + "/dml-delta/",
				"deltacompanies=Globex,Initech", "firstdeltafiletoprocess=", "comparedburl=", "comparedbuser=root", "comparedbpassword="));
		lines.addAll(Arrays.asList(settings));
		write("db.properties", lines.toArray(new String[0]));
	}

	/** Runs DBOperations.main with the operation as -Ddboperation, and returns what it printed. */
	static String run(String operation) {
		System.setProperty("dboperation", operation);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			DBOperations.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("dboperation");
		}
		System.out.print(printed);
		return printed.toString();
	}
}
