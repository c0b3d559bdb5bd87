package com.ws.dmtf.cr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.sentrysoftware.wbem.javax.cim.CIMQualifier;

/**
 * The order in which DMTF schema MOF writes qualifiers.
 */
class MOFStyleQualifiers {

	private static final List<String> ORDER = Arrays.asList("association", "indication", "aggregation",
			"composition", "abstract", "deprecated", "experimental", "key", "override", "version",
			"umlpackagepath", "description");

	/**
	 * @return The qualifiers named in ORDER first, in that order, then all others in their given
	 *         order. Names are compared ignoring case.
	 */
	static CIMQualifier<?>[] sortQ(final CIMQualifier<?>[] qualifiers) {
		final List<CIMQualifier<?>> sorted = new ArrayList<CIMQualifier<?>>();
		for (String name : ORDER) {
			for (CIMQualifier<?> q : qualifiers) {
				if (name.equalsIgnoreCase(q.getName())) {
					sorted.add(q);
				}
			}
		}
		for (CIMQualifier<?> q : qualifiers) {
			if (!ORDER.contains(q.getName().toLowerCase())) {
				sorted.add(q);
			}
		}
		return sorted.toArray(new CIMQualifier<?>[sorted.size()]);
	}
}
