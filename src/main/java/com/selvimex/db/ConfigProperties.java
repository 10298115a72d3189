/*
 * Serves database settings from a db.properties file, read from the working directory or else its
 * parent, with typed getters for type, URL, user, password and driver. Every lookup reloads the
 * file into one shared static Properties object before reading, so edits to the file are seen on
 * the next call. A dboperation system property, when set, replaces the file's value.
 */
package com.selvimex.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ConfigProperties {
	
	/**
	 * Created on the first load and reused after that; each later load adds or overwrites keys but
	 * never removes one.
	 */
	private static Properties props = null;
	
	private static final String DB_TYPE = "dbtype";
	
	private static final String DB_DRIVER = "dbdriver";
	
	private static final String DB_URL = "dburl";
	
	private static final String DB_USER = "dbuser";
	
	private static final String DB_PASSWORD = "dbpassword";
	
	/**
	 * Exceptions from the reload are printed and swallowed, so callers receive whatever the shared
	 * object holds afterwards.
	 */
	private static Properties getPropertiesRef() throws RuntimeException {
		
		try {
			loadMigrationProperties();
			String value = System.getProperty("dboperation");
			if(value != null) {
				props.setProperty("dboperation", value);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return props;
	}
	/**
	 * Reads the defaults for application
	 * 
	 * @param propsFilePath
	 * @throws RuntimeException
	 */
	public static void loadProperties(String propsFilePath) {

		FileInputStream stream = null;	
		try {

			if (props == null) {
				props = new Properties();
			}
			File propsFile = new File(propsFilePath);
			stream = new FileInputStream(propsFile);
			props.load(stream);
			stream.close();

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tries db.properties relative to the working directory first and falls back to
	 * ../db.properties; if neither exists, loadProperties wraps the open failure in a
	 * RuntimeException.
	 */
	public static void loadMigrationProperties() {
		File file = new File("db.properties");
		if (file.exists()) {
			loadProperties("db.properties");
		} else {
			loadProperties("../db.properties");
		}
	}

	/**
	 * Retrieves value for a key specified from properties file
	 * 
	 * @param key
	 * @return value for corresponding key
	 */
	public static String getProperty(String key) {
		Properties properties = getPropertiesRef();
		String value = properties.getProperty(key);
		
		// Missing keys come back as an empty string rather than null, and getDbDriver relies on
		// that to detect an unset driver.
		if (value != null) {
			return value;
		} else {
			return "";
		}
	}

	public static String[] getProperties(String key) {
		Properties properties = getPropertiesRef();
		String value = properties.getProperty(key);
		String[] val = new String[0];
		if (value != null) {
			// StringUtils.split drops empty tokens and does not trim, so "a,,b " gives ["a", "b
			// "].
			val = StringUtils.split(value, ",");
		}
		return val;
	}
	
	public static String getDbType() {
		return getProperty(DB_TYPE);
	}
	
	public static String getDbUrl() {
		return getProperty(DB_URL);
	}
	
	public static String getDbUser() {
		return getProperty(DB_USER);
	}
	
	public static String getDbPassword() {
		return getProperty(DB_PASSWORD);
	}
	
	public static String getDbDriver() {
	
		// An explicit dbdriver wins; otherwise the class name is chosen from dbtype, compared
		// case-insensitively, and an unrecognised type leaves the empty string.
		String driver = getProperty(DB_DRIVER);
		if("".equals(driver)) {
			String dbType = getDbType();
			if("oracle".equalsIgnoreCase(dbType)) {
				driver = "oracle.jdbc.driver.OracleDriver";
			}else if("db2".equalsIgnoreCase(dbType)) {
				driver = "com.ibm.db2.jcc.DB2Driver";
			}else if("sqlserver".equalsIgnoreCase(dbType)) {
				driver = "net.sourceforge.jtds.jdbc.Driver";
			}else if("mysql".equalsIgnoreCase(dbType)) {
				driver = "com.mysql.jdbc.Driver";
			}
		}
		
		return driver;
	}
}
