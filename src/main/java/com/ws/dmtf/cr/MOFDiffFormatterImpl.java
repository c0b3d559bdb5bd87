package com.ws.dmtf.cr;

/**
 * The formatter of the no-argument MOFStyleFormatter: marks added text as {+ ... +} and deleted
 * text as {- ... -}, so that the diff of two classes can be read. Common text stays unmarked.
 */
class MOFDiffFormatterImpl implements MOFDiffFormatter {

	public String startAdd() {
		return "{+";
	}

	public String stopAdd() {
		return "+}";
	}

	public String startDelete() {
		return "{-";
	}

	public String stopDelete() {
		return "-}";
	}

	public String startCommon() {
		return "";
	}

	public String stopCommon() {
		return "";
	}
}
