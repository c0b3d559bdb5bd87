package com.ws.dmtf.cr;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns a release notes document, as ReleaseNotes.write makes it, back into a ReleaseNotes: the
 * SCHEMABUILD element gives the name and version, and each CHANGE element one entry.
 */
public class ReleaseNotesScanner {

	private final Document mDocument;

	public ReleaseNotesScanner(final Document document) {
		mDocument = document;
	}

	/**
	 * @return The release notes with their entries in document order.
	 */
	public ReleaseNotes visitDocument() {
		final Element build = mDocument.getDocumentElement();
		final ReleaseNotes notes = new ReleaseNotes(build.getAttribute("NAME"), build.getAttribute("VERSION"), null);
		final NodeList changes = build.getElementsByTagName("CHANGE");
		for (int i = 0; i < changes.getLength(); i++) {
			final Element change = (Element) changes.item(i);
			final NodeList description = change.getElementsByTagName("DESCRIPTION");
			notes.addEntry(new ReleaseNoteEntry(change.getAttribute("CR"), ReleaseType.valueOf(change.getAttribute("TARGET")),
					change.getAttribute("FILE"), description.getLength() > 0 ? description.item(0).getTextContent() : ""));
		}
		return notes;
	}
}
