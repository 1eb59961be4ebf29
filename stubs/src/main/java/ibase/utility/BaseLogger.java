package ibase.utility;

/**
 * Stand-in for the ERP platform's logger: prints each message with its level to standard output.
 */
public class BaseLogger {

	public static void log(String level, Object source, Object context, String message) {
		System.out.println("[" + level + "] " + message);
	}
}
