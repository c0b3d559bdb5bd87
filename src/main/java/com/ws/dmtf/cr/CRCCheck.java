package com.ws.dmtf.cr;

/**
 * Checks that a CR file holds what apply() uses.
 */
public class CRCCheck {

	/**
	 * @param fileName The CR file.
	 * @return True when the file reads as a CR with a number, a description and a schema change
	 *         with a status, a file name and a new class; otherwise prints why and returns false.
	 */
	public static boolean validateCR(final String fileName) {
		final ChangeRequest cr;
		try {
			cr = ChangeRequest.read(fileName);
		}
		catch (Exception e) {
			System.out.println("The CR could not be read: " + e.getMessage());
			return false;
		}
		final SchemaChangeRequest scr = cr.getSchemaChangeRequest();
		return present(cr.getCRNumber(), "the CR number (NUMBER)")
				&& present(cr.getDescription(), "the description (DESCRIPTION)")
				&& present(scr, "the schema change (SCHEMACHANGE)")
				&& present(scr.getStatus(), "the status (STATUS)")
				&& present(scr.getFileName(), "the MOF file name (FILE)")
				&& present(scr.getNewClass(), "the new class (NEW)");
	}

	private static boolean present(final Object value, final String what) {
		if (null == value || "".equals(value)) {
			System.out.println("The CR is missing " + what);
			return false;
		}
		return true;
	}
}
