package ibase.webitm.utility;

/**
 * Stand-in for the ERP platform's checked exception, which wraps the cause.
 */
public class ITMException extends Exception {

	private static final long serialVersionUID = 1L;

	public ITMException(Exception cause) {
		super(cause);
	}
}
