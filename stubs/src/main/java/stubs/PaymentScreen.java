package stubs;

import ibase.bankIntegration.unsHsbc.UNSHSBC;

/**
 * Stand-in for the ERP's payment screen: presses the action on one payment as a signed-in user.
 * Arguments: the transaction id and the login code.
 */
public class PaymentScreen {

	public static void main(String[] args) throws Exception {
		System.out.println(new UNSHSBC().actionHandler(args[0], "loginCode=" + args[1], null));
	}
}
