/*
 * Checks that install.main on a fresh temporary home initializes the databases and connects, then
 * on later runs only connects: after a second run, after the server is stopped, and until the apps
 * table is emptied, which triggers initialization again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.mysql.management.driverlaunched.ServerLauncherSocketFactory;

public class installTest {
	/**
	 * Swaps System.out for a buffer so install's printed progress can be matched, and the finally
	 * restores the real stream even if main throws.
	 */
	private static String run() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			install.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim();
	}

	@Test
	public void installsOnceThenConnectsOrRelaunches() throws Exception {
		// The db-files hold no mysqld for Arm.
		assumeFalse("aarch64".equals(System.getProperty("os.arch")));
		File home = Files.createTempDirectory("home").toFile();
		// A new empty home directory makes the first run start with no data.
		System.setProperty("user.home", home.getPath());
		File baseDir = new File(home, ".vendorapp");
		try {
			String out = run();
			assertTrue(out, out.contains("Initializing 7/7") && out.endsWith("Database connected"));
			// Each script is closed once it has run.
			for (File fd : new File("/proc/self/fd").listFiles())
				assertFalse(fd.getCanonicalPath().endsWith("_cleandb.sql"));
			try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:5000/version", "appuser", "<DB_PASSWORD>")) {
				Statement select = conn.createStatement();
				ResultSet rs = select.executeQuery("SELECT COUNT(*) FROM apps");
				rs.next();
				// The six rows match the six per-app tables queried next, each of which must have
				// id and name columns.
				assertEquals(6, rs.getInt(1));
				for (String table : new String[] {"accounting.accounts", "crm.customers", "eclaims.claims", "eleave.leaves", "hrms.employees", "project.projects"})
					select.executeQuery("SELECT id, name FROM " + table);
			}
			assertFalse(run().contains("Initializing"));

			// Stopping the server checks that the next run relaunches it from the existing files
			// without initializing.
			ServerLauncherSocketFactory.shutdown(baseDir, null);
			out = run();
			assertTrue(out, out.endsWith("Database connected") && !out.contains("Initializing"));

			try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:5000/version", "appuser", "<DB_PASSWORD>")) {
				// With apps emptied, the next run must run all seven initializing steps again.
				conn.createStatement().executeUpdate("DELETE FROM apps");
			}
			ServerLauncherSocketFactory.shutdown(baseDir, null);
			assertTrue(run().contains("Initializing 7/7"));
		} finally {
			// Shutting down in finally stops a failed assertion from leaving the server running.
			ServerLauncherSocketFactory.shutdown(baseDir, null);
		}
	}
}
