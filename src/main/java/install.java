import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.ibatis.common.jdbc.ScriptRunner;

/**
 * 
 * This class is used at the time of installation to check the mysql
 * connection and, on a new installation, to execute the clean db sql
 * scripts for each app by calling runScript method of ScriptRunner class
 * 
 */

class install {
	public static void main(String[] args) throws Exception {
		String versionDatabase = "version";
		// The "version" database holds the apps table that isNewInstallation checks.
		String[] apps = {"version","accounting","crm","eclaims","eleave","hrms","project"};
		String driver = System.getProperty("SQL_DRIVER",
				"com.mysql.jdbc.Driver");
		String serverBaseDir = System.getProperty("user.home") + File.separator + ".vendorapp" + File.separator;
		String defaultUrlFormat = "jdbc:mysql://localhost:5000/%s";
		String createUrlFormat = "jdbc:mysql:mxj://localhost:5000/%s?server.basedir=" + serverBaseDir + "&server.initialize-user=true&createDatabaseIfNotExist=true";
		String user = "appuser";
		String password = "<DB_PASSWORD>";
		
		Connection conn = null;

		Class.forName(driver);
		
		try {
			//try connect to mysql connection, if failed 
			//create a new connection then try.
			conn = DriverManager.getConnection(String.format(defaultUrlFormat, versionDatabase), user, password);
			
			//Close the connection now if it worked
			conn.close();
		} catch (SQLException sex) {		
			// The mxj URL starts an embedded server under ~/.vendorapp and creates the "version"
			// database if absent, so this can succeed where the plain connect failed.
			conn = DriverManager.getConnection(String.format(createUrlFormat, versionDatabase), user, password);
			
			//check if its a new installation, if so, import the clean db
			boolean isNew = isNewInstallation(conn);
			conn.close();
			
			if (isNew)
				createAllDatabases(createUrlFormat, apps, user, password);
		}
		
		System.out.println("Database connected");	
			
	}

	/**
	 * Any SQL error, such as a missing apps table, counts as a new installation; only a row in
	 * apps marks an existing one.
	 */
	private static boolean isNewInstallation(Connection conn) {
		boolean isNew = true;
		try {
			Statement select = conn.createStatement();
			ResultSet rs = select.executeQuery("SELECT version FROM apps");
			if (rs.next())
				isNew = false;
		} catch (SQLException sex) {}
		
		return isNew;
	}

	private static void createAllDatabases(String connectionURLFormat, String[] apps,  
			String user, String password) throws SQLException, IOException {		
		int initialized = 0;		
		for (String app:apps) {
			Connection appConn = DriverManager.getConnection(String.format(connectionURLFormat, app), user, password);
			
			ScriptRunner sr =new ScriptRunner(appConn, false, true);
			// Each script is loaded as a resource named <app>_cleandb.sql relative to this class.
			InputStreamReader reader = new InputStreamReader(install.class.getResourceAsStream(app+"_cleandb"+".sql"));
			// The "/7" total matches the seven entries of apps; keep them in step.
			System.out.println("Initializing " + ++initialized + "/7");
			try {
				sr.runScript(reader);
			} finally {
				reader.close();
				appConn.close();
			}
		}
	}
}
