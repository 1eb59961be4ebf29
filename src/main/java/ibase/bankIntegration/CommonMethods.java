/*
 * Helpers for a bank payment integration: JSON lookups in a bank's settings, DOM edits that fill
 * in a pain.001 payment template, reading a payment's bill reference, and writing a document to a
 * file. uploadFileToSFTP puts these together. It reads the bank's PAY_INT_ARGS JSON, merges the
 * per-payment XML files into one consolidated file, and sends that file over SFTP with JSch. It
 * then stamps each payment with the file's name and deletes the merged files. The class has no
 * fields; every database method opens its own connection to the user's transaction database, so
 * the only state shared between calls is the files on disk.
 */
package ibase.bankIntegration;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

public class CommonMethods {

	public static JsonObject parseJsonString(String jsonString) {
		// The reader is closed by try-with-resources; readObject throws a JsonException when the
		// text is not a JSON object.
		try (JsonReader reader = Json.createReader(new StringReader(jsonString))) {
			return reader.readObject();
		}
	}

	// Returns "" when the key is missing or holds no string
	public static String getValueFromJson(JsonObject jsonObject, String key) {
		return jsonObject.getString(key, "");
	}

	public static void modifyElementValue(Element root, String parentTag, String childTag, String value) {
		// Shorthand for the first occurrence of the parent element, index 0.
		modifyElementValue(root, parentTag, childTag, value, 0);
	}

	/*
	 * The index picks the occurrence of the parent element; the child is the first element of that
	 * name below it. A template that lacks the element is left as it is.
	 */
	public static void modifyElementValue(Element root, String parentTag, String childTag, String value, int index) {
		// getElementsByTagName searches all descendants in document order, not just direct
		// children; item gives null once the index passes the last match.
		Element parent = (Element) root.getElementsByTagName(parentTag).item(index);
		// The child search also covers all descendants, so the first matching element at any depth
		// below the parent is used.
		Node child = parent == null ? null : parent.getElementsByTagName(childTag).item(0);
		if (child == null) {
			// The miss is only logged, so callers cannot tell from the return whether the value
			// was set.
			BaseLogger.log("3", null, null, "CommonMethods.modifyElementValue no " + parentTag + "[" + index + "]/" + childTag);
			return;
		}
		// setTextContent replaces every child of the element with one text node, so nested
		// elements inside it are dropped.
		child.setTextContent(value);
	}

	// Sets the account number of the creditor account at that index
	public static void modifyIdValue(Element root, String accountNo, int index) {
		// Starting from Othr reaches the inner Id of CdtrAcct/Id/Othr/Id rather than the outer Id
		// that wraps Othr.
		modifyElementValue((Element) root.getElementsByTagName("CdtrAcct").item(index), "Othr", "Id", accountNo);
	}

	public static void modifyCdtrAgtValues(Element root, String ifsc, String bankName) {
		// Only the document's first CdtrAgt is changed, and both values go under its first
		// FinInstnId.
		Element creditorAgent = (Element) root.getElementsByTagName("CdtrAgt").item(0);
		modifyElementValue(creditorAgent, "FinInstnId", "MmbId", ifsc);
		modifyElementValue(creditorAgent, "FinInstnId", "Nm", bankName);
	}

	// Bill number and date (yyyy-MM-dd) of the payment's first detail line; an empty map when it has none
	public static HashMap<String, String> getBillNoAndBillDate(String tranID, UserInfoBean userInfo) throws Exception {
		HashMap<String, String> billNoAndBillDate = new HashMap<String, String>();
		try (Connection connection = new ConnDriver().getConnectDB(userInfo.getTransDB());
				PreparedStatement pstmt = connection.prepareStatement("SELECT BILL_NO, BILL_DATE FROM MISC_PAYDET WHERE TRAN_ID = ?")) {
			pstmt.setString(1, tranID);
			ResultSet rs = pstmt.executeQuery();
			// Only one row is read, and the query has no ORDER BY.
			if (rs.next()) {
				Date billDate = rs.getDate("BILL_DATE");
				billNoAndBillDate.put("BILL_NO", rs.getString("BILL_NO"));
				// A null BILL_DATE becomes "" rather than "null"; BILL_NO is stored as read.
				billNoAndBillDate.put("BILL_DATE", billDate == null ? "" : billDate.toString());
			}
		}
		return billNoAndBillDate;
	}

	public static void saveChanges(Document doc, String filePath) throws Exception {
		// Uses the default identity transformer with no indentation set, and overwrites any file
		// at the path; the folder must already exist.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(filePath)));
	}

	// The name starts with the transaction id, which is how the uploader finds a payment's file, and ends with the time
	public static String generateBankXMLName(String tranID) {
		// The timestamp has one-second precision, so "P0001" becomes "P0001_" plus 14 digits, and
		// two calls in the same second give the same name.
		return tranID + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
	}

	/*
	 * Consolidates the bank's payment files in XML_files (all but the template) into one pain.001
	 * file in the Consolidated folder and uploads it to the SFTP server that PAY_INT_ARGS names. After
	 * the upload the payments get the file's name as BANK_TRANSFER_ID and their files are removed.
	 */
	public String uploadFileToSFTP(String bankCode, UserInfoBean userInfo) throws Exception {
		BaseLogger.log("3", null, null, "Inside CommonMethods.uploadFileToSFTP bankCode[" + bankCode + "]");
		JsonObject payIntArgsJSON;
		try (Connection connection = new ConnDriver().getConnectDB(userInfo.getTransDB());
				PreparedStatement pstmt = connection.prepareStatement("SELECT PAY_INT_ARGS FROM BANK WHERE BANK_CODE = ?")) {
			pstmt.setString(1, bankCode);
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			// PAY_INT_ARGS holds a JSON object carrying the folder, the template name and the
			// sftp_ keys read below.
			payIntArgsJSON = parseJsonString(rs.getString("PAY_INT_ARGS"));
		}
		String bankFolder = getValueFromJson(payIntArgsJSON, "bank_specific_folder");
		String templateFileName = getValueFromJson(payIntArgsJSON, "bank_specific_xml_template_file_name");
		// listFiles gives null when XML_files is missing, and the next check treats that like an
		// empty folder.
		File[] files = new File(bankFolder, "XML_files").listFiles((dir, name) -> name.endsWith(".xml") && !name.equals(templateFileName));
		if (files == null || files.length == 0) {
			return "No XML files found in the specified directory.";
		}
		// Sorting by name makes the base document the lowest name, for example a P0001_ file ahead
		// of a P0002_ file.
		Arrays.sort(files);

		// The first file takes in the payment information blocks of the others
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document consolidated = builder.parse(files[0]);
		Element root = consolidated.getDocumentElement();
		Node initiation = root.getElementsByTagName("CstmrCdtTrfInitn").item(0);
		for (int i = 1; i < files.length; i++) {
			// Only the first PmtInf of each other file is taken. importNode with deep copy is
			// needed because a node from another Document cannot be appended directly.
			initiation.appendChild(consolidated.importNode(builder.parse(files[i]).getElementsByTagName("PmtInf").item(0), true));
		}
		List<String> tranIds = new ArrayList<String>();
		BigDecimal ctrlSum = BigDecimal.ZERO;
		// This list covers the merged tree, so it holds the base file's own PmtInf plus each
		// appended one.
		NodeList paymentInfos = root.getElementsByTagName("PmtInf");
		for (int i = 0; i < paymentInfos.getLength(); i++) {
			Element paymentInfo = (Element) paymentInfos.item(i);
			tranIds.add(paymentInfo.getElementsByTagName("PmtInfId").item(0).getTextContent());
			// BigDecimal keeps the sum exact: 1500.50 + 2400 gives 3900.50.
			ctrlSum = ctrlSum.add(new BigDecimal(paymentInfo.getElementsByTagName("CtrlSum").item(0).getTextContent()));
		}
		// The message id and the file name share one value: the bank code, "_pain001_", then 14
		// digits.
		String consolidatedName = generateBankXMLName(bankCode + "_pain001");
		modifyElementValue(root, "GrpHdr", "MsgId", consolidatedName);
		// NbOfTxs counts CdtTrfTxInf elements across the whole merged document, not payment
		// blocks.
		modifyElementValue(root, "GrpHdr", "NbOfTxs", String.valueOf(root.getElementsByTagName("CdtTrfTxInf").getLength()));
		// toPlainString keeps exponent notation out of the XML.
		modifyElementValue(root, "GrpHdr", "CtrlSum", ctrlSum.toPlainString());
		File consolidatedFile = new File(bankFolder + File.separator + "Consolidated", consolidatedName + ".xml");
		// mkdirs is needed because saveChanges does not create folders.
		consolidatedFile.getParentFile().mkdirs();
		saveChanges(consolidated, consolidatedFile.getPath());
		BaseLogger.log("3", null, null, "Consolidated " + tranIds + " into [" + consolidatedFile + "]");

		Session session = null;
		try {
			session = new JSch().getSession(getValueFromJson(payIntArgsJSON, "sftp_user"), getValueFromJson(payIntArgsJSON, "sftp_host"),
					Integer.parseInt(getValueFromJson(payIntArgsJSON, "sftp_port")));
			session.setPassword(getValueFromJson(payIntArgsJSON, "sftp_password"));
			session.setConfig("StrictHostKeyChecking", "no");
			// Password authentication happens here, and a refused login throws at this point.
			session.connect();
			ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			channel.cd(getValueFromJson(payIntArgsJSON, "sftp_remote_folder"));
			channel.put(consolidatedFile.getPath(), consolidatedFile.getName());
			channel.disconnect();
		} catch (Exception e) {
			BaseLogger.log("3", null, null, "SFTP upload failed [" + e + "]");
			// Returning here skips the BANK_TRANSFER_ID update and the deletions, so the payment
			// files remain for the next run while the consolidated file stays in Consolidated.
			return "SFTP upload failed: " + e.getMessage();
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}

		try (Connection connection = new ConnDriver().getConnectDB(userInfo.getTransDB());
				PreparedStatement pstmt = connection.prepareStatement("UPDATE MISC_PAYMENT SET BANK_TRANSFER_ID = ? WHERE TRAN_ID = ?")) {
			// The ids are the PmtInfId texts, so each block's PmtInfId must equal its payment's
			// TRAN_ID for the update to match a row.
			for (String tranId : tranIds) {
				pstmt.setString(1, consolidatedFile.getName());
				pstmt.setString(2, tranId);
				pstmt.executeUpdate();
			}
		}
		for (File file : files) {
			// Only files listed at the start of this run are deleted; a file written afterwards
			// waits for the next run.
			file.delete();
		}
		return "File uploaded successfully: " + consolidatedFile.getName();
	}
}
