/*
 * Stand-in for the maker's MOF compiler (com.ws.cim.mof.compiler), which can't be had: only the
 * members that DMTFCR calls.
 */
package com.ws.cim.mof.compiler;

import java.util.List;

import org.sentrysoftware.wbem.javax.cim.CIMClassProperty;
import org.sentrysoftware.wbem.javax.cim.CIMQualifier;

/**
 * A property of a CIMMutableClass whose qualifiers can be replaced.
 */
public class CIMMutableClassProperty {

	CIMClassProperty<?> mProperty;

	public CIMMutableClassProperty(final CIMClassProperty<?> property) {
		mProperty = property;
	}

	/**
	 * Replaces the qualifier of the same name, or adds it. The property is a key when it has a Key
	 * qualifier of value true.
	 */
	public void replaceQualifier(final CIMMutableQualifier qualifier) {
		final List<CIMQualifier<?>> list = CIMMutableQualifier.replace(mProperty.getQualifiers(), qualifier);
		final CIMQualifier<?>[] qualifiers = list.toArray(new CIMQualifier<?>[list.size()]);
		mProperty = new CIMClassProperty<Object>(mProperty.getName(), mProperty.getDataType(), mProperty.getValue(),
				qualifiers, isKey(qualifiers), mProperty.isPropagated(), mProperty.getOriginClass());
	}

	/**
	 * @return True when the qualifiers hold a Key qualifier of value true.
	 */
	static boolean isKey(final CIMQualifier<?>[] qualifiers) {
		for (CIMQualifier<?> q : qualifiers) {
			if (q.getName().equalsIgnoreCase("Key") && Boolean.TRUE.equals(q.getValue())) {
				return true;
			}
		}
		return false;
	}
}
