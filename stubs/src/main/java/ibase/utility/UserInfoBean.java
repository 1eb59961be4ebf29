package ibase.utility;

import org.w3c.dom.Document;

/**
 * Stand-in for the ERP platform's signed-in user: the login code and the transaction database
 * name. The XML form, which the scheduler hands on, is
 * {@code <USER_INFO><LOGIN_CODE>..</LOGIN_CODE><TRANS_DB>..</TRANS_DB></USER_INFO>}.
 */
public class UserInfoBean {

	private String loginCode = "";
	private String transDB = "";

	public UserInfoBean() {
	}

	public UserInfoBean(String userInfoXml) throws Exception {
		Document document = new E12GenericUtility().parseString(userInfoXml);
		loginCode = document.getElementsByTagName("LOGIN_CODE").item(0).getTextContent().trim();
		transDB = document.getElementsByTagName("TRANS_DB").item(0).getTextContent().trim();
	}

	public UserInfoBean(String loginCode, String transDB) {
		this.loginCode = loginCode;
		this.transDB = transDB;
	}

	public String getLoginCode() {
		return loginCode;
	}

	public String getTransDB() {
		return transDB;
	}
}
