/*
 * Builds a bank payment XML file for one miscellaneous payment by filling a template and saving a
 * copy. actionHandler reads NET_AMT and BANK_TRANSFER_ID for the transaction and stops with a
 * message when the amount is the text 0 or a transfer id is already set. Otherwise it calls
 * generateBankSpecificXML, which checks TRAN_TYPE and SUNDRY_TYPE and loads payee and bank details
 * through getUnsHsbcDetails. It then reads the folder and template name from the paying bank's
 * PAY_INT_ARGS JSON, fills the template through CommonMethods and writes the result to the same
 * folder. Failures are logged and rethrown as ITMException.
 */
package ibase.bankIntegration.unsHsbc;

import ibase.bankIntegration.CommonMethods;
import ibase.ejb.CommonDBAccessEJB;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import javax.json.JsonObject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UNSHSBC extends ActionHandlerEJB {

	UserInfoBean userInfoGlobal = new UserInfoBean();
	CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
	E12GenericUtility e12GenericUtility = new E12GenericUtility();
	/**
	 * Used for every single-column lookup on MISC_PAYMENT and BANK below, each against the
	 * database named by the user's transDB.
	 */
	DBAccessEJB dbAccessEJB = new DBAccessEJB();
	DBAccessEJB dbAccess = new DBAccessEJB();

	@Override
	public String actionHandler(String tranID, String xtraParams, Connection conn) throws RemoteException, ITMException {
		String result = "";

		BaseLogger.log("3", null, null,
				"Inside UNSHSBC actionHandler tranID::27-May[" + tranID + "] xtraParam [" + xtraParams + "]");

		String userCode = null;

		userCode = e12GenericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");

		BaseLogger.log("3", null, null, "Inside UNSHSBCXML actionHandler userCode [" + userCode + "]");

		PreparedStatement statement = null;
		ResultSet resultSet = null;

		String bankTransferID = "";
		String tranType = "";
		try {
			UserInfoBean userInfo = commonDBAccessEJB.createUserInfo(userCode);

			String netAmt = "";
			// The id is quote-escaped before it is placed in the WHERE text, so an id such as A'B
			// is sent as A''B.
			netAmt = dbAccessEJB.getDBColumnValue("MISC_PAYMENT", "NET_AMT", "TRAN_ID  = '" + escapeSqlLiteral(tranID) + "'",
					userInfo.getTransDB());
			BaseLogger.log("3", null, null, "Value of netAmt ... [" + netAmt + "]");
			
			bankTransferID = dbAccessEJB.getDBColumnValue("MISC_PAYMENT", "BANK_TRANSFER_ID",
					"TRAN_ID  = '" + escapeSqlLiteral(tranID) + "'",
					userInfo.getTransDB());
			BaseLogger.log("3", null, null, "Value of BANK_TRANSFER_ID ... [" + bankTransferID + "]");
			
			// This is a string comparison, so only the exact text 0 stops here; a value stored or
			// formatted as 0.00 goes on to generation.
			if (netAmt.equalsIgnoreCase("0"))
			{
				result = "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[Net Amount is 0.]]></RESULT></ROOT>";
				return result;
			}

			String generateBankSpecificXMLResult = "";
			/* A payment that already has a BANK_TRANSFER_ID is not processed again. */
			
			if (bankTransferID != null && !E12GenericUtility.checkNull(bankTransferID).equals(""))
			{
				BaseLogger.log("3", null, null, "UNSHSBC.actionHandler Payment already processed");
				
				result = "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[Payment already has been processed.]]></RESULT></ROOT>";
				
				return result;
			}
			// The id is trimmed before generation, so every lookup inside generateBankSpecificXML
			// and the generated file name use the trimmed value.
			generateBankSpecificXMLResult = generateBankSpecificXML(userInfo, E12GenericUtility.checkNull(tranID.trim()));
			BaseLogger.log("3", null, null, "UNSHSBC.actionHandler Result [" + generateBankSpecificXMLResult + "]");

			// Only the exact success text from generateBankSpecificXML maps to the generated
			// message. Any other returned text (cash payment, bad sundry type, zero amount)
			// becomes the generic error message, and the specific reason appears only in the log.
			if (generateBankSpecificXMLResult.equals("XML modified successfully!"))
				result = "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[Transaction specific XML generated.]]></RESULT></ROOT>";
			else
				result = "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[Error in generating transaction specific XML.]]></RESULT></ROOT>";

		}

		catch (Exception e) {

			BaseLogger.log("3", null, null, "Exception. [" + E12GenericUtility.getStackTrace(e) + "]");
			// Any failure from the lookups or from generation is logged with its stack trace and
			// handed to the caller wrapped in ITMException.
			throw new ITMException(e);

		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns a plain message rather than ROOT XML in most cases. The success text must stay
	 * identical to the one actionHandler compares against. Checks run in order: cash type, sundry
	 * type, detail lookup, then net amount, and only then is the template touched.
	 */
	public String generateBankSpecificXML(UserInfoBean userInfo, String tranID) throws ITMException {
		String result = "";
		String tranType = "";
		
		try {

			String sundryType = "";
			System.out.println("Inside gsb generateXMl() 27-May-25 Tuesday:::: [ " + tranID + "]");

			sundryType = dbAccessEJB.getDBColumnValue("MISC_PAYMENT", "SUNDRY_TYPE", "TRAN_ID  = '" + escapeSqlLiteral(tranID) + "'",
					userInfo.getTransDB());
			BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. sundryType[ " + sundryType + "]");
			tranType = dbAccessEJB.getDBColumnValue("MISC_PAYMENT", "TRAN_TYPE", "TRAN_ID  = '" + escapeSqlLiteral(tranID) + "'",
					userInfo.getTransDB());
			BaseLogger.log("3", null, null, "Value of tranType[ " + tranType + "]");
			// The comparison is case-sensitive after trimming, so only an upper-case C marks a
			// cash payment.
			if ("C".equals(tranType.trim())) {
				BaseLogger.log("3", null, null, "Inside the block Test");
				return "Payment Type is Cash. XML will not be generated";
			}
			// A null or blank sundry type is rejected here before any detail query runs.
			if (sundryType != null && !sundryType.trim().isEmpty()) {
				sundryType = sundryType.trim();
			} else {
				return "Sundry Type is invalid";
			}
			HashMap<String, Object> unsHsbcValuesMap = new HashMap<String, Object>();
			// E selects the employee query in getUnsHsbcDetails and S the supplier query; any
			// other code returns without building a file.
			if (sundryType.equalsIgnoreCase("E") || sundryType.equalsIgnoreCase("S")) {

				unsHsbcValuesMap = getUnsHsbcDetails(tranID, sundryType, userInfo);
				System.out.println("unsHsbcValuesMap:::" + unsHsbcValuesMap);
			} else {
				result = "Sundry Type is other than Employee or Supplier";
				System.out.println(result + ",..." + sundryType);
				return result;
			}

			String netAmt = "";
			netAmt = dbAccessEJB.getDBColumnValue("MISC_PAYMENT", "NET_AMT", "TRAN_ID  = '" + escapeSqlLiteral(tranID) + "'", userInfo.getTransDB());
			BaseLogger.log("3", null, null, "Value of netAmt ... [" + netAmt + "]");
			if (netAmt.equalsIgnoreCase("0")) {
				return "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[Net Amount is 0.]]></RESULT></ROOT>";
			}
			
			// BANK_CODE is the paying bank from MISC_PAYMENT, not the payee's bank; its BANK row
			// holds the integration settings read next.
			String bankCode = E12GenericUtility.checkNull(unsHsbcValuesMap.get("BANK_CODE").toString());
			BaseLogger.log("3", null, null, "Inside UNSHSBCXML generateXML bankCode [" + bankCode + "]");

			String payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS", "BANK_CODE  = '" + escapeSqlLiteral(bankCode) + "'",
					userInfo.getTransDB());
			BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. payIntArgs[ " + payIntArgs + "]");

			// PAY_INT_ARGS holds JSON; the keys bank_specific_folder and
			// bank_specific_xml_template_file_name are read from it.
			JsonObject payIntArgsJSON = CommonMethods.parseJsonString(payIntArgs);

			String bankIntegrationFolder = CommonMethods.getValueFromJson(payIntArgsJSON, "bank_specific_folder");
			BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. bankIntegrationXMLFolder["
					+ bankIntegrationFolder + "]");
			// With a folder value of /data/bank, the template and output both live in
			// /data/bank/XML_files on a system whose separator is a slash.
			bankIntegrationFolder = bankIntegrationFolder + File.separator + "XML_files";

			/*
			 * The template is read from the XML_files folder and the filled copy is saved there under a generated name
			 */
			String bankIntegrationXMLTemplateFileName = CommonMethods.getValueFromJson(payIntArgsJSON,
					"bank_specific_xml_template_file_name");
			BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. bankIntegrationXMLTemplateFileName["
					+ bankIntegrationXMLTemplateFileName + "]");

			String sourceFilePath = bankIntegrationFolder + File.separator + bankIntegrationXMLTemplateFileName;
			BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. sourceFilePath[" + sourceFilePath + "]");

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Do not resolve external entities or DTDs from the template
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parsing a missing or malformed template throws, and the exception reaches the outer
			// catch and is rethrown as ITMException.
			Document doc = builder.parse(sourceFilePath);

			// The output name comes from CommonMethods.generateBankXMLName for this transaction,
			// with .xml appended, in the same folder as the template.
			String modifiedFileName = CommonMethods.generateBankXMLName(tranID);

			String destinationFilePath = bankIntegrationFolder + File.separator + modifiedFileName + ".xml";
			System.out.println("destinationFilePath [" + destinationFilePath + "]");

			LocalDate currentDate = LocalDate.now();
			// Create a DateTimeFormatter to specify the desired format
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
			// Format the date
			// The requested execution date is always the day the file is built, in yyyy-MM-dd
			// form.
			String refDate = currentDate.format(formatter);
			System.out.println("refDate [" + refDate + "]");

			String emailAddr = unsHsbcValuesMap.get("EMAIL_ADDR").toString();
			
			if (E12GenericUtility.checkNull(emailAddr).equalsIgnoreCase(""))
			{
				// No address is made up when the supplier or employee record has none;
				// RmtLctnElctrncAdr is then left empty.
				emailAddr = "";
			}

			// The address arrives as address lines, city and state joined with single spaces by
			// the SQL.
			String supplierAddress = unsHsbcValuesMap.get("SUPPLIER_ADDRESS").toString();

			// Only the first 16 characters are kept, so 12 Long Street Mumbai becomes 12 Long
			// Street M.
			if (supplierAddress.length() > 16) {
				supplierAddress = supplierAddress.substring(0, 16);
			}

			if (doc != null) {
				Element root = doc.getDocumentElement();
				// TRAN_ID fills the message id, payment information id, instruction id and
				// end-to-end id, so each file stands for exactly one payment.
				CommonMethods.modifyElementValue(root, "GrpHdr", "MsgId", unsHsbcValuesMap.get("TRAN_ID").toString());

				CommonMethods.modifyElementValue(root, "GrpHdr", "CreDtTm", getCurrentTimeStamp());

				CommonMethods.modifyElementValue(root, "Authstn", "Cd", "ILEV");

				// The transaction count is fixed at 1, and both CtrlSum fields and InstdAmt all
				// carry NET_AMT, so the control sums equal the single amount.
				CommonMethods.modifyElementValue(root, "GrpHdr", "NbOfTxs", "1");

				CommonMethods.modifyElementValue(root, "GrpHdr", "CtrlSum", unsHsbcValuesMap.get("NET_AMT").toString());

				CommonMethods.modifyElementValue(root, "InitgPty", "Nm", "SAMPLE COMPANY");

				CommonMethods.modifyElementValue(root, "PmtInf", "PmtInfId", unsHsbcValuesMap.get("TRAN_ID").toString());

				CommonMethods.modifyElementValue(root, "PmtInf", "PmtMtd", "TRF");

				CommonMethods.modifyElementValue(root, "PmtInf", "NbOfTxs", "1");

				CommonMethods.modifyElementValue(root, "PmtInf", "CtrlSum", unsHsbcValuesMap.get("NET_AMT").toString());

				CommonMethods.modifyElementValue(root, "PmtInf", "ReqdExctnDt", refDate);

				CommonMethods.modifyElementValue(root, "Dbtr", "Nm", "SAMPLE COMPANY");

				CommonMethods.modifyElementValue(root, "PstlAdr", "StrtNm", "Unit 1, Example Building, Sample Road", 0);

				CommonMethods.modifyElementValue(root, "PstlAdr", "PstCd", "000000", 0);

				CommonMethods.modifyElementValue(root, "PstlAdr", "TwnNm", "Sampletown", 0);

				CommonMethods.modifyElementValue(root, "PstlAdr", "CtrySubDvsn", "Sample State", 0);

				CommonMethods.modifyElementValue(root, "PstlAdr", "Ctry", "IN", 0);

				CommonMethods.modifyElementValue(root, "DbtrAcct", "Ccy", "INR");

				CommonMethods.modifyElementValue(root, "PstlAdr", "Ctry", "IN");

				CommonMethods.modifyElementValue(root, "PmtId", "InstrId", unsHsbcValuesMap.get("TRAN_ID").toString());
				CommonMethods.modifyElementValue(root, "PmtId", "EndToEndId", unsHsbcValuesMap.get("TRAN_ID").toString());
				
				CommonMethods.modifyElementValue(root, "SvcLvl", "Cd", "URNS");
				CommonMethods.modifyElementValue(root, "CtgyPurp", "Cd", "SUPP");

				CommonMethods.modifyElementValue(root, "Amt", "InstdAmt", unsHsbcValuesMap.get("NET_AMT").toString());

				// This element receives the beneficiary bank code; the bank name and IFSC are
				// written separately by modifyCdtrAgtValues.
				CommonMethods.modifyElementValue(root, "FinInstnId", "Nm", unsHsbcValuesMap.get("BANK_CODE__BEN").toString());

				CommonMethods.modifyElementValue(root, "PstlAdr", "Ctry", "IN", 1);

				CommonMethods.modifyElementValue(root, "Cdtr", "Nm", unsHsbcValuesMap.get("CHQ_NAME").toString());

				CommonMethods.modifyElementValue(root, "Cdtr", "StrtNm", supplierAddress, 0);

				CommonMethods.modifyElementValue(root, "PstlAdr", "Ctry", "IN", 1);

				CommonMethods.modifyElementValue(root, "CdtrAcct", "Nm", unsHsbcValuesMap.get("CHQ_NAME").toString());

				// The beneficiary account number comes from SUPPLIER_BANK for suppliers or
				// EMPLOYEE.BANK_ACCT for employees, depending on which query ran.
				CommonMethods.modifyIdValue(root, unsHsbcValuesMap.get("BANK_ACCT_NO__BEN").toString(), 0);
				
				CommonMethods.modifyCdtrAgtValues(root, unsHsbcValuesMap.get("IFSC").toString(), 
						unsHsbcValuesMap.get("BANK_NAME").toString());
				
				CommonMethods.modifyElementValue(root, "RltdRmtInf", "RmtLctnMtd", "EMAL");
				// The value may be empty when the payee record has no email.
				CommonMethods.modifyElementValue(root, "RltdRmtInf", "RmtLctnElctrncAdr", emailAddr);
				
				// Bill number and date come from CommonMethods.getBillNoAndBillDate for this
				// transaction and fill the referred document fields.
				HashMap<String, String> billNoAndBillDateRes = CommonMethods.getBillNoAndBillDate(tranID, userInfo);
				String billNo = billNoAndBillDateRes.get("BILL_NO");
				String billDate = billNoAndBillDateRes.get("BILL_DATE");
				
				CommonMethods.modifyElementValue(root, "RfrdDocInf", "Nb", billNo );
				CommonMethods.modifyElementValue(root, "RfrdDocInf", "RltdDt", billDate);
				
				// Each of these three fields carries NET_AMT behind a fixed prefix; for an amount
				// of 1500.00 the first becomes /AMNT/1500.00.
				CommonMethods.modifyElementValue(root, "CdOrPrtry", "Prtry",  "/AMNT/" + unsHsbcValuesMap.get("NET_AMT").toString());
				CommonMethods.modifyElementValue(root, "CdtrRefInf", "Ref", "/TDSA/" + unsHsbcValuesMap.get("NET_AMT").toString());
				CommonMethods.modifyElementValue(root, "Strd", "AddtlRmtInf", "/NAMT/" + unsHsbcValuesMap.get("NET_AMT").toString());
				
				// The success text is set only after the filled document has been saved to
				// destinationFilePath; an exception from saving skips it.
				CommonMethods.saveChanges(doc, destinationFilePath);
				result = "XML modified successfully!";
				System.out.println(result);
			} else {
				result = "Failed to read XML file.";
				System.out.println(result);
			}
		}

		catch (Exception e) {

			BaseLogger.log("3", null, null, "Exception. [" + E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);

		}
		return result;

	}

	

	/**
	 * Opens its own connection on the user's transDB through ConnDriver and closes it before
	 * returning. Returns column name to value for the first result row only, or an empty map when
	 * no row matches; any failure is rethrown as SQLException.
	 */
	private HashMap<String, Object> getUnsHsbcDetails(String tranID, String sundryType, UserInfoBean userInfo)
			throws SQLException {
		HashMap<String, Object> unshsbcDetails = new HashMap<String, Object>();
		System.out.println("Inside getUnsHsbcDetails tranID: [" + tranID + "]");
		System.out.println("Inside getUnsHsbcDetails : [" + userInfo + "]");
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			ConnDriver connDriver = new ConnDriver();
			connection = connDriver.getConnectDB(userInfo.getTransDB());
			// Supplier query: only bank rows with ACTIVE_YN and CONFIRMED both Y qualify, and the
			// rows are ordered by VALID_UPTO descending. The join on MISC_PAYDET can repeat a row
			// once per detail line.
			String unsHsbcSQL = "SELECT\n" + "    PAY.TRAN_ID,\n" + "    PAY.REF_DATE,\n" + "    PAY.NET_AMT,\n"
					+ "    PAY.SUNDRY_CODE,\n" + "    PAY.SUNDRY_TYPE,\n" + "    PAY.BANK_CODE,\n"
					+ "    PAYBANK.AC_NO,    \n" + "    SUPPBANK.BANK_NAME,\n" + "    S.ADDR1\n" + "    || ' '\n"
					+ "    || S.ADDR2\n" + "    || ' '\n" + "    || S.ADDR3\n" + "    || ' '\n" + "    || S.CITY\n"
					+ "    || ' '\n" + "    || S.STATE_CODE AS SUPPLIER_ADDRESS,\n" + "    S.CHQ_NAME,\n"
					+ "    S.EMAIL_ADDR,\n" + "    SB.BANK_ACCT_NO__BEN,\n" + "    SB.BANK_CODE__BEN,    \n"
					+ "    SB.IFSC\n" + "FROM\n" + "    MISC_PAYMENT  PAY,\n" + "    MISC_PAYDET   PAYDET,\n"
					+ "    BANK          PAYBANK,\n" + "    SUPPLIER      S,\n" + "    SUPPLIER_BANK SB,\n" + "    BANK SUPPBANK\n"
					+ "WHERE\n" + "        PAY.TRAN_ID = ?\n" + "    AND SB.ACTIVE_YN = 'Y'\n"
					+ "    AND SB.CONFIRMED = 'Y'\n" + "    AND PAY.TRAN_ID = PAYDET.TRAN_ID\n"
					+ "    AND PAY.BANK_CODE = PAYBANK.BANK_CODE\n" + "    AND PAY.SUNDRY_CODE = S.SUPP_CODE\n"
					+ "    AND S.SUPP_CODE = SB.SUPP_CODE\n" + "    AND SB.BANK_CODE__BEN = SUPPBANK.BANK_CODE\n"
					+ "ORDER BY\n" + "    SB.VALID_UPTO DESC";

			if (sundryType.equalsIgnoreCase("E")) {
				// Employee query: the aliases give the same column names the supplier query
				// produces (SUPPLIER_ADDRESS, CHQ_NAME, EMAIL_ADDR, BANK_ACCT_NO__BEN,
				// BANK_CODE__BEN), so generateBankSpecificXML reads both through the same map
				// keys. DISTINCT collapses repeats from the detail join.
				unsHsbcSQL = "SELECT DISTINCT\n" + "    PAY.TRAN_ID,\n" + "    PAY.REF_DATE,\n" + "    PAY.NET_AMT,\n"
						+ "    PAY.SUNDRY_CODE,\n" + "    PAY.SUNDRY_TYPE,\n" + "    PAY.BANK_CODE,\n"
						+ "    PAYBANK.AC_NO,\n" + "    EMPBANK.BANK_NAME,\n" + "    EMP.CUR_ADD1\n" + "    || ' '\n"
						+ "    || EMP.CUR_ADD2\n" + "    || ' '\n" + "    || EMP.CUR_ADD3\n" + "    || ' '\n"
						+ "    || EMP.CUR_STATE AS SUPPLIER_ADDRESS,\n" + "    EMP.EMP_FNAME\n" + "    || ' '\n"
						+ "    || EMP.EMP_MNAME\n" + "    || ' '\n" + "    || EMP.EMP_LNAME AS CHQ_NAME,\n"
						+ "    EMP.EMAIL_ID_OFF as EMAIL_ADDR,\n" + "    EMP.BANK_ACCT AS BANK_ACCT_NO__BEN,\n"
						+ "    EMP.BANK_CODE AS BANK_CODE__BEN,\n" + "    EMP.IFSC\n" + "FROM\n"
						+ "    MISC_PAYMENT PAY,\n" + "    MISC_PAYDET  PAYDET,\n" + "    BANK         PAYBANK,\n"
						+ "    EMPLOYEE     EMP,\n" + "    BANK         EMPBANK\n" + "    \n" + "WHERE\n"
						+ "        PAY.TRAN_ID = ?\n" + "    AND PAY.TRAN_ID = PAYDET.TRAN_ID\n"
						+ "    AND PAY.BANK_CODE = PAYBANK.BANK_CODE\n" + "    AND PAY.SUNDRY_CODE = EMP.EMP_CODE\n"
						+ "    AND EMPBANK.BANK_CODE = EMP.BANK_CODE";

			}
			

			pstmt = connection.prepareStatement(unsHsbcSQL);
			// The transaction id is bound as a parameter here, so this query needs no quote
			// escaping.
			pstmt.setString(1, tranID);

			rs = pstmt.executeQuery();

			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();

			// Bank rows come newest VALID_UPTO first, so only the first row is read.
			if (rs.next()) {
				for (int i = 1; i <= columnCount; i++) {
					String columnName = metaData.getColumnName(i);
					// Values are read as strings whatever their column type.
					String columnValue = rs.getString(i);
					
					// Non-null values are trimmed and SQL NULL is stored as a single space, so a
					// found row never yields a null map value; a NULL EMAIL_ADDR becomes a single
					// space.
					if (columnValue!=null)
					{
						columnValue = columnValue.trim();
					}
					else
					{
						columnValue = " ";
					}
					
					unshsbcDetails.put(columnName, columnValue);
				}
				System.out.println("Row Data unshsbcDetails Hashmap: " + unshsbcDetails);
			}

		}

		catch (Exception exp) {
			// Passed on, so that generateBankSpecificXML fails with this cause in its ITMException
			exp.printStackTrace();
			// The original exception becomes the cause of the SQLException, and
			// generateBankSpecificXML then wraps it again in ITMException.
			throw new SQLException(exp);
		}

		finally {

			// The result set, statement and connection are closed in that order, and only when a
			// connection was obtained.
			if (connection != null) {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			}

		}

		return unshsbcDetails;
	}

	/**
	 * Local time with seconds precision and no fraction or zone offset, in the form
	 * yyyy-MM-ddTHH:mm:ss; used for the CreDtTm header field.
	 */
	public static String getCurrentTimeStamp() {
		LocalDateTime currentDateTime = LocalDateTime.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
		return currentDateTime.format(formatter);
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// A null value passes through as null instead of being replaced.
		return value == null ? null : value.replace("'", "''");
	}

}
