/*
 * Checks how ConfigProperties.getDbDriver picks a JDBC driver class name: a dbdriver setting is
 * expected to win over dbtype, each known dbtype to map to its driver, and an unknown dbtype to
 * give an empty string.
 */
package com.selvimex.db;

import static com.selvimex.db.DbTestSupport.writeProperties;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigPropertiesTest {

	@Test
	public void getDbDriverTakesDbdriverThenDbtype() throws Exception {
		writeProperties("bt_driver", "dbtype=oracle", "dbdriver=org.example.Driver");
		assertEquals("org.example.Driver", ConfigProperties.getDbDriver());

		// Oracle is capitalised, so the dbtype match is expected to ignore case.
		String[][] drivers = { { "Oracle", "oracle.jdbc.driver.OracleDriver" }, { "db2", "com.ibm.db2.jcc.DB2Driver" },
				{ "sqlserver", "net.sourceforge.jtds.jdbc.Driver" }, { "mysql", "com.mysql.jdbc.Driver" } };
		for (String[] driver : drivers) {
			writeProperties("bt_driver", "dbtype=" + driver[0]);
			assertEquals(driver[1], ConfigProperties.getDbDriver());
			// The build puts each driver on the classpath.
			Class.forName(driver[1]);
		}
		writeProperties("bt_driver", "dbtype=postgres");
		assertEquals("", ConfigProperties.getDbDriver());
	}
}
