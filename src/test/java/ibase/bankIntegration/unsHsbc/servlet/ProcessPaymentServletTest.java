/*
 * Calls ProcessPaymentServlet.doPost with Mockito mocks for the request, session and response,
 * against fresh sample data and a freshly started SFTP server. The user comes from the USER_INFO
 * session attribute and the bank code from the BANK_CODE parameter. The test reads the "message"
 * field of the JSON body. The checks cover the upload result, the line written to the bank
 * folder's daily log, and that two overlapping posts to one servlet instance each log their own
 * user.
 */
package ibase.bankIntegration.unsHsbc.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ibase.bankIntegration.SampleData;
import ibase.ejb.CommonDBAccessEJB;
import ibase.utility.UserInfoBean;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.sshd.server.SshServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;

class ProcessPaymentServletTest {

	SshServer server;

	@BeforeEach
	void start() throws Exception {
		SampleData.load();
		server = SampleData.startSftpServer();
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
	}

	static String post() throws Exception {
		return post(new ProcessPaymentServlet(), SampleData.USER, invocation -> "HSBC");
	}

	/**
	 * Because the bank code is an Answer, a test can run code at the moment the servlet reads
	 * BANK_CODE, for example pausing a post there.
	 */
	static String post(ProcessPaymentServlet servlet, UserInfoBean user, Answer<String> bankCode) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(request.getSession()).thenReturn(session);
		when(session.getAttribute("USER_INFO")).thenReturn(user);
		when(request.getParameter("BANK_CODE")).then(bankCode);
		when(request.getRemoteAddr()).thenReturn("127.0.0.1");
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		servlet.doPost(request, response);
		return new JSONObject(body.toString()).getString("message");
	}

	static String log() throws Exception {
		// The log file is named after the current day in yyyyMMdd form, inside the bank folder's
		// Log folder.
		return Files.readString(Path.of("target/test-run/hsbc/Log/logfile_"
				+ LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".txt"));
	}

	@Test
	void postUploadsThePendingPaymentsAndLogsTheCall() throws Exception {
		String message = post();
		String[] uploaded = SampleData.files(SampleData.SFTP_FOLDER);
		assertEquals(1, uploaded.length);
		assertEquals("Processing result: File uploaded successfully: " + uploaded[0], message);
		String log = log();
		// The logged line carries the mocked remote address, the login code and the consolidated
		// file name.
		assertTrue(log.contains("IP:127.0.0.1 User Code: ADMIN Consolidated XML File Name: " + uploaded[0]), log);

		// Every payment now has a BANK_TRANSFER_ID, so a second post finds nothing to send.
		assertEquals("Processing result: There are no transactions to process.", post());
	}

	@Test
	void postsAtOnceToTheSameServletKeepTheirOwnUser() throws Exception {
		ProcessPaymentServlet servlet = new ProcessPaymentServlet();
		CountDownLatch arrived = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// ADMIN's post waits after taking its user from the session while CLERK's post runs
		Future<String> first = Executors.newSingleThreadExecutor().submit(() -> post(servlet, SampleData.USER, invocation -> {
			// Signals that ADMIN's post has reached the BANK_CODE read, then holds it there for up
			// to 10 seconds.
			arrived.countDown();
			release.await(10, TimeUnit.SECONDS);
			return "HSBC";
		}));
		// CLERK posts only once ADMIN's post has taken its user from the session and is held.
		arrived.await(10, TimeUnit.SECONDS);
		post(servlet, new CommonDBAccessEJB().createUserInfo("CLERK"), invocation -> "HSBC");
		// Clearing P0001's transfer id gives the released ADMIN post a payment to upload after
		// CLERK's post has sent everything.
		SampleData.query("UPDATE MISC_PAYMENT SET BANK_TRANSFER_ID = NULL WHERE TRAN_ID = ?", "P0001");
		release.countDown();
		assertTrue(first.get(10, TimeUnit.SECONDS).startsWith("Processing result: File uploaded successfully: "));
		String log = log();
		// Finding both login codes in the log shows each post logged the user it read, not the
		// other post's.
		assertTrue(log.contains("User Code: CLERK Consolidated") && log.contains("User Code: ADMIN Consolidated"), log);
	}
}
