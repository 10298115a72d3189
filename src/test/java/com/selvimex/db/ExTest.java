/*
 * Checks that Ex.main writes newLabels.csv with one row per label code used in the templates that
 * the translated-codes list does not name, giving the code, eng and the label's name.
 */
package com.selvimex.db;

import static com.selvimex.db.DbTestSupport.createDatabase;
import static com.selvimex.db.DbTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ExTest {

	@Test
	public void writesTheEnglishNamesOfMissingLabels() throws Exception {
		// The JVM's hosts file (see pom.xml) points db-uat.example at the local MariaDB.
		createDatabase("clientuat", "create table application_labels (id int, label_code varchar(50), tenant_id int)",
				"create table application_labels_intl (label_id int, locale_id int, label_name varchar(100))",
				"insert into application_labels values (1, 'LBL_NAME', 2), (2, 'LBL_CITY', 2), (3, 'LBL_ZIP', 2), (4, 'LBL_OLD', 2), (5, 'LBL_CITY', 3)",
				"insert into application_labels_intl values (1, 1, 'Name'), (1, 2, 'Nom'), (2, 1, 'City'), (3, 1, 'Zip code'), (4, 1, 'Old'), (5, 1, 'Town')",
				"create user if not exists '<db-user>'@'127.0.0.1' identified by '<db-password>'",
				"grant select on clientuat.* to '<db-user>'@'127.0.0.1'");
		// applbl and LBL_CITY are split across two lines, and LBL_CITY is still expected in the
		// output.
		write("C:/Temp/ClientTemplates/Templates/first.html", "<p>applbl 'LBL_NAME'</p><p>applbl 'LBL_OLD'</p><p>applbl", "'LBL_CITY'</p>");
		write("C:/Temp/ClientTemplates/Templates/second.html", "<p>applbl 'LBL_NAME'</p><p>applbl 'LBL_ZIP'</p>");
		// Codes listed here are left out of the output, though the templates use them.
		write("C:/Temp/ClientTemplates/TranslatedLabelCodes_ClientPhase0.csv", "LBL_OLD", "LBL_ZIP");
		Path newLabels = Paths.get("C:/Temp/ClientTemplates/newLabels.csv");
		// Removed first, so the rows read below come only from this run.
		Files.deleteIfExists(newLabels);

		Ex.main(new String[0]);

		List<String> rows = Files.readAllLines(newLabels);
		Collections.sort(rows);
		// LBL_CITY gets City, its locale_id 1 name for tenant_id 2, not Town from tenant_id 3;
		// LBL_NAME appears once though both templates use it.
		assertEquals(Arrays.asList("LBL_CITY,eng,City", "LBL_NAME,eng,Name"), rows);
	}
}
