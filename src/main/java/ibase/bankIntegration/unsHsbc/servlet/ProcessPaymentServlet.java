/*
 * Handles a POST that uploads a bank's pending payment XML to SFTP and returns the outcome as a
 * JSON message. doPost reads the bank's PAY_INT_ARGS JSON from the BANK table, using the session
 * user's transaction database. From that JSON it takes the uploader schedule id, which it passes
 * to ScheduledSFTPUploader, and the bank-specific folder, which holds the daily log. The
 * uploader's result string decides which file name gets logged, and every call appends one log
 * line before the response is written.
 */
package ibase.bankIntegration.unsHsbc.servlet;

import ibase.bankIntegration.CommonMethods;
import ibase.bankIntegration.scheduledSFTP.ScheduledSFTPUploader;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.json.JsonObject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessPaymentServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	E12GenericUtility genericUtility = new E12GenericUtility();

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		BaseLogger.log("3", null, null, "Inside the ProcessPaymentServlet => ");
		HttpSession session = request.getSession();
		// Each request keeps its own user; the servlet instance is shared by all requests
		UserInfoBean userInfo = (UserInfoBean) session.getAttribute("USER_INFO");
		BaseLogger.log("3", null, null, "Inside the ProcessPaymentServlet => [" + userInfo + "]");
		String bankCode = request.getParameter("BANK_CODE");

		BaseLogger.log("3", null, null, "Inside the ProcessPaymentServlet => bankCode[" + bankCode + "]");

		response.setContentType("application/json");
		JSONObject jsonResponse = new JSONObject();
		DBAccessEJB dbAccessEJB = new DBAccessEJB();
		ScheduledSFTPUploader scheduledSFTPUploader = new ScheduledSFTPUploader();

		String payIntArgs = "";
		try {
			// Escape quotes so the request parameter cannot alter the where clause
			String safeBankCode = bankCode == null ? null : bankCode.replace("'", "''");
			// Any lookup failure is rethrown as a ServletException, so no upload runs and no JSON
			// body is sent.
			payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS", "BANK_CODE  = '" + safeBankCode + "'", userInfo.getTransDB());

		} catch (RemoteException | ITMException e1) {
			e1.printStackTrace();
			throw new ServletException(e1);
		}

		BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. payIntArgs[ " + payIntArgs + "]");

		JsonObject payIntArgsJSON = CommonMethods.parseJsonString(payIntArgs);
		// The key read here is uploader_scheduler_id; the same parsed JSON later supplies
		// bank_specific_folder.
		String uploaderScheduleId = CommonMethods.getValueFromJson(payIntArgsJSON, "uploader_scheduler_id");

		BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. uploaderScheduleId[ " + uploaderScheduleId + "]");

		String uploadFileToSFTPresult = "";

		uploadFileToSFTPresult = scheduledSFTPUploader.uploadFileToSFTP(bankCode, userInfo, uploaderScheduleId);

		BaseLogger.log("3", null, null, "Inside the ProcessPaymentServlet => uploadFileToSFTPresult[" + uploadFileToSFTPresult + "]");

		String logFileName = "";
		String fileName = "";
		// The match ignores case but needs the exact whole message. Any other result is read as
		// text ending in a colon, a space and a file name, so "Uploaded file: PAY_01.xml" gives
		// "PAY_01.xml".
		if (!uploadFileToSFTPresult.equalsIgnoreCase("No XML files found in the specified directory.")) {
			fileName = uploadFileToSFTPresult.substring(uploadFileToSFTPresult.lastIndexOf(":") + 2);
			System.out.println("Filename: " + fileName);
		}else {
			// In this case fileName stays empty, so the log line records no consolidated file
			// name.
			uploadFileToSFTPresult = "There are no transactions to process.";
		}

		// Log file, for every call
		String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		String localFolderPath = CommonMethods.getValueFromJson(payIntArgsJSON, "bank_specific_folder");
		String logFilePath = localFolderPath + File.separator + "Log";

		File logDirectory = new File(logFilePath);
		if (!logDirectory.exists()) {
			logDirectory.mkdirs();
		}

		// The yyyyMMdd stamp gives one log file per calendar day, named logfile_ plus eight
		// digits, so all calls on the same day share one file.
		logFileName = logFilePath + File.separator + "logfile_" + timestamp + ".txt";
		
		try {
			jsonResponse.put("message", "Processing result: " + uploadFileToSFTPresult);
			// The log call sits after the put in the same try, so a JSONException from put skips
			// logging for that call.
			logServletCall(request, userInfo, logFileName, fileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PrintWriter out = response.getWriter();
		out.print(jsonResponse.toString());
		out.flush();

	}
	/**
	 * Appends one line with the current time, the remote address, the user's login code and the
	 * consolidated file name. An IOException is printed and swallowed, so a logging failure never
	 * changes the response.
	 */
	private void logServletCall(HttpServletRequest request, UserInfoBean userInfo, String logFilePath,
			String consolidatedFileName) {
		// The FileWriter is opened with append set to true, so each call adds a line to that day's
		// file instead of overwriting it.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFilePath, true))) {
			File logFile = new File(logFilePath);
			if (!logFile.exists())
				logFile.createNewFile();
			String logEntry = LocalDateTime.now() + " - JSP called from IP:" + request.getRemoteAddr() + " User Code: " + userInfo.getLoginCode() + " Consolidated XML File Name: " + consolidatedFileName;
			writer.write(logEntry + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
