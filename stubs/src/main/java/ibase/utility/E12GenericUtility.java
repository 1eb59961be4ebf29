package ibase.utility;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Stand-in for the ERP platform's generic utility: the XML, text and parameter helpers that the
 * bank integration calls.
 */
public class E12GenericUtility {

	public Document parseString(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public String serializeDom(Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	/** Null becomes "", anything else is trimmed. */
	public static String checkNull(String value) {
		return value == null ? "" : value.trim();
	}

	public static String getStackTrace(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** The extra parameters are name=value pairs joined by '&'; returns "" when the name is absent. */
	public String getValueFromXTRA_PARAMS(String xtraParams, String name) {
		for (String pair : checkNull(xtraParams).split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			if (nameAndValue.length == 2 && nameAndValue[0].trim().equals(name)) {
				return nameAndValue[1].trim();
			}
		}
		return "";
	}
}
