package com.ws.dmtf.cr;

/**
 * The markers that MOFStyleFormatter puts around added, deleted and common text.
 */
public interface MOFDiffFormatter {

	String startAdd();

	String stopAdd();

	String startDelete();

	String stopDelete();

	String startCommon();

	String stopCommon();
}
