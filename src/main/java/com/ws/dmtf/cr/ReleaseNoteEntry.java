package com.ws.dmtf.cr;

/**
 * One entry of the release notes: the change request applied, the release it went into, the MOF
 * file it changed and its description.
 */
public class ReleaseNoteEntry {

	private final String mCRNumber;
	private final ReleaseType mType;
	private final String mFileName;
	private final String mDescription;

	public ReleaseNoteEntry(final String crNumber, final ReleaseType type, final String fileName, final String description) {
		mCRNumber = crNumber;
		mType = type;
		mFileName = fileName;
		mDescription = description;
	}

	public String getCRNumber() {
		return mCRNumber;
	}

	public ReleaseType getType() {
		return mType;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getDescription() {
		return mDescription;
	}
}
