/*
 * Stand-in for the maker's utility library (com.ws.utilities.cli), which can't be had: only the
 * members that DMTFCR calls.
 */
package com.ws.utilities.cli;

/**
 * A positional argument of the command line. The commands are filled in the order they were added.
 */
public class CLICommand {

	final String mName;
	final String mDescription;

	public CLICommand(final String name, final String description) {
		mName = name;
		mDescription = description;
	}
}
