package com.ws.dmtf.cr;

import com.ws.cim.mof.compiler.CIMMutableClass;
import com.ws.cim.mof.compiler.MOFParser;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A DMTF change request, read from its XML file:
 *
 * <pre>
 * &lt;CR NUMBER="CIMCoreCR01234"&gt;
 *   &lt;DESCRIPTION&gt;Add ElementName to CIM_Foo&lt;/DESCRIPTION&gt;
 *   &lt;SCHEMACHANGE STATUS="Experimental" FILE="CIM_Foo.mof"&gt;
 *     &lt;ORIGINAL&gt;MOF of the class before the change&lt;/ORIGINAL&gt;
 *     &lt;NEW&gt;MOF of the class after the change&lt;/NEW&gt;
 *   &lt;/SCHEMACHANGE&gt;
 * &lt;/CR&gt;
 * </pre>
 *
 * ORIGINAL is left out for a new class, and SCHEMACHANGE for a CR that changes no schema.
 */
public class ChangeRequest {

	private final String mCRNumber;
	private final String mDescription;
	private final SchemaChangeRequest mSchemaChangeRequest;

	private ChangeRequest(final String crNumber, final String description, final SchemaChangeRequest schemaChangeRequest) {
		mCRNumber = crNumber;
		mDescription = description;
		mSchemaChangeRequest = schemaChangeRequest;
	}

	/**
	 * @param fileName The CR file.
	 * @return The change request.
	 * @throws Exception When the file can't be read, or its XML or MOF can't be parsed.
	 */
	public static ChangeRequest read(final String fileName) throws Exception {
		final Element cr = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
		if (!"CR".equals(cr.getTagName())) {
			throw new IllegalArgumentException(fileName + " is not a CR file: its root element is " + cr.getTagName());
		}
		SchemaChangeRequest scr = null;
		final Element change = child(cr, "SCHEMACHANGE");
		if (null != change) {
			scr = new SchemaChangeRequest(change.getAttribute("STATUS"), change.getAttribute("FILE"),
					mof(child(change, "ORIGINAL")), mof(child(change, "NEW")));
		}
		final Element description = child(cr, "DESCRIPTION");
		return new ChangeRequest(cr.getAttribute("NUMBER"), null == description ? "" : description.getTextContent().trim(), scr);
	}

	private static Element child(final Element parent, final String name) {
		final NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/**
	 * @return The class that the MOF text of the element declares, or null without one.
	 */
	private static CIMClass mof(final Element element) throws Exception {
		if (null == element) {
			return null;
		}
		final DMTFCRMOFParserHandler handler = new DMTFCRMOFParserHandler();
		new MOFParser(handler, new StringReader(element.getTextContent()));
		final CIMMutableClass cimClass = handler.getCIMMutableClass();
		return null == cimClass ? null : cimClass.getCIMClass();
	}

	public String getCRNumber() {
		return mCRNumber;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * @return The schema change, or null when the CR changes no schema.
	 */
	public SchemaChangeRequest getSchemaChangeRequest() {
		return mSchemaChangeRequest;
	}
}
