package com.me.helpdesk.util;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads XML files and strings into DOM elements. Every method answers null (or its input) rather
 * than throwing.
 */
public class HelpDeskXmlUtil {

	private static Logger logger = Logger.getLogger("CMDB");

	private HelpDeskXmlUtil() {
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return factory.newDocumentBuilder();
	}

	/**
	 * @return the root element of the XML file, or null when it cannot be read
	 */
	public static Element getDocumentElement(String filePath) {
		try {
			return newBuilder().parse(new File(filePath)).getDocumentElement();
		} catch (Exception e) {
			logger.log(Level.WARNING, "HelpDeskXmlUtil | Unable to read XML file " + filePath, e);
			return null;
		}
	}

	/**
	 * @return the root element of the XML text, or null when it is not XML
	 */
	public static Element stringToDom(String xml) {
		try {
			return newBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			logger.log(Level.WARNING, "HelpDeskXmlUtil | Unable to parse XML response", e);
			return null;
		}
	}

	/**
	 * @return the XML text indented for the log, or the text unchanged when it is not XML
	 */
	public static String formatXml(String xml) {
		if (xml == null || !xml.trim().startsWith("<")) {
			return xml;
		}
		Element root = stringToDom(xml);
		if (root == null) {
			return xml;
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(root), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			return xml;
		}
	}
}
