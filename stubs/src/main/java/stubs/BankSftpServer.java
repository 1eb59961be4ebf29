package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/**
 * Stand-in for the bank's SFTP server: serves a local folder on a port of localhost to one user
 * with a password. Arguments: port, folder, user, password.
 */
public class BankSftpServer {

	public static SshServer start(int port, Path folder, String user, String password) throws Exception {
		Files.createDirectories(folder);
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("localhost");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(folder.toAbsolutePath()));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
		System.out.println("SFTP stand-in serving " + args[1] + " on localhost:" + args[0]);
		Thread.currentThread().join();
	}
}
