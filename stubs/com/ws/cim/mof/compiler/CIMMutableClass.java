/*
 * Stand-in for the maker's MOF compiler (com.ws.cim.mof.compiler), which can't be had: only the
 * members that DMTFCR calls.
 */
package com.ws.cim.mof.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.sentrysoftware.wbem.javax.cim.CIMClassProperty;
import org.sentrysoftware.wbem.javax.cim.CIMMethod;
import org.sentrysoftware.wbem.javax.cim.CIMQualifier;

/**
 * A class that can be changed: its name, superclass, qualifiers, properties and methods. Names
 * match ignoring case. The properties and methods handed out are live: a change made to them
 * shows in the next getCIMClass().
 */
public class CIMMutableClass {

	private String mName;
	private String mSuperClass;
	private final List<CIMQualifier<?>> mQualifiers;
	private final List<CIMMutableClassProperty> mProperties = new ArrayList<CIMMutableClassProperty>();
	private final List<CIMMutableMethod> mMethods = new ArrayList<CIMMutableMethod>();

	public CIMMutableClass(final CIMClass cimClass) {
		mName = cimClass.getName();
		mSuperClass = cimClass.getSuperClassName();
		mQualifiers = new ArrayList<CIMQualifier<?>>(Arrays.asList(cimClass.getQualifiers()));
		for (CIMClassProperty<?> p : cimClass.getProperties()) {
			mProperties.add(new CIMMutableClassProperty(p));
		}
		for (CIMMethod<?> m : cimClass.getMethods()) {
			mMethods.add(new CIMMutableMethod(m));
		}
	}

	/**
	 * @return The class as it stands now.
	 */
	public CIMClass getCIMClass() {
		final CIMClassProperty<?>[] properties = new CIMClassProperty<?>[mProperties.size()];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = mProperties.get(i).mProperty;
		}
		final CIMMethod<?>[] methods = new CIMMethod<?>[mMethods.size()];
		for (int i = 0; i < methods.length; i++) {
			methods[i] = mMethods.get(i).mMethod;
		}
		return new CIMClass(mName, mSuperClass, mQualifiers.toArray(new CIMQualifier<?>[mQualifiers.size()]), properties, methods);
	}

	public void setName(final String name) {
		mName = name;
	}

	public void setSuperClass(final String superClass) {
		mSuperClass = superClass;
	}

	/**
	 * Does nothing: this stand-in keeps no comments of the MOF it reads, and writes none.
	 */
	public void setQualifierComments(final String comments) {
	}

	/**
	 * @return The qualifier of that name, or null.
	 */
	public CIMMutableQualifier getQualifier(final String name) {
		final int i = indexOf(mQualifiers, name, q -> q.getName());
		return i < 0 ? null : new CIMMutableQualifier(mQualifiers.get(i));
	}

	public void addQualifier(final CIMMutableQualifier qualifier) {
		mQualifiers.add(qualifier.mQualifier);
	}

	/**
	 * Replaces the qualifier of the same name, or adds it.
	 */
	public void replaceQualifier(final CIMMutableQualifier qualifier) {
		removeQualifier(qualifier);
		addQualifier(qualifier);
	}

	/**
	 * Removes the qualifier of the same name; null removes nothing.
	 */
	public void removeQualifier(final CIMMutableQualifier qualifier) {
		if (null != qualifier) {
			mQualifiers.removeIf(q -> q.getName().equalsIgnoreCase(qualifier.mQualifier.getName()));
		}
	}

	/**
	 * @return The live property of that name, or null.
	 */
	public CIMMutableClassProperty getProperty(final String name) {
		final int i = indexOf(mProperties, name, p -> p.mProperty.getName());
		return i < 0 ? null : mProperties.get(i);
	}

	public void addProperty(final CIMMutableClassProperty property) {
		mProperties.add(property);
	}

	/**
	 * Replaces the property of the same name, or adds it.
	 */
	public void replaceProperty(final CIMMutableClassProperty property) {
		removeProperty(property);
		addProperty(property);
	}

	/**
	 * Removes the property of the same name.
	 */
	public void removeProperty(final CIMMutableClassProperty property) {
		mProperties.removeIf(p -> p.mProperty.getName().equalsIgnoreCase(property.mProperty.getName()));
	}

	/**
	 * @return The live method of that name, or null.
	 */
	public CIMMutableMethod getMethod(final String name) {
		final int i = indexOf(mMethods, name, m -> m.mMethod.getName());
		return i < 0 ? null : mMethods.get(i);
	}

	public void addMethod(final CIMMutableMethod method) {
		mMethods.add(method);
	}

	/**
	 * Replaces the method of the same name, or adds it.
	 */
	public void replaceMethod(final CIMMutableMethod method) {
		removeMethod(method);
		addMethod(method);
	}

	/**
	 * Removes the method of the same name.
	 */
	public void removeMethod(final CIMMutableMethod method) {
		mMethods.removeIf(m -> m.mMethod.getName().equalsIgnoreCase(method.mMethod.getName()));
	}

	private static <T> int indexOf(final List<T> list, final String name, final Function<T, String> nameOf) {
		for (int i = 0; i < list.size(); i++) {
			if (nameOf.apply(list.get(i)).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
}
