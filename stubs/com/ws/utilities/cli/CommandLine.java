/*
 * Stand-in for the maker's utility library (com.ws.utilities.cli), which can't be had: only the
 * members that DMTFCR calls.
 */
package com.ws.utilities.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a command line of commands (positional arguments, in the order they were added) and
 * options (-name, with the next argument as value when the option takes one), and prints the help.
 */
public class CommandLine {

	private final String mProgramName;
	private String mCopyright = "";
	private final List<CLICommand> mCommands = new ArrayList<CLICommand>();
	private final List<CLIOption> mOptions = new ArrayList<CLIOption>();
	private final List<String> mExamples = new ArrayList<String>();
	private final Map<String, String> mCommandValues = new HashMap<String, String>();
	private final Map<String, String> mOptionValues = new HashMap<String, String>();

	public CommandLine(final String programName) {
		mProgramName = programName;
	}

	public void setCopyright(final String copyright) {
		mCopyright = copyright;
	}

	public void addCommand(final CLICommand command) {
		mCommands.add(command);
	}

	public void addOption(final CLIOption option) {
		mOptions.add(option);
	}

	public void addExample(final String example) {
		mExamples.add(example);
	}

	/**
	 * A selected switch is kept with an empty value. An option that takes a value but is given
	 * last is selected with no value. Any other argument fills the next command; those past the
	 * last command are ignored.
	 */
	public void parse(final String[] argv) {
		int command = 0;
		for (int i = 0; i < argv.length; i++) {
			final String arg = argv[i];
			final CLIOption option = arg.startsWith("-") ? findOption(arg.substring(1)) : null;
			if (null != option) {
				String value = "";
				if (option.mHasValue && i + 1 < argv.length) {
					value = argv[++i];
				}
				mOptionValues.put(option.mName, value);
			}
			else if (command < mCommands.size()) {
				mCommandValues.put(mCommands.get(command++).mName, arg);
			}
		}
	}

	private CLIOption findOption(final String name) {
		for (CLIOption option : mOptions) {
			if (option.mName.equals(name)) {
				return option;
			}
		}
		return null;
	}

	public boolean isOptionSelected(final String name) {
		return mOptionValues.containsKey(name);
	}

	/**
	 * @return The value given to the option, or null when it was not given.
	 */
	public String getOptionValue(final String name) {
		final String value = mOptionValues.get(name);
		return null == value || value.isEmpty() ? null : value;
	}

	/**
	 * @return The argument that filled the command, or null when it was not given.
	 */
	public String getCommandValue(final String name) {
		return mCommandValues.get(name);
	}

	public String getProgramName() {
		return mProgramName;
	}

	public void displayHelp() {
		System.out.println(mProgramName);
		System.out.println(mCopyright);
		System.out.println();
		final StringBuilder usage = new StringBuilder("Usage:");
		for (CLICommand command : mCommands) {
			usage.append(" <").append(command.mName).append('>');
		}
		usage.append(" [options]");
		System.out.println(usage);
		System.out.println();
		for (CLICommand command : mCommands) {
			System.out.println("  " + command.mName + "\t" + command.mDescription);
		}
		System.out.println();
		System.out.println("Options:");
		for (CLIOption option : mOptions) {
			System.out.println("  -" + option.mName + (option.mHasValue ? " <value>" : "") + "\t" + option.mDescription);
		}
		System.out.println();
		System.out.println("Examples:");
		for (String example : mExamples) {
			System.out.println("  " + example);
		}
	}
}
