/*
 * Stand-in for the maker's MOF compiler (com.ws.cim.mof.compiler), which can't be had: only the
 * members that DMTFCR calls.
 */
package com.ws.cim.mof.compiler;

import org.sentrysoftware.wbem.javax.cim.CIMClass;

/**
 * Receives what MOFParser reads.
 */
public interface MOFParserHandler {

	/**
	 * Called for each class declaration, in file order.
	 *
	 * @param cimClass The class read.
	 */
	void classDeclaration(CIMClass cimClass);
}
