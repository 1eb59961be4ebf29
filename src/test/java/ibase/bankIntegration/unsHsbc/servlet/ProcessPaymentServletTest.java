package ibase.bankIntegration.unsHsbc.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ibase.bankIntegration.SampleData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.sshd.server.SshServer;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProcessPaymentServletTest {

	static String post() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(request.getSession()).thenReturn(session);
		when(session.getAttribute("USER_INFO")).thenReturn(SampleData.USER);
		when(request.getParameter("BANK_CODE")).thenReturn("HSBC");
		when(request.getRemoteAddr()).thenReturn("127.0.0.1");
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		new ProcessPaymentServlet().doPost(request, response);
		return new JSONObject(body.toString()).getString("message");
	}

	@Test
	void postUploadsThePendingPaymentsAndLogsTheCall() throws Exception {
		SampleData.load();
		SshServer server = SampleData.startSftpServer();
		try {
			String message = post();
			String[] uploaded = SampleData.files(SampleData.SFTP_FOLDER);
			assertEquals(1, uploaded.length);
			assertEquals("Processing result: File uploaded successfully: " + uploaded[0], message);
			String log = Files.readString(Path.of("target/test-run/hsbc/Log/logfile_"
					+ LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".txt"));
			assertTrue(log.contains("IP:127.0.0.1 User Code: ADMIN Consolidated XML File Name: " + uploaded[0]), log);

			assertEquals("Processing result: There are no transactions to process.", post());
		} finally {
			server.stop();
		}
	}
}
