/*
 * Reads an XML-RPC methodCall from the request context and writes XML-RPC responses straight to
 * out. Parsing uses a XOM Builder over a namespace-aware SAX parser with external entities and
 * external DTD loading turned off. parseCommand returns the method name and keeps the param
 * elements in mParams. The typed getters all go through getParamValue, which records problems in
 * mErrorMessages and returns null rather than throwing. parseCommand must run before any getter,
 * because until then mParams is null and every getter returns null. Callers must nest the
 * open/close writer calls themselves, since nothing checks that the output is balanced.
 */
package com.evbevex.fisheye.api;

import com.evbevex.fisheye.util.ISO8601DateHelper;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

/**
 * Handles common cases for XML-RPC request generation.
 */
public class XmlRpcApiHandler extends BaseApiHandler {

	public XmlRpcApiHandler() {
	}


	/**
	 * A null return means sendError has already been called, whether for a parse failure, a root
	 * other than methodCall, or a missing methodName.
	 */
	public String parseCommand() throws IOException {
		Document doc;
		try {
			Builder builder = createBuilder();
			doc = builder.build(context.getReader());
		} catch (ParsingException e) {
			ApiImplementation.logApiException(e);
			sendError("error parsing request: " + e.getMessage());
			return null;
		}
		Element root = doc.getRootElement();
		if (!"methodCall".equals(root.getLocalName())) {
			sendError("you need to send a <methodCall>");
			return null;
		}
		Element methodName = root.getFirstChildElement("methodName");
		if (methodName == null) {
			sendError("you need to specify a <methodName>");
			return null;
		}

		Element params = root.getFirstChildElement("params");
		// Without a params element mParams is left untouched, so on a fresh handler every
		// parameter position reads as not given.
		if (params != null) {
			mParams = params.getChildElements("param");
		}

		// getValue gives the element's full text content, including any surrounding whitespace.
		return methodName.getValue();
	}


	/**
	 * Parser configuration failures are wrapped in an IOException with the cause attached, so
	 * callers see a single exception type.
	 */
	private static Builder createBuilder() throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature belongs to the Apache parser; a parser that does not recognise it
			// throws a SAXException from setFeature, which the catch below turns into an
			// IOException.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return new Builder(reader);
		} catch (ParserConfigurationException e) {
			IOException ioe = new IOException("could not create XML parser: " + e.getMessage());
			ioe.initCause(e);
			throw ioe;
		} catch (SAXException e) {
			IOException ioe = new IOException("could not create XML parser: " + e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}


	public String debugParams() {
		return mParams == null ? "none" : mParams.toString();
	}


	/**
	 * Because getParamValue also accepts a bare untyped value as a string, both <value>x</value>
	 * and <value><string>x</string></value> yield "x".
	 */
	public String getStringParam(int pos, String name) {
		Element valueElement = getParamValue(pos, name, "string");
		if (valueElement == null) return null;
		return valueElement.getValue();
	}


	/**
	 * An unparseable date adds a message to mErrorMessages and returns null instead of propagating
	 * the exception.
	 */
	public Long getDateParam(int pos, String name) {
		Element valueElement = getParamValue(pos, name, "dateTime.iso8601");
		if (valueElement == null) return null;
		String text = valueElement.getValue();
		try {
			return ISO8601DateHelper.parse(text).getTime();
		} catch (ISO8601DateHelper.InvalidDateException e) {
			ApiImplementation.logApiException(e);
			mErrorMessages.add("parameter '" + name + "' was not a date: " + e.getMessage());
			return null;
		}
	}


	public Long getLongParam(int pos, String name) {
		// Remembers the error count so that messages from the failed i4 attempt can be discarded.
		int nErrors = mErrorMessages.size();
		Element valueElement = getParamValue(pos, name, "i4");
		if (valueElement == null) {
			// For example, with <int>5</int> the i4 lookup adds "Expected i4 found int" and
			// returns null; truncating back to nErrors removes that message, and the int lookup
			// then returns 5.
			mErrorMessages.subList(nErrors, mErrorMessages.size()).clear();
			valueElement = getParamValue(pos, name, "int");
		}
		if (valueElement == null) return null;
		try {
			// Long parsing rejects non-numeric text, surrounding whitespace and out-of-range
			// numbers with NumberFormatException.
			return new Long(valueElement.getValue());
		} catch (NumberFormatException e) {
			ApiImplementation.logApiException(e);
			mErrorMessages.add("parameter '" + name + "' was not an integer/long");
			return null;
		}
	}


	/**
	 * pos is zero-based. A position past the last given param returns null without an error, so
	 * optional trailing params read as null.
	 */
	private Element getParamValue(int pos, String name, String type) {
		int nGiven = mParams == null ? 0 : mParams.size();
		if (pos >= nGiven) {
			return null;
		}
		Element param = mParams.get(pos);
		Element value = param.getFirstChildElement("value");
		if (value == null) {
			mErrorMessages.add("<param> missing <value>");
			return null;
		}

		int ntypes = value.getChildElements().size();
		// An untyped value is a string in XML-RPC, so it is only accepted when the caller asked
		// for a string.
		if (ntypes == 0) {
			if (type.equals("string")) {
				return value;
			}

			mErrorMessages.add("Expected " + type + ". Parameter '" + name + "' was a"
				+ "non-string instead (argument number " + (pos + 1) + ").");
			return null;
		} else if (ntypes != 1) {
			mErrorMessages.add("Too many types in <value>, expected " + type + ". Parameter '"
				+ name + "' (argument number " + (pos + 1) + ").");
			return null;
		}

		// The holder's local name must equal type exactly, which is why i4 and int need separate
		// lookups in getLongParam.
		Element holder = value.getChildElements().get(0);
		String holderType = holder.getLocalName();
		if (!type.equals(holderType)) {
			mErrorMessages.add("Expected " + type + " found " + holderType + ". Parameter '" + name
				+ "' wrong type (argument number " + (pos + 1) + ").");
			return null;
		}
		return holder;
	}


	/**
	 * openResponse and closeResponse wrap a single return value, so everything written between
	 * them must form one value body.
	 */
	protected void openResponse() {
		out.print("<methodResponse><params><param><value>");
	}


	protected void closeResponse() {
		out.println("</value></param></params></methodResponse>");
	}


	/**
	 * Opens a struct member whose value is an array; it must be paired with closeArrayMember.
	 */
	public void openArrayMember(String name) throws IOException {
		out.print("<member><name>");
		xmlEscape(out, name);
		out.println("</name><value><array><data>");
	}


	public void closeArrayMember(String name) {
		out.println("</data></array></value></member>");
	}


	public void openArray() {
		out.println("<array><data>");
	}


	public void closeArray() {
		out.println("</data></array>");
	}


	public void openArrayValue() {
		out.print("<value>");
	}


	public void closeArrayValue() {
		out.print("</value>");
	}


	public void openStruct0(String name) {
		out.println("<struct>");
	}


	public void openStruct1() {

	}


	public void closeStruct0(String name) {
		out.println("</struct>");
	}


	public void closeStruct(String name) {
		out.println("</struct>");
	}


	/**
	 * Both the name and the value are escaped, so arbitrary text cannot break the surrounding
	 * markup.
	 */
	public void writeTextAttribute(String name, String value) throws IOException {
		out.print("<member><name>");
		xmlEscape(out, name);
		out.print("</name><value><string>");
		xmlEscape(out, value);
		out.println("</string></value></member>");
	}


	/**
	 * The Member variants delegate to the Attribute variants, so both produce identical output.
	 */
	public void writeTextMember(String name, String value) throws IOException {
		writeTextAttribute(name, value);
	}


	public void writeDateAttribute(String name, long value) throws IOException {
		out.print("<member><name>");
		xmlEscape(out, name);
		out.print("</name><value><dateTime.iso8601>");
		out.print(ISO8601DateHelper.toXmlRpcDate(value));
		out.println("</dateTime.iso8601></value></member>");
	}


	public void writeDateMember(String name, long value) throws IOException {
		writeDateAttribute(name, value);
	}


	public void writeBooleanAttribute(String name, boolean value) throws IOException {
		out.print("<member><name>");
		xmlEscape(out, name);
		out.print("</name><value><boolean>");
		// XML-RPC booleans are encoded as 1 or 0.
		xmlEscape(out, value ? "1" : "0");
		out.println("</boolean></value></member>");
	}


	public void writeIntAttribute(String name, int value) throws IOException {
		out.print("<member><name>");
		xmlEscape(out, name);
		out.print("</name><value><i4>");
		out.print(value);
		out.println("</i4></value></member>");
	}


	public void writeIntMember(String name, int value) throws IOException {
		writeIntAttribute(name, value);
	}


	public void writeTextValue(String text) throws IOException {
		out.print("<string>");
		xmlEscape(out, text);
		out.println("</string>");
	}


	public void writeBooleanValue(boolean value) throws IOException {
		out.print("<boolean>");
		xmlEscape(out, value ? "1" : "0");
		out.println("</boolean>");
	}


	/**
	 * Emits a fault with faultCode fixed at 1 and msg as faultString, then closes out, so nothing
	 * may be written afterwards.
	 */
	protected void writeError(String msg) throws IOException {
		out.println("<methodResponse><fault><value>");
		out.println("<struct>");
		out.println("<member><name>faultCode</name><value><int>1</int></value></member>");
		writeTextAttribute("faultString", msg);
		out.println("</struct>");
		out.write("</value></fault></methodResponse>");
		out.close();
	}


	private Elements mParams;
}
