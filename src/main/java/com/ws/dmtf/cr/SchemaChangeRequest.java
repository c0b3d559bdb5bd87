package com.ws.dmtf.cr;

import org.sentrysoftware.wbem.javax.cim.CIMClass;

/**
 * The schema change of a change request: the class before (ORIGINAL) and after (NEW) the change,
 * its status (Final or Experimental) and the MOF file that holds the class.
 */
public class SchemaChangeRequest {

	private final String mStatus;
	private final String mFileName;
	private final CIMClass mOriginalClass;
	private final CIMClass mNewClass;

	SchemaChangeRequest(final String status, final String fileName, final CIMClass originalClass, final CIMClass newClass) {
		mStatus = status;
		mFileName = fileName;
		mOriginalClass = originalClass;
		mNewClass = newClass;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * @return The class before the change, or null for a new class.
	 */
	public CIMClass getOriginalClass() {
		return mOriginalClass;
	}

	public CIMClass getNewClass() {
		return mNewClass;
	}
}
