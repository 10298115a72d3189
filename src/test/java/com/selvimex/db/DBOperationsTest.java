/*
 * Drives each DBOperations operation end to end through DbTestSupport.run against its own MariaDB
 * database, then checks the tables, rows and printed lines it leaves. Most tests call prepare,
 * which recreates the database, writes the conf files and scripts that writeScripts lays out under
 * a folder of the database's name, then writes db.properties pointing at them. The upgrade and
 * compare tests build their databases and files by hand, so they can seed db_delta or set up a
 * second database.
 */
package com.selvimex.db;

import static com.selvimex.db.DbTestSupport.createDatabase;
import static com.selvimex.db.DbTestSupport.query;
import static com.selvimex.db.DbTestSupport.run;
import static com.selvimex.db.DbTestSupport.write;
import static com.selvimex.db.DbTestSupport.writeProperties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DBOperationsTest {

	/**
	 * The tables the DDL scripts create, in alphabetical order, because show tables is compared
	 * with them as an ordered list.
	 */
	private static final List<String> TABLES = Arrays.asList("app_user", "brand", "db_delta");

	/**
	 * The one brand row the init files leave: brand.txt inserts it, then rename.txt appends '
	 * Brand' to its name, which only works if the files run in init.conf order.
	 */
	private static final List<String> ACME = Arrays.asList("Acme|Acme Brand|Acme Inc.");

	/**
	 * Two DDL scripts, two init files (the second needs the first's row) and two company files;
	 * each list has a blank line.
	 */
	private static void writeScripts(String database) throws Exception {
		write(database + "/ddl.conf", "tables", "", "user");
		write(database + "/ddl/tables.txt", "-- the delta table; then the brands",
				"create table db_delta (delta_file varchar(255) not null, upgrade_dt timestamp not null);",
				"create table brand (brand_code varchar(50), brand_name varchar(100), company_name varchar(100));");
		// No trailing semicolon, so the last statement of a script is expected to run without one.
		write(database + "/ddl/user.txt", "create table app_user (user_login varchar(100), tenant_code varchar(50), user_name varchar(100))");
		write(database + "/init.conf", "brand", "", "rename");
		// The placeholders are unquoted in the SQL, yet the row holds strings, so substitution is
		// expected to supply the quotes.
		write(database + "/init/brand.txt", "-- placeholders stand without quotes; this line is dropped",
				"insert into brand values ({$BRANDCODE$}, {$BRANDNAME$}, {$COMPANYNAME$});");
		write(database + "/init/rename.txt", "update brand set brand_name = concat(brand_name, ' Brand') where brand_code = {$TENANTCODE$};");
		write(database + "/company.conf", "company", "user", "");
		write(database + "/company/company.txt", "insert into brand values ({$BRANDCODE$}, {$BRANDNAME$}, {$COMPANYNAME$});");
		write(database + "/company/user.txt", "insert into app_user values ({$USERLOGIN$}, {$TENANTCODE$}, {$USERNAME$});");
	}

	/**
	 * Recreates the database with the given statements, writes every conf file and script, then
	 * db.properties with the default settings; returns the URL that query needs.
	 */
	private static String prepare(String database, String... statements) throws Exception {
		String url = createDatabase(database, statements);
		writeScripts(database);
		writeProperties(database);
		return url;
	}

	@Test
	public void unknownOperationIsInvalid() throws Exception {
		writeProperties("bt_invalid");
		// The operation comes from the dboperation system property that run sets; db.properties
		// leaves dboperation empty, and no database is created here.
		assertTrue(run("NoSuchOperation").contains("DB Operation is invalid"));
	}

	@Test
	public void createDBRunsEveryListedScript() throws Exception {
		String url = prepare("bt_create");
		run("CreateDB");
		assertEquals(TABLES, query(url, "show tables"));
	}

	@Test
	public void createDBWithInitLoadLoadsTheInitFiles() throws Exception {
		String url = prepare("bt_create_init");
		run("CreateDBWithInitLoad");
		assertEquals(TABLES, query(url, "show tables"));
		assertEquals(ACME, query(url, "select * from brand"));
	}

	@Test
	public void createDBWithInitAndCompanyLoadRecordsEveryDelta() throws Exception {
		// Company load adds one brand per company in companies=Globex,Initech, next to the init
		// load's Acme row.
		String url = prepare("bt_full");
		// Neither delta file exists: UpgradeDB fails if it tries to run one.
		write("bt_full/delta.conf", "# held by the full scripts", "deltascript_001", "setting_001");
		writeProperties("bt_full", "firstdeltafiletoprocess=deltascript_001");
		run("CreateDBWithInitAndCompanyLoad");
		assertEquals(Arrays.asList("Acme|Acme Brand|Acme Inc.", "Globex|Globex|Globex Inc.", "Initech|Initech|Initech Inc."),
				query(url, "select * from brand order by brand_code"));
		assertEquals(2, query(url, "select * from app_user").size());
		// The # line is not recorded, so comment lines in delta.conf are expected to be skipped.
		assertEquals(Arrays.asList("deltascript_001", "setting_001"), query(url, "select delta_file from db_delta order by delta_file"));

		String upgrade = run("UpgradeDB");
		assertTrue(upgrade.contains("DB upgraded successfully..."));
		// A second run finds every delta already in db_delta, so it prints no Delta line and adds
		// no row.
		assertFalse(upgrade.contains("Delta "));
		assertEquals(2, query(url, "select * from db_delta").size());
	}

	@Test
	public void loadInitDataLoadsFilesInOrder() throws Exception {
		String url = prepare("bt_init", "create table brand (brand_code varchar(50), brand_name varchar(100), company_name varchar(100))");
		run("LoadInitData");
		assertEquals(ACME, query(url, "select * from brand"));
	}

	@Test
	public void loadCompanyDataLoadsEveryFileForEachCompany() throws Exception {
		String url = prepare("bt_company", "create table brand (brand_code varchar(50), brand_name varchar(100), company_name varchar(100))",
				"create table app_user (user_login varchar(100), tenant_code varchar(50), user_name varchar(100))");
		run("LoadCompanyData");
		assertEquals(Arrays.asList("Globex|Globex|Globex Inc.", "Initech|Initech|Initech Inc."), query(url, "select * from brand order by brand_code"));
		assertEquals(Arrays.asList("GlobexAdmin@vendor.example|Globex|Globex Admin", "InitechAdmin@vendor.example|Initech|Initech Admin"),
				query(url, "select * from app_user order by user_login"));
	}

	@Test
	public void failingStatementRollsBackItsFileOnly() throws Exception {
		String url = prepare("bt_error", "create table brand (brand_code varchar(50), brand_name varchar(100), company_name varchar(100))");
		write("bt_error/init.conf", "brand", "broken");
		write("bt_error/init/broken.txt", "insert into brand values ('Bad', 'Bad', 'Bad');", "insert into no_such_table values (1);",
				"insert into brand values ('Worse', 'Worse', 'Worse');");
		String printed = run("LoadInitData");
		// The failing statement is reported by its position in the file, counted from 1.
		assertTrue(printed.contains("Error in Executing 2 statement in broken"));
		// brand.txt's row stays while neither Bad nor Worse is present, so only the failing file's
		// work is undone; the name has no ' Brand' because this init.conf lists no rename.
		assertEquals(Arrays.asList("Acme|Acme|Acme Inc."), query(url, "select * from brand"));
	}

	@Test
	public void upgradeDBRunsEachPendingDeltaOnce() throws Exception {
		// Seeds db_delta with done_001, and an app_user table that only the deltas widen.
		String url = createDatabase("bt_upgrade", "create table db_delta (delta_file varchar(255), upgrade_dt timestamp)",
				"create table app_user (user_login varchar(100))", "create table app_setting (tenant_code varchar(50), name varchar(50))",
				"insert into db_delta values ('done_001', CURRENT_TIMESTAMP)");
		// old_001 comes before the first delta to process and done_001 is applied: neither file exists.
		write("bt_upgrade/delta.conf", "# deltas in order", "old_001", "deltascript_001", "done_001", "setting_001", "", "deltascript_002");
		// DDL deltas are read from deltaddllocation and DML deltas from deltadmllocation, each as
		// the delta name plus .txt.
		write("bt_upgrade/ddl-delta/deltascript_001.txt", "alter table app_user add column tenant_code varchar(50);",
				"  -- an indented comment; dropped", "alter table app_user add column user_name varchar(100);");
		write("bt_upgrade/ddl-delta/deltascript_002.txt", "alter table app_user add column last_login timestamp null");
		write("bt_upgrade/dml-delta/setting_001.txt", "insert into app_setting values ({$TENANTCODE$}, 'theme');");
		writeProperties("bt_upgrade", "firstdeltafiletoprocess=deltascript_001");
		run("UpgradeDB");
		// Columns in ordinal order show that both alters of deltascript_001 ran before
		// deltascript_002's, with the indented comment line skipped.
		assertEquals(Arrays.asList("user_login", "tenant_code", "user_name", "last_login"),
				query(url, "select column_name from information_schema.columns where table_schema = ? and table_name = ? order by ordinal_position", "bt_upgrade", "app_user"));
		// setting_001 ran once for each entry of deltacompanies, with TENANTCODE set to that
		// company.
		assertEquals(Arrays.asList("Globex|theme", "Initech|theme"), query(url, "select * from app_setting order by tenant_code"));
		// Three new rows join done_001, sorted by name; the blank line before deltascript_002 adds
		// nothing.
		assertEquals(Arrays.asList("deltascript_001", "deltascript_002", "done_001", "setting_001"), query(url, "select delta_file from db_delta order by delta_file"));
	}

	@Test
	public void upgradeDBRunsNoDeltaWhenDbDeltaCannotBeRead() throws Exception {
		// No db_delta table exists here, so reading the applied deltas fails.
		String url = createDatabase("bt_upgrade_unread", "create table app_user (user_login varchar(100))");
		write("bt_upgrade_unread/delta.conf", "deltascript_001");
		write("bt_upgrade_unread/ddl-delta/deltascript_001.txt", "alter table app_user add column tenant_code varchar(50);");
		writeProperties("bt_upgrade_unread", "firstdeltafiletoprocess=deltascript_001");
		assertFalse(run("UpgradeDB").contains("Delta "));
		// tenant_code was not added, so the failure stops the upgrade before any delta runs.
		assertEquals(Arrays.asList("user_login"),
				query(url, "select column_name from information_schema.columns where table_schema = ? and table_name = ?", "bt_upgrade_unread", "app_user"));
	}

	/**
	 * Keeps only CompareDB's difference lines and its count, dropping the connection and timing
	 * lines whose text varies.
	 */
	private static List<String> differences(String printed) {
		List<String> lines = new ArrayList<String>();
		for (String line : printed.split("\n")) {
			if (line.startsWith("Table ") || line.startsWith("Column ") || line.endsWith("differences found")) {
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void compareDBPrintsEachDifference() throws Exception {
		String[] tables = { "create table brand (brand_code varchar(50), brand_name varchar(100))", "create table app_user (user_login varchar(100))" };
		String url = createDatabase("bt_compare", tables);
		// The second database lacks app_user, lacks brand_name, and sizes brand_code at 60 instead
		// of 50.
		String other = createDatabase("bt_compare_other", "create table brand (brand_code varchar(60))");
		writeProperties("bt_compare", "comparedburl=" + other);
		// CompareDB walks table and column names in sorted order, so app_user comes before brand
		// and brand_code before brand_name; types print as TYPE_NAME(COLUMN_SIZE).
		assertEquals(Arrays.asList("Table app_user is missing in " + other,
				"Column brand.brand_code differs: VARCHAR(50) in " + url + ", VARCHAR(60) in " + other,
				"Column brand.brand_name is missing in " + other, "3 differences found"), differences(run("CompareDB")));

		// Recreating the second database from the same statements makes the two match.
		createDatabase("bt_compare_other", tables);
		assertEquals(Arrays.asList("0 differences found"), differences(run("CompareDB")));
	}
}
