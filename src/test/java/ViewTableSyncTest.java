/*
 * Drives ViewTableSync end to end, with TB_USER_INFO in PostgreSQL as the source and the MariaDB
 * member table as the target. Test helpers open a new connection per statement, using settings
 * read from sample/conf.properties. Success paths call main in-process. Failure paths run it in a
 * child JVM through start so the exit status can be asserted. Both tables are emptied around every
 * test, and results are checked by querying member directly and by reading the run's log file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ViewTableSync.main on a base directory holding the shipped conf.properties, against the
 * local PostgreSQL and MariaDB that setup-db.sh prepares.
 */
public class ViewTableSyncTest {
	/**
	 * Each test gets its own base directory, so its conf copy and the log folder the run writes
	 * under it start fresh.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void copyConf() throws Exception {
		// Tests that need a broken setting rewrite this copy; the sample itself stays intact for
		// connect.
		Files.copy(new File("sample/conf.properties").toPath(), new File(tmp.getRoot(), "conf.properties").toPath());
	}

	/**
	 * Runs both before and after each test, so rows left by one test never reach the next.
	 */
	@Before
	@After
	public void emptyTables() throws Exception {
		update("postgresql", "DELETE FROM TB_USER_INFO");
		update("mysql", "DELETE FROM member");
	}

	@Test
	public void syncUpsertsViewRowsAndRetiresMissingMembers() throws Exception {
		viewRow("kim", "Kim", "Sales", "kim@example.com", "D1", "Manager", "Kim E");
		viewRow("lee", null, null, null, null, null, null);
		// "gone" has no view row and is expected to be retired to N, while "admin" with CD0101 is
		// expected to keep Y.
		update("mysql", "INSERT INTO member (MEMBER_ID, USE_YN, AUTH_CD) VALUES (?, 'Y', ?)", "gone", "CD0103");
		update("mysql", "INSERT INTO member (MEMBER_ID, USE_YN, AUTH_CD) VALUES (?, 'Y', ?)", "admin", "CD0101");

		ViewTableSync.main(new String[] { tmp.getRoot().getPath() });

		// DISPLAYNAME joins USER_NAME and DEPT_NAME with " / ", e.g. Kim and Sales give "Kim /
		// Sales"; lee's nulls give " / " and empty strings below.
		assertEquals("Kim / Sales", member("kim", "DISPLAYNAME"));
		assertEquals("kim@example.com", member("kim", "EMAIL"));
		assertEquals("D1", member("kim", "GRADE_CD"));
		assertEquals("Manager", member("kim", "GRADE_NM"));
		assertEquals("Kim E", member("kim", "MEMBER_NM_EN"));
		assertEquals("Y", member("kim", "USE_YN"));
		assertEquals(" / ", member("lee", "DISPLAYNAME"));
		assertEquals("", member("lee", "EMAIL"));
		assertEquals("", member("lee", "MEMBER_NM_EN"));
		assertEquals("Y", member("lee", "USE_YN"));
		assertEquals("N", member("gone", "USE_YN"));
		assertEquals("Y", member("admin", "USE_YN"));

		// Changes kim's view row and syncs again; a count of 4 (kim, lee, gone, admin) shows
		// existing members were updated, not duplicated.
		update("postgresql", "UPDATE TB_USER_INFO SET DEPT_NAME = ?, DUTY_NAME = ? WHERE USER_ID = ?", "HR",
				"Director", "kim");
		ViewTableSync.main(new String[] { tmp.getRoot().getPath() });
		assertEquals("Kim / HR", member("kim", "DISPLAYNAME"));
		assertEquals("Director", member("kim", "GRADE_NM"));
		assertEquals("4", query("mysql", "SELECT COUNT(*) FROM member"));

		assertTrue(log().contains("member Insert Complete!"));
	}

	@Test
	public void rejectedRowRollsBackResetAndUpserts() throws Exception {
		update("mysql", "INSERT INTO member (MEMBER_ID, USE_YN, AUTH_CD) VALUES (?, 'Y', ?)", "gone", "CD0103");
		viewRow("kim", "Kim", "Sales", null, null, null, null);
		// A 51-character id that the test expects the sync to reject, failing the whole run.
		viewRow(new String(new char[51]).replace('\0', 'x'), "Too Long", null, null, null, null, null);

		assertEquals(1, start(tmp.getRoot().getPath()).waitFor());

		// A null USE_YN means no kim row exists, so kim's upsert and gone's retirement were both
		// rolled back.
		assertNull(member("kim", "USE_YN"));
		assertEquals("Y", member("gone", "USE_YN"));
	}

	@Test
	public void unreachableDatabaseIsLoggedResetsNothingAndExitsWithStatus1() throws Exception {
		update("mysql", "INSERT INTO member (MEMBER_ID, USE_YN, AUTH_CD) VALUES (?, 'Y', ?)", "gone", "CD0103");
		viewRow("kim", "Kim", "Sales", null, null, null, null);

		File conf = new File(tmp.getRoot(), "conf.properties");
		String sample = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
		// Port 1 makes the PostgreSQL connection fail, and gone keeping Y shows nothing was reset.
		Files.write(conf.toPath(), sample.replace("postgresql_port=5432", "postgresql_port=1").getBytes("UTF-8"));
		assertEquals(1, start(tmp.getRoot().getPath()).waitFor());
		assertEquals("Y", member("gone", "USE_YN"));

		// Rebuilt from the untouched sample, so only the MariaDB port is wrong in this run.
		Files.write(conf.toPath(), sample.replace("mysql_port=3306", "mysql_port=1").getBytes("UTF-8"));
		assertEquals(1, start(tmp.getRoot().getPath()).waitFor());
		String log = log();
		assertTrue(log, log.contains("CommunicationsException"));
		assertTrue(log, !log.contains("member Insert Complete!"));
	}

	@Test
	public void noArgumentOrMissingConfExitsWithStatus1() throws Exception {
		Process p = start();
		// Stderr is read to the end before waitFor, so the child cannot block on a full pipe.
		String err = new String(p.getErrorStream().readAllBytes(), "UTF-8");
		assertEquals(1, p.waitFor());
		assertTrue(err, err.startsWith("Usage: java SyncDirectoryViewTable"));

		// A base directory without conf.properties must also end with status 1.
		assertEquals(1, start(tmp.newFolder("noconf").getPath()).waitFor());
	}

	/**
	 * Uses the running JVM's java binary and classpath; stdout is discarded, while stderr stays a
	 * pipe callers may read.
	 */
	private static Process start(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "ViewTableSync"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectOutput(Redirect.DISCARD).start();
	}

	private String log() throws Exception {
		// The run logs to log/log plus the current yyyyMM under the base directory, so this
		// assumes the same month as the run.
		File log = new File(tmp.getRoot(), "log/log" + new SimpleDateFormat("yyyyMM").format(new Date()) + ".txt");
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	private static void viewRow(String... values) throws Exception {
		// Values map by position to the seven columns, and a null value is stored as SQL NULL;
		// E-MAIL needs quoting because of its hyphen.
		update("postgresql", "INSERT INTO TB_USER_INFO (USER_ID, USER_NAME, DEPT_NAME, \"E-MAIL\", DUTY_CODE, "
				+ "DUTY_NAME, ENGLISH_NAME) VALUES (?, ?, ?, ?, ?, ?, ?)", values);
	}

	private static String member(String id, String column) throws Exception {
		// The column name is concatenated into the SQL, and null comes back when no member row
		// matches.
		return query("mysql", "SELECT " + column + " FROM member WHERE MEMBER_ID = ?", id);
	}

	private static Connection connect(String db) throws Exception {
		Config config = new Config();
		config.setProperties("sample/conf.properties");
		// Builds jdbc:<db>://server:port/name from keys prefixed by db, e.g. postgresql_port.
		return DriverManager.getConnection("jdbc:" + db + "://" + config.getPropertiesValue(db + "_server") + ":"
				+ config.getPropertiesValue(db + "_port") + "/" + config.getPropertiesValue(db + "_database_name"),
				config.getPropertiesValue(db + "_user"), config.getPropertiesValue(db + "_password"));
	}

	private static void update(String db, String sql, String... values) throws Exception {
		// JDBC connections start in auto-commit, so each change is visible to the child process at
		// once.
		try (Connection con = connect(db); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	private static String query(String db, String sql, String... values) throws Exception {
		try (Connection con = connect(db); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
