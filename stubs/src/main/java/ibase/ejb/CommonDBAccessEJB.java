package ibase.ejb;

import ibase.utility.UserInfoBean;

/**
 * Stand-in for the ERP platform's sign-in: every user works in the transaction database APPDB.
 */
public class CommonDBAccessEJB {

	public UserInfoBean createUserInfo(String userCode) {
		return new UserInfoBean(userCode, "APPDB");
	}
}
