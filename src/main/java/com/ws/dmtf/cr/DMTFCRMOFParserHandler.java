package com.ws.dmtf.cr;

import com.ws.cim.mof.compiler.CIMMutableClass;
import com.ws.cim.mof.compiler.MOFParserHandler;

import org.sentrysoftware.wbem.javax.cim.CIMClass;

/**
 * Keeps the class that the latest parse read (one class per MOF file), until it is taken out
 * with getCIMMutableClass(). One handler can serve several parses in turn.
 */
public class DMTFCRMOFParserHandler implements MOFParserHandler {

	private CIMClass mClass;

	public void classDeclaration(final CIMClass cimClass) {
		mClass = cimClass;
	}

	/**
	 * Takes the class out of the handler, so that a later parse that reads no class gives null.
	 *
	 * @return The class read last, or null when none was read since the last call.
	 */
	public CIMMutableClass getCIMMutableClass() {
		final CIMClass cimClass = mClass;
		mClass = null;
		return null == cimClass ? null : new CIMMutableClass(cimClass);
	}
}
