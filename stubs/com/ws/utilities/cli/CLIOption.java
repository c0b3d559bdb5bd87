/*
 * Stand-in for the maker's utility library (com.ws.utilities.cli), which can't be had: only the
 * members that DMTFCR calls.
 */
package com.ws.utilities.cli;

/**
 * An option of the command line, given as -name. It is a switch, or takes the next argument as
 * its value.
 */
public class CLIOption {

	final String mName;
	final String mDescription;
	final boolean mHasValue;

	/**
	 * A switch.
	 */
	public CLIOption(final String name, final String description) {
		this(name, description, false);
	}

	/**
	 * @param hasValue True when the option takes the next argument as its value.
	 */
	public CLIOption(final String name, final String description, final boolean hasValue) {
		mName = name;
		mDescription = description;
		mHasValue = hasValue;
	}
}
