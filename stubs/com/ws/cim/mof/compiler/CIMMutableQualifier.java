/*
 * Stand-in for the maker's MOF compiler (com.ws.cim.mof.compiler), which can't be had: only the
 * members that DMTFCR calls.
 */
package com.ws.cim.mof.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.sentrysoftware.wbem.javax.cim.CIMQualifier;

/**
 * A qualifier handed to the add and replace methods of the mutable elements.
 */
public class CIMMutableQualifier {

	final CIMQualifier<?> mQualifier;

	public CIMMutableQualifier(final CIMQualifier<?> qualifier) {
		mQualifier = qualifier;
	}

	/**
	 * @return The qualifiers with the one of the same name (ignoring case) replaced by qualifier,
	 *         or with qualifier added when none has its name.
	 */
	static List<CIMQualifier<?>> replace(final CIMQualifier<?>[] qualifiers, final CIMMutableQualifier qualifier) {
		final List<CIMQualifier<?>> list = new ArrayList<CIMQualifier<?>>(Arrays.asList(qualifiers));
		list.removeIf(q -> q.getName().equalsIgnoreCase(qualifier.mQualifier.getName()));
		list.add(qualifier.mQualifier);
		return list;
	}
}
