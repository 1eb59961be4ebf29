/*
 * Runs ScheduledSFTPUploader against freshly loaded sample data and an SFTP server started for
 * each test on a free port. The tests check that the job rebuilds only the payment files still
 * missing and uploads one consolidated file. They also check that the paid transactions get that
 * file's name as BANK_TRANSFER_ID and that a refused login leaves both files and payments as they
 * were.
 */
package ibase.bankIntegration.scheduledSFTP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.bankIntegration.SampleData;
import ibase.bankIntegration.unsHsbc.UNSHSBC;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScheduledSFTPUploaderTest {

	static final String TRANSFER_ID = "SELECT BANK_TRANSFER_ID FROM MISC_PAYMENT WHERE TRAN_ID = ?";

	SshServer server;

	@BeforeEach
	void start() throws Exception {
		SampleData.load();
		server = SampleData.startSftpServer();
	}

	@AfterEach
	void stop() throws Exception {
		// Stopping after each test frees the port and the server even when an assertion fails.
		server.stop();
	}

	static String upload() {
		return new ScheduledSFTPUploader().uploadFileToSFTP("HSBC", SampleData.USER, "SFTP_HSBC");
	}

	static String uploaded() throws Exception {
		String[] files = SampleData.files(SampleData.SFTP_FOLDER);
		// Requiring exactly one file lets a later call prove that no second upload arrived.
		assertEquals(1, files.length);
		return Files.readString(SampleData.SFTP_FOLDER.resolve(files[0]));
	}

	@Test
	void scheduleRegeneratesMissingFilesAndUploadsThemOnce() throws Exception {
		new ScheduledSFTPUploader().schedule(Files.readString(Path.of("stubs/schedule.xml")));
		String xml = uploaded();
		String fileName = SampleData.files(SampleData.SFTP_FOLDER)[0];
		// The sample amounts 1500.50 and 2400 add up to 3900.50 across 2 transactions; the string
		// also fixes the layout between the two header elements.
		assertTrue(xml.contains("<NbOfTxs>2</NbOfTxs>\n\t\t\t<CtrlSum>3900.50</CtrlSum>"), xml);
		assertTrue(xml.contains("<PmtInfId>P0001</PmtInfId>") && xml.contains("<PmtInfId>P0002</PmtInfId>"), xml);
		assertEquals(fileName, SampleData.query(TRANSFER_ID, "P0001"));
		assertEquals(fileName, SampleData.query(TRANSFER_ID, "P0002"));
		// After a successful upload only the template is left.
		assertArrayEquals(new String[] { "HSBC_pain001_template.xml" }, SampleData.files(SampleData.XML_FILES));

		// a second run has nothing left to send
		assertEquals("No XML files found in the specified directory.", upload());
		// Still one file on the server, so the second run sent nothing.
		uploaded();
	}

	@Test
	void onlyTheMissingFileIsRegenerated() throws Exception {
		// P0001's file already exists, so only P0002's should be rebuilt, and the total count must
		// still be 2.
		new UNSHSBC().actionHandler("P0001", "loginCode=ADMIN", null);
		// a confirmed payment with a negative amount is not counted, so its file is not missing
		SampleData.query("UPDATE MISC_PAYMENT SET CONFIRMED = ?, NET_AMT = ?, CONF_DATE = ? WHERE TRAN_ID = ?", "Y", -100,
				Timestamp.valueOf("2026-12-01 12:00:00"), "P0003");
		String result = upload();
		String xml = uploaded();
		assertTrue(result.endsWith(": " + SampleData.files(SampleData.SFTP_FOLDER)[0]), result);
		assertTrue(xml.contains("<NbOfTxs>2</NbOfTxs>"), xml);
	}

	@Test
	void refusedLoginKeepsFilesAndPayments() throws Exception {
		// Changing the password stored in PAY_INT_ARGS makes the server refuse the login.
		SampleData.query("UPDATE BANK SET PAY_INT_ARGS = REPLACE(PAY_INT_ARGS, 'bank-secret', ?)", "wrong");
		assertTrue(upload().startsWith("SFTP upload failed: "));
		assertEquals(0, SampleData.files(SampleData.SFTP_FOLDER).length);
		// Three files: the template plus the two rebuilt payment files, which are kept because the
		// upload failed.
		assertEquals(3, SampleData.files(SampleData.XML_FILES).length);
		assertNull(SampleData.query(TRANSFER_ID, "P0001"));
	}
}
