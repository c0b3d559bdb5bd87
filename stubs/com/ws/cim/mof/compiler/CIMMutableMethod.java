/*
 * Stand-in for the maker's MOF compiler (com.ws.cim.mof.compiler), which can't be had: only the
 * members that DMTFCR calls.
 */
package com.ws.cim.mof.compiler;

import java.util.List;

import org.sentrysoftware.wbem.javax.cim.CIMMethod;
import org.sentrysoftware.wbem.javax.cim.CIMQualifier;

/**
 * A method of a CIMMutableClass whose qualifiers can be replaced.
 */
public class CIMMutableMethod {

	CIMMethod<?> mMethod;

	public CIMMutableMethod(final CIMMethod<?> method) {
		mMethod = method;
	}

	/**
	 * Replaces the qualifier of the same name, or adds it.
	 */
	public void replaceQualifier(final CIMMutableQualifier qualifier) {
		final List<CIMQualifier<?>> qualifiers = CIMMutableQualifier.replace(mMethod.getQualifiers(), qualifier);
		mMethod = new CIMMethod<Object>(mMethod.getName(), mMethod.getDataType(), qualifiers.toArray(new CIMQualifier<?>[qualifiers.size()]),
				mMethod.getParameters(), mMethod.isPropagated(), mMethod.getOriginClass());
	}
}
