package ibase.system.config;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Stand-in for the ERP platform's connection driver: opens the JDBC URL that the setting
 * ibase-db.properties on the class path gives for the transaction database's name.
 */
public class ConnDriver {

	public Connection getConnectDB(String transDB) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = ConnDriver.class.getResourceAsStream("/ibase-db.properties")) {
			settings.load(in);
		}
		return DriverManager.getConnection(settings.getProperty(transDB));
	}
}
