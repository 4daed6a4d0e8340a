/*
 * Reads and writes XML with dom4j and JAXB: the readers build dom4j documents from strings, files
 * or streams with external entities and external DTD loading turned off, saveXML pretty-prints a
 * document to a file, and the bean methods map objects to and from XML through JAXB. Failures are
 * logged and become a null result or a skipped write rather than an exception, so callers must
 * check for null.
 */
package com.quanetia.dev.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlUtils {

	private static Logger logger = Logger.getLogger(XmlUtils.class);

	// 禁止解析外部实体和外部DTD
	private static void disableExternalEntities(SAXReader reader) throws SAXException {
		// Each reader calls this before parsing; if the parser does not support a feature,
		// setFeature throws SAXException, which the caller logs before returning null.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Returns null when content is not well-formed XML or a feature cannot be set.
	 */
	public static Document stringToXML(String content) {
		SAXReader reader = new SAXReader();
		Document dom = null;
		try {
			disableExternalEntities(reader);
			dom = reader.read(new StringReader(content));
		} catch (Exception e) {
			logger.error(e);
		}
		return dom;
	}

	/**
	 * Writes indented output through a new FileOutputStream, replacing any existing file; errors
	 * are only logged.
	 */
	public static void saveXML(Document doc, String outFile) {
		try {
			XMLWriter writer = new XMLWriter(OutputFormat.createPrettyPrint());
			FileOutputStream fos = new FileOutputStream(outFile);
			writer.setOutputStream(fos);
			writer.write(doc);

			writer.close();

		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Parses the text first so the saved file is pretty-printed; if parsing fails, the null
	 * document goes to saveXML, whose error is only logged.
	 */
	public static void saveXML(String content, String outFile) {

		Document doc = stringToXML(content);

		saveXML(doc, outFile);
	}

	/**
	 * Unmarshals the file into an instance of c; JAXB errors are logged and give null.
	 */
	public static <T> T convertXmlToBean(Class<T> c, String xmlPath) {
		T t = null;
		try {
			JAXBContext context = JAXBContext.newInstance(c);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			FileReader fr = null;
			try {
				fr = new FileReader(xmlPath);
			} catch (FileNotFoundException e) {
				logger.error(e);
			}
			t = (T) unmarshaller.unmarshal(fr);
		} catch (JAXBException e) {
			logger.error(e);
		}
		return t;
	}

	/**
	 * Marshals t with JAXB to a string, then reparses and saves it pretty-printed to xmlPath while
	 * returning the unformatted string; if marshalling fails, whatever the writer holds is
	 * returned and the save logs a parse error.
	 */
	public static <T> String convertBeanToXml(T t, String xmlPath) {

		String xml = null;
		StringWriter writer = new StringWriter();

		try {
			JAXBContext context = JAXBContext.newInstance(t.getClass());
			Marshaller marshaller = context.createMarshaller();

			marshaller.marshal(t, writer);
		} catch (JAXBException e) {
			logger.error(e);
		}
		xml = writer.toString();

		saveXML(xml, xmlPath);

		return xml;
	}

	/**
	 * Parses a file; the stream is closed after a successful read, and any error yields null.
	 */
	public static Document read(String fileName) {
		SAXReader reader = new SAXReader();
		Document dom = null;
		try {
			disableExternalEntities(reader);
			FileInputStream fin = new FileInputStream(new File(fileName));
			dom = reader.read(fin);
			fin.close();
		} catch (Exception e) {
			logger.error(e);
		}
		return dom;
	}

	/**
	 * Closes the caller's stream after a successful parse, so it cannot be reused; errors yield
	 * null.
	 */
	public static Document read(InputStream in) {
		SAXReader reader = new SAXReader();
		Document dom = null;
		try {
			disableExternalEntities(reader);
			dom = reader.read(in);
			in.close();
		} catch (Exception e) {
			logger.error(e);
		}
		return dom;
	}
}
