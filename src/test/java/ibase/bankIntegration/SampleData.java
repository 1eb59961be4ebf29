package ibase.bankIntegration;

import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.sshd.server.SshServer;

import stubs.BankSftpServer;

/**
 * Loads the sample database afresh, with the bank's folder and the SFTP stand-in's folder under
 * target/test-run.
 */
public class SampleData {

	public static final UserInfoBean USER = new CommonDBAccessEJB().createUserInfo("ADMIN");
	public static final Path XML_FILES = Path.of("target/test-run/hsbc/XML_files");
	public static final Path SFTP_FOLDER = Path.of("target/test-run/sftp");

	public static void load() throws Exception {
		if (Files.exists(Path.of("target/test-run"))) {
			Files.walk(Path.of("target/test-run")).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		Files.createDirectories(XML_FILES);
		Files.copy(Path.of("src/main/resources/HSBC_pain001_template.xml"), XML_FILES.resolve("HSBC_pain001_template.xml"));
		query("DROP ALL OBJECTS");
		query("RUNSCRIPT FROM 'stubs/sample-data.sql'");
		query("UPDATE BANK SET PAY_INT_ARGS = REPLACE(PAY_INT_ARGS, 'run/', 'target/test-run/')");
	}

	/** Starts the SFTP stand-in on a free port and points the bank at it. */
	public static SshServer startSftpServer() throws Exception {
		SshServer server = BankSftpServer.start(0, SFTP_FOLDER, "bank", "bank-secret");
		query("UPDATE BANK SET PAY_INT_ARGS = REPLACE(PAY_INT_ARGS, '\"2222\"', ?)", "\"" + server.getPort() + "\"");
		return server;
	}

	/** Runs the statement with its parameters and gives the first column of its first row, if it has one. */
	public static String query(String sql, Object... parameters) throws Exception {
		try (Connection connection = new ConnDriver().getConnectDB(USER.getTransDB());
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			if (!statement.execute()) {
				return null;
			}
			ResultSet resultSet = statement.getResultSet();
			return resultSet.next() ? resultSet.getString(1) : null;
		}
	}

	/** The names in the folder, sorted. */
	public static String[] files(Path folder) {
		String[] names = folder.toFile().list();
		Arrays.sort(names);
		return names;
	}
}
