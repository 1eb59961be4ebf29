/*
 * Runs the UNSHSBC screen action on the sample payments. An accepted payment produces one XML file
 * in XML_files, built from the template and named after its transaction id, with its amount,
 * creditor, bank and bill fields filled in. Refused payments produce no file. Each test reloads
 * the sample data, so XML_files starts with only the template.
 */
package ibase.bankIntegration.unsHsbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.bankIntegration.SampleData;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UNSHSBCTest {

	static final String[] TEMPLATE_ONLY = { "HSBC_pain001_template.xml" };

	@BeforeEach
	void load() throws Exception {
		SampleData.load();
	}

	static String result(String tranId) throws Exception {
		String response = new UNSHSBC().actionHandler(tranId, "loginCode=ADMIN", null);
		// The message sits in the response's last CDATA section; "[CDATA[" is 7 characters long,
		// hence the +7.
		return response.substring(response.lastIndexOf("[CDATA[") + 7, response.lastIndexOf("]]>"));
	}

	static String generatedFile(String tranId) throws Exception {
		String[] files = SampleData.files(SampleData.XML_FILES);
		// The template's name sorts before any name starting with P, so after sorting the
		// generated file is always the second entry.
		assertEquals(2, files.length);
		assertTrue(files[1].startsWith(tranId + "_") && files[1].endsWith(".xml"), files[1]);
		return Files.readString(SampleData.XML_FILES.resolve(files[1]));
	}

	@Test
	void supplierPaymentIsWrittenFromTheTemplate() throws Exception {
		assertEquals("Transaction specific XML generated.", result("P0001"));
		String xml = generatedFile("P0001");
		// The amount keeps two decimals and carries the currency as an attribute.
		assertTrue(xml.contains("<InstdAmt Ccy=\"INR\">1500.50</InstdAmt>"), xml);
		assertTrue(xml.contains("<Cdtr><Nm>Acme Traders</Nm><PstlAdr><StrtNm>12 Main Street P</StrtNm><Ctry>IN</Ctry>"), xml);
		assertTrue(xml.contains("<Dbtr>\n\t\t\t\t<Nm>SAMPLE COMPANY</Nm>\n\t\t\t\t<PstlAdr><StrtNm>Unit 1, Example Building, Sample Road</StrtNm>"), xml);
		// The supplier has two bank rows: the one valid longest is paid
		assertTrue(xml.contains("<CdtrAcct><Id><Othr><Id>333300004444</Id></Othr></Id><Nm>Acme Traders</Nm>"), xml);
		assertTrue(xml.contains("<MmbId>ICIC0000002</MmbId></ClrSysMmbId><Nm>ICICI Bank</Nm>"), xml);
		assertTrue(xml.contains("<Nb>INV-7781</Nb><RltdDt>2026-11-20</RltdDt>"), xml);
		assertTrue(xml.contains("<RmtLctnElctrncAdr>accounts@acme.example</RmtLctnElctrncAdr>"), xml);
	}

	@Test
	void employeePaymentIsReadFromTheEmployee() throws Exception {
		assertEquals("Transaction specific XML generated.", result("P0002"));
		String xml = generatedFile("P0002");
		// The amount is written without decimals here, just as it was read.
		assertTrue(xml.contains("<InstdAmt Ccy=\"INR\">2400</InstdAmt>"), xml);
		assertTrue(xml.contains("<CdtrAcct><Id><Othr><Id>555500006666</Id></Othr></Id><Nm>Asha  Rao</Nm>"), xml);
		assertTrue(xml.contains("<MmbId>SBIN0000003</MmbId></ClrSysMmbId><Nm>State Bank</Nm>"), xml);
		assertTrue(xml.contains("<Nb>EXP-0042</Nb><RltdDt>2026-11-25</RltdDt>"), xml);
		// the employee has no e-mail address, and none is made up
		assertTrue(xml.contains("<RmtLctnMtd>EMAL</RmtLctnMtd><RmtLctnElctrncAdr/>"), xml);
	}

	@Test
	void refusedPaymentsWriteNoFile() throws Exception {
		// P0003 is refused for a zero net amount, and P0004 because it has already been processed.
		assertEquals("Net Amount is 0.", result("P0003"));
		assertEquals("Payment already has been processed.", result("P0004"));
		// cash, and a sundry type other than employee or supplier
		assertEquals("Error in generating transaction specific XML.", result("P0005"));
		assertEquals("Error in generating transaction specific XML.", result("P0006"));
		// None of the four refused payments leaves a file behind.
		assertArrayEquals(TEMPLATE_ONLY, SampleData.files(SampleData.XML_FILES));
	}
}
