package com.ws.dmtf.cr;

import com.ws.cim.mof.compiler.CIMMutableClass;
import com.ws.cim.mof.compiler.CIMMutableClassProperty;
import com.ws.cim.mof.compiler.CIMMutableMethod;
import com.ws.cim.mof.compiler.CIMMutableQualifier;
import com.ws.cim.mof.compiler.MOFParser;
import com.ws.utilities.Resources;
import com.ws.utilities.cli.CLICommand;
import com.ws.utilities.cli.CLIOption;
import com.ws.utilities.cli.CommandLine;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.sentrysoftware.wbem.javax.cim.CIMClassProperty;
import org.sentrysoftware.wbem.javax.cim.CIMMethod;
import org.sentrysoftware.wbem.javax.cim.CIMParameter;
import org.sentrysoftware.wbem.javax.cim.CIMQualifiedElementInterface;
import org.sentrysoftware.wbem.javax.cim.CIMQualifier;

/**
 * Command-line tool that applies DMTF change requests to MOF files, or validates them with "test".
 * The MOFDiffFormatter start and stop hooks below all return empty strings, and this instance is
 * what the MOFStyleFormatter in apply() receives.
 */
public class DMTFCR implements MOFDiffFormatter {

	private static final String COPYRIGHT = "// Copyright (c) 2013 DMTF.  All rights reserved.\n\n"; 
	private static final char QUOTE = '"';

	FilenameFilter filter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith(".xml");
		}
	};

	private static final String CMD_FILE = "filename";
	private static final String CMD_TYPE = "type";

	private static final String APPLY = "apply";
	private static final String TEST = "test";

	// The program resources
	private final Resources mResources = new Resources("com.ws.dmtf.cr.DMTFCR");

	// The command line parser
	private final CommandLine mCLI = new CommandLine(mResources.loadString("PROG_NAME"));

	/**
	 * The main entry point for the application.
	 * @param argv The program's command line arguments
	 */
	public static void main(final String[] argv) {
		// Create a instance of the program
		new DMTFCR(argv);
	}

	public DMTFCR(final String[] argv) {
		// Set the copyright notice
		mCLI.setCopyright(mResources.loadString("COPYRIGHT"));
		// Setup the CLI command for the "type" 
		final CLICommand cliType = new CLICommand(CMD_TYPE, mResources.loadString("CLI_CMD_TYPE"));
		// Add the command to the CLI parser
		mCLI.addCommand(cliType);
		final CLICommand cliFile = new CLICommand(CMD_FILE, mResources.loadString("CLI_CMD_FILE"));
		mCLI.addCommand(cliFile);
		// Setup the CLI option for the CIM version
		final CLIOption cimVersion = new CLIOption("cv", "CIM Version",true);
		mCLI.addOption(cimVersion);
		// Setup the CLI switch for debugging
		final CLIOption cliDebug = new CLIOption("d", "debug");
		mCLI.addOption(cliDebug);
		// Setup the CLI option for help
		final CLIOption cliHelp = new CLIOption("h", "help");
		mCLI.addOption(cliHelp);
		// Setup the CLI option for the MOF path
		final CLIOption cliMOFPath = new CLIOption("mp", "MOF Path",true);
		mCLI.addOption(cliMOFPath);
		final CLIOption cliNoCVS = new CLIOption("nc", "Do not execute CVS commands", false);
		mCLI.addOption(cliNoCVS);
		// Setup the CLI option for the version
		final CLIOption cliVersion = new CLIOption("v", "Version");
		mCLI.addOption(cliVersion);

		// Add the program examples
		mCLI.addExample(mResources.loadString("EXAMPLE1"));

		// Attempt to parse the command line
		mCLI.parse(argv);
		// If the help option was selected ...
		if (mCLI.isOptionSelected("h")) {
			// Display the help
			mCLI.displayHelp();
			// End the program
			System.exit(0);
		}
		// If the version option was selected ...
		if (mCLI.isOptionSelected("v")) {
			// Display the version
			displayVersion();
			// End the program
			System.exit(0);
		}

		final String type = mCLI.getCommandValue(CMD_TYPE);
		// If the CLI did not return a type ...
		if (null == type) {
			// Display an error
			System.out.println(mResources.loadString("ERROR_CLI_TYPE_MISSING"));
			// Display the help
			mCLI.displayHelp();
			// End the program
			System.exit(-1);
		}
		else {
			// If the type is not one that is supported ...
			if (!(type.equalsIgnoreCase(APPLY) || type.equalsIgnoreCase(TEST))) {
				// Display an error
				System.out.println(mResources.loadString("ERROR_CLI_TYPE_FORMAT"));
				// Display the help
				mCLI.displayHelp();
				// End the program
				System.exit(-1);
			}
		}

		// Get the file name from the CLI options
		final String file = mCLI.getCommandValue(CMD_FILE);
		// If the CLI did not return a file name ...
		if (null == file) {
			// Display an error
			System.out.println(mResources.loadString("ERROR_CLI_FILE_MISSING"));
			// Display the help
			mCLI.displayHelp();
			// End the program
			System.exit(-1);
		}
		else {
			// Try to parse the file
			try {
				if (type.equalsIgnoreCase(APPLY)) {
					// Without -mp, the MOF tree is the working directory
					final String mofPath = null == mCLI.getOptionValue("mp") ? "." : mCLI.getOptionValue("mp");
					// Directory mode applies every file ending in ".xml" (case-sensitive).
					// File.list gives no guaranteed order. A read failure exits the program, while
					// failures inside apply() are caught there and the loop continues.
					if (new File(file).isDirectory()) {
						final File f = new File(file);
						String[] filenames = f.list(filter);
						for (String fName : filenames) {
							String name = file + File.separator + fName;
							ChangeRequest cr = ChangeRequest.read(name);
							System.out.println("Applying CR: " + name);
							apply(cr, mCLI.isOptionSelected("nc"), mofPath);
							System.out.println();
						}
					}
					else {
						ChangeRequest cr = ChangeRequest.read(file);
						System.out.println("Applying CR: " + file);
						apply(cr, mCLI.isOptionSelected("nc"), mofPath);
					}
				}
				else {
					// Test mode exits with -1 on failure so a caller can check the status.
					if (CRCCheck.validateCR(mCLI.getCommandValue(CMD_FILE))) {
						System.out.println("passes");
					}
					else {
						System.out.println("failed");
						System.exit(-1);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}
	}

	/**
	 * Only schema change requests are handled, and a CR without one does nothing. A null status
	 * throws at the status check, outside this method's try, and reaches the caller.
	 */
	public void apply(final ChangeRequest cr, final boolean nc, final String pStartPath) {
		boolean exp2final = false;
		CIMMutableClass mofClass = null; 
		// For now, only process Schema changes

		String startPath = pStartPath;
		
		final SchemaChangeRequest scr = cr.getSchemaChangeRequest();
		if (null != scr) {
			CIMClass crNewClass = scr.getNewClass();
			CIMClass crOriginalClass = scr.getOriginalClass();
			
			ReleaseType rType = ReleaseType.EXPERIMENTAL;
			
			String crStatus = scr.getStatus();
			if (crStatus.equalsIgnoreCase("Final")) {
				rType = ReleaseType.FINAL; 
				startPath = startPath + File.separatorChar + "final";
			}
			else {
				startPath = startPath + File.separatorChar + "experimental";
			}			
						
			// Create the resulting class
			try {
				CIMMutableClass result = null;
				
				MOFStyleFormatter style = new MOFStyleFormatter(this);
				
				DMTFCRMOFParserHandler h = new DMTFCRMOFParserHandler();
				File f = new File(startPath + File.separatorChar + scr.getFileName());
				String fileName = f.getAbsolutePath();
				// With no original class, the CR describes a brand-new class. It is written as-is
				// and later "cvs add"-ed instead of "cvs edit"-ed.
				if (null != crOriginalClass) {
					new MOFParser(h, fileName, true);
					mofClass = h.getCIMMutableClass();
					System.out.println("Testing CR against source MOF to see if changes can be applied.");
					// This is a dry run. With test set to true, diffClasses changes nothing and
					// shows only its conflict messages. The real pass on the next step mutates
					// mofClass only after every check has passed, so a conflict part-way through
					// never leaves a half-edited class.
					if (null == diffClasses(mofClass, crNewClass, crOriginalClass, true, exp2final)) {
						System.out.println("Could not apply changes as source test failed. See previous messages.");						
						return;
					}
					System.out.println("Test passed. Applying changes...");
					result = diffClasses(mofClass, crNewClass, crOriginalClass, false, exp2final);
					// Ensure the MOF file is checked out
					if (!nc) {
						final String[] cmd = new String[] {"cvs", "edit", scr.getFileName()};
						exec(cmd, new File(startPath));
					}
				}
				else {
					System.out.println("Creating new class: " + fileName);
					result = new CIMMutableClass(crNewClass);
				}
				// Now write out the class
				final BufferedWriter out = new BufferedWriter(new FileWriter(fileName, false));
				result.setQualifierComments("");
				// Set the copyright
				out.write(COPYRIGHT);
				// Write out the MOF
				out.write(style.toMOF(result.getCIMClass()));
				// Add a couple line breaks
				out.write("\n\n");
				out.close();
				
				// If CVS updates are allowed ...
				if (!nc) {
					// Use CVS to add and commit the file
					System.out.println("CVS updates");
					Thread.sleep(2); // Give the system a couple milliseconds to complete the file output
					if (null == crOriginalClass) {
						final String[] cmd = new String[] {"cvs", "add", scr.getFileName()};
						exec(cmd, new File(startPath));
					}
					
					// Each array element is passed as one argument and no shell parses it, so the
					// surrounding quote characters become part of the commit message text.
					final String[] cmd = new String[] {"cvs", "commit", "-m", QUOTE + cr.getCRNumber() + ": " + cr.getDescription() + QUOTE, scr.getFileName()};
					exec(cmd, new File(startPath));
				}

			   // Read the release notes
			   String rnFileName = "releasenotes.xml";
			   // Release notes are read from and written to the working directory, not the MOF
			   // path. One entry is added per applied CR, so a directory run accumulates entries.
			   // When no notes are read, a new set is started with the -cv version or a
			   // placeholder.
			   ReleaseNotes rNotes = ReleaseNotes.read(rnFileName);
			   if (null == rNotes) {
				   String bVersion = mCLI.getOptionValue("cv");
				   if (null == bVersion) {
					   bVersion = "UNKOWN";
				   }
			   	rNotes = new ReleaseNotes("CIM", bVersion,null);
			   }
			   // Add a release note entry
			   final ReleaseNoteEntry rnEntry = new ReleaseNoteEntry(cr.getCRNumber(), rType, scr.getFileName(), cr.getDescription());
			   rNotes.addEntry(rnEntry);
			   // Write the updated release notes
			   rNotes.write(rnFileName);
				
			   // If the CR was just to the final release ...
			   if (ReleaseType.FINAL == rType) {
				   System.out.println("Final change completed. Attempting to apply changes to the experimental class.");
				   // This uses pStartPath, not startPath, because startPath already ends in the
				   // "final" subdirectory.
				   File fExperimental = new File(pStartPath + File.separatorChar + "experimental" + File.separatorChar + scr.getFileName());
				   String fileNameExperimental = fExperimental.getAbsolutePath();
				   // h is reused for each parse. Each class is taken out of h right after its
				   // parse, before the next parse fills it again.
				   new MOFParser(h, fileNameExperimental, true);
				   CIMMutableClass expMOFClass = h.getCIMMutableClass();
					new MOFParser(h, fileName, true);
					CIMMutableClass finalMOFClass = h.getCIMMutableClass();
					
					// Original and source are the same experimental class here, so only real
					// final-versus-experimental differences count. exp2final skips the method and
					// property removal loops, so members present only in experimental are kept.
					if (null != diffClasses(expMOFClass, finalMOFClass.getCIMClass(), expMOFClass.getCIMClass(), true, true)) {
						System.out.println("Applying changes...");
						result = diffClasses(expMOFClass, finalMOFClass.getCIMClass(), expMOFClass.getCIMClass(), false, true);
					}
					else {
						// diffClasses also returns null when experimental already equals final
						// ("No changes found"), so nothing is written or committed.
						return;
					}
					
					// Ensure the MOF file is checked out
					if (!nc) {
						final String[] cmd = new String[] {"cvs", "edit", scr.getFileName()};
						exec(cmd, new File(pStartPath + File.separatorChar + "experimental"));
					}
					
					// Now write out the class
					final BufferedWriter out1 = new BufferedWriter(new FileWriter(fileNameExperimental, false));
					result.setQualifierComments("");
					// Set the copyright
					out1.write(COPYRIGHT);
					// Write out the MOF
					out1.write(style.toMOF(result.getCIMClass()));
					// Add a couple line breaks
					out1.write("\n\n");
					out1.close();
					
					// If CVS updates are allowed ...
					if (!nc) {
						// Use CVS to commit the file
						final String[] cmd = new String[] {"cvs", "commit", "-m", QUOTE + cr.getCRNumber() + ": " + cr.getDescription() + QUOTE, scr.getFileName()};
						exec(cmd, new File(pStartPath + File.separatorChar + "experimental"));
					}					
					System.out.println("Completed.");
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}	
	}

    /**
     * Every element is quoted whatever its type. For example, {"a","b"} gives ` { "a", "b" }` and
     * an empty array gives " {  }". Callers pass only Object[] values.
     */
    private String arrayMOF(Object value) {
        StringBuffer buffer = new StringBuffer();
        Object[] valueArray = (Object[]) value;
        buffer.append(" { ");

        for (int i = 0; i < valueArray.length; i++) {
            buffer.append(QUOTE);
            buffer.append(valueArray[i]);
            buffer.append(QUOTE);

            if (i != (valueArray.length -1)) {
                buffer.append(", ");
            }
        }
        buffer.append(" }");

        return buffer.toString();
    }

    /**
     * Qualifier half of the three-way merge. A change is applied to pCVSElement only when the
     * source element's qualifier still matches the CR original. Returns null on a conflict,
     * otherwise the same pCVSElement. Conflict messages print even in test mode, while display()
     * output is suppressed.
     */
    private final CIMMutableClass compareQualifiers(CIMQualifiedElementInterface mofElement, CIMQualifiedElementInterface originalElement, CIMQualifiedElementInterface newElement, final CIMMutableClass pCVSElement, final CIMClass pCRNewElement, final String tab, final boolean test, String name, boolean exp2final) {
    	final String indent = "\t";
    	Arrays.sort(mofElement.getQualifiers());
    	Arrays.sort(newElement.getQualifiers());
    	Arrays.sort(originalElement.getQualifiers());
    	// Arrays.equals is order-sensitive, so both sides are sorted first.
    	if (!Arrays.equals(newElement.getQualifiers(), originalElement.getQualifiers())) {
    		String type = "";
    		if (newElement instanceof CIMClass) {
    			type = "Class";
    		}
    		else if (newElement instanceof CIMClassProperty) {
				type = "Property";
			}
    		else if (newElement instanceof CIMMethod) {
    			type = "Method";
    		}
    		else if (newElement instanceof CIMParameter) {
    			type = "Parameter";
    		}
    		
    		display(!test, tab + type + " Qualifiers have differences");
    		for (CIMQualifier<?> m : newElement.getQualifiers()) {
    			CIMQualifier<?> o = originalElement.getQualifier(m.getName());
    			CIMQualifier<?> cvs = mofElement.getQualifier(m.getName());
    			
	    		if (null == o) {
	    			if (null != cvs) {
	    				System.out.println("A qualifier is listed as new in the CR, but the class in CVS already had this qualifier");
	    				return null;
	    			}
	    			display(!test, indent + "Adding new qualifier: " + m.getName());
	    			// Like removal below: the class's own, as a property or method is replaced whole
	    			if (!test && "Class".equals(type)) {
	    				pCVSElement.addQualifier(new CIMMutableQualifier(newElement.getQualifier(m.getName())));	    				
	    			}
	    		}
	    		else {	    			
	    			if (!m.equals(o)) {
	    				if (null == cvs) {
	    					System.out.println("A qualifier is changed in the CR, but the class in CVS does not have this qualifier");
	    					return null;
	    				}
	    				display(!test, tab + indent + m.getName() + " has the following differences:");
	        			if (m.getFlavor() != o.getFlavor()) {
	        				if (o.getFlavor() != cvs.getFlavor()) {
	        					System.out.println("The qualifier flavor changed in the CR, but the original flavor does not match what was in CVS");
	        					return null;
	        				}
	        				display(!test, tab + indent + indent + "Flavor: " + m.getFlavor() + " was " + o.getFlavor());
	        			}
	        			
						
	        			// Need to check to see if this is a qualifier that has a value that is an array, need to use the correct means of checking for equality.
						if (!m.getValue().equals(o.getValue())) {
							boolean equals = false;
							// Array-valued qualifiers are compared element by element. Array
							// equals() is identity, so two separate {"a","b"} arrays would never
							// match.
							if (o.getValue() instanceof Object[] && cvs.getValue() instanceof Object[]) { // Then do compare
								if (Arrays.equals((Object[])o.getValue(), (Object[])cvs.getValue())) {
									equals = true;
								}
							}
							else {
								if (o.getValue().equals(cvs.getValue())) {
									equals = true;
								}
							}
							if (!equals) {
								System.out.println("The qualifier value changed in the CR, but the original value does not match what was in CVS");
								System.out.println("Name: " + cvs.getName());
								System.out.println("CVS: " + cvs.getValue());
								System.out.println("CR: " + o.getValue());
								
								return null;
							}

	        				Object newValue = m.getValue();
	        				Object originalValue = o.getValue();
	        				display(!test, tab + indent + indent + "New Value     : " + (newValue instanceof Object[] ? arrayMOF(newValue) : newValue));
	        				display(!test, tab + indent + indent + "Original Value: " + (originalValue instanceof Object[] ? arrayMOF(originalValue) : originalValue));
						}
	    				// A change of flavor alone is written as well as a change of value
	    				if (!test) {
	    					if ("Class".equals(type)) {
	    						pCVSElement.replaceQualifier(new CIMMutableQualifier(pCRNewElement.getQualifier(m.getName())));
	    					}
	    					else if ("Property".equals(type)) {
	    						// Property
	    						CIMMutableClassProperty cvsProp = pCVSElement.getProperty(name);
	    						CIMClassProperty<?> newProp = pCRNewElement.getProperty(name);
	    						cvsProp.replaceQualifier(new CIMMutableQualifier(newProp.getQualifier(m.getName())));
	    						// No need to return the class as this is an update, not a new element
	    					}
	    					else if ("Method".equals(type)) {
	    						CIMMutableMethod cvsMethod = pCVSElement.getMethod(name);
	    						CIMMethod<?> newMethod = pCRNewElement.getMethod(name);
	    						cvsMethod.replaceQualifier(new CIMMutableQualifier(newMethod.getQualifier(m.getName())));
	    					}
	    					else {
	    						pCVSElement.replaceQualifier(new CIMMutableQualifier(pCRNewElement.getQualifier(m.getName())));
	    					}
	    				}
	    			}
	    		}
    		}
    				
			// Removal acts on the class-level qualifiers of pCVSElement, so only when the class is
			// compared; a property or method is replaced whole by the caller. It is not gated by
			// exp2final.
			for (CIMQualifier<?> m : originalElement.getQualifiers()) {
				CIMQualifier<?> o = newElement.getQualifier(m.getName());
				if (o == null) {
					display(!test, tab + indent + m.getName() + " was removed!");
					if (!test && "Class".equals(type)) {
						pCVSElement.removeQualifier(pCVSElement.getQualifier(m.getName()));
					}
				}
			}
		}
		return pCVSElement;
	}
    
	/**
	 * Three-way merge. pOriginalClass is the CR's "before" and pNewClass its "after". Each change
	 * is applied to pMOFClass (the source MOF) only if the source still equals the CR's "before"
	 * for that element. Returns null on a conflict or when the CR has no changes. Otherwise it
	 * returns pMOFClass, which is left untouched when test is true.
	 */
	private CIMMutableClass diffClasses(CIMMutableClass pMOFClass, CIMClass pNewClass, CIMClass pOriginalClass, boolean test, boolean exp2final) {
		final CIMClass mofClass = pMOFClass.getCIMClass();
				
		if (pOriginalClass.equals(pNewClass)) {
			System.out.println("ERROR: No changes found.");
			return null;
		}

		// Compare the class names
		String strClassName = pOriginalClass.getName();
		// The CR's before and after names are compared ignoring case, but the CR original is
		// matched against the source name exactly. "CIM_Foo" to "cim_foo" therefore counts as no
		// rename.
		if (!pNewClass.getName().equalsIgnoreCase(strClassName)) {
			
			if (!strClassName.equals(mofClass.getName())) {
				System.out.println("ERROR: The class name was changed in the CR, but the original class name in the CR does not match the name in the source MOF");
				return null;
			}			
			
			if (!test) {
				display(!test, "\tApplying new class name:  " + pNewClass.getName() + "(" + pOriginalClass.getName() + ")" );
				pMOFClass.setName(pNewClass.getName());
			}
		}
		
		// Null-safe comparison: two null superclass names count as equal.
		if (!(pNewClass.getSuperClassName() == null ? pOriginalClass.getSuperClassName() == null : pNewClass.getSuperClassName().equalsIgnoreCase(pOriginalClass.getSuperClassName()))) {
			if (!(pOriginalClass.getSuperClassName() == null ? mofClass.getSuperClassName() == null : pOriginalClass.getSuperClassName().equals(mofClass.getSuperClassName()))) {
				System.out.println("ERROR: The super class name was changed in the CR, but the original super class name in the CR does not match the super class name in the source MOF");
				return null;
			}
			if (!test) {
				display(!test, "\tSuper class differs");
				display(!test, "\t\tOriginal: " + pOriginalClass.getSuperClassName());
				display(!test, "\t\tNew: " + pNewClass.getSuperClassName());
				pMOFClass.setSuperClass(pNewClass.getSuperClassName());
			}
		}
		
		pMOFClass = compareQualifiers(mofClass, pOriginalClass, pNewClass, pMOFClass, pNewClass, "\t", test, null, exp2final);
		if (null == pMOFClass) {
			return null;
		}
		
		// Compare class methods
		Arrays.sort(pNewClass.getMethods());
		Arrays.sort(pOriginalClass.getMethods());
		if (!Arrays.equals(pNewClass.getMethods(), pOriginalClass.getMethods())) {
			System.out.println("\tMethods Differ");
			for (CIMMethod<?> m : pNewClass.getMethods()) {
				CIMMethod<?> o = pOriginalClass.getMethod(m.getName());

				CIMMethod<?> cvsMethod = mofClass.getMethod(m.getName());
				if (null == o) {
					if (null != cvsMethod) {
						System.out.println("The MOF file in CVS and theCR original do not match for method: " + m.getName());
						return null;
					}
					
					if (!test) {
						display(!test, "\t\t" + m.getName() + " is a new Method.");
						pMOFClass.addMethod(new CIMMutableMethod(pNewClass.getMethod(m.getName())));					
					}
				}
				else if (!m.equals(o)) {
					// A changed method must match the source method exactly before it is replaced
					// wholesale by the CR's new version.
					if (!o.equals(cvsMethod)) {
						display(!test, m.getName() + " does not match original");
						return null;
					}
	
					display(!test, "\t\t" + m.getName() + " is different");					

					pMOFClass = compareQualifiers(cvsMethod, o, m, pMOFClass, pNewClass, "\t\t\t", test, m.getName(), exp2final);
					if (pMOFClass == null)
						return null;
					
					if (!test) {
						pMOFClass.replaceMethod(new CIMMutableMethod(pNewClass.getMethod(m.getName())));
					}
				}
			}

			// Removal is skipped when copying final changes into experimental.
			if (!exp2final) {
				for (CIMMethod<?> m : pOriginalClass.getMethods()) {
					CIMMethod<?> n = pNewClass.getMethod(m.getName());
					if (null == n) {
						CIMMethod<?> cvsMethod = mofClass.getMethod(m.getName());
						// A removed method must match the source exactly. Otherwise this returns
						// null without a message.
						if (!m.equals(cvsMethod)) {
							return null;
						}
						if (!test) {
							display(!test, "\t\t" + m.getName() + " was removed!");
							pMOFClass.removeMethod(new CIMMutableMethod(pOriginalClass.getMethod(m.getName())));
						}
					}
				}
			}
		}
		
		// Compare the class properties
		Arrays.sort(pNewClass.getProperties());
		Arrays.sort(pOriginalClass.getProperties());
		if (!Arrays.equals(pNewClass.getProperties(), pOriginalClass.getProperties())) {
			display(!test, "\tProperties have differences:");
			for (CIMClassProperty<?> m : pNewClass.getProperties()) {
				CIMClassProperty<?> o = pOriginalClass.getProperty(m.getName());
				CIMClassProperty<?> mofProp = mofClass.getProperty(m.getName());
				
				if (o == null) {
					if (mofProp != null) {
						System.out.println("ERROR: Can not apply changes as original elments do not match");
						return null;
					}
					
					if (!test) {
						display(!test, "\t\t" + m.getName() + " is a new Property.");
						pMOFClass.addProperty(new CIMMutableClassProperty(pNewClass.getProperty(m.getName())));						
					}
				}
				else if (!(m.equals(o))) {
					if (!(o.equals(mofProp))) {
						System.out.println("ERROR: Can not apply changes as the original element does not match the CVS element: " + m.getName());
						return null;				
					}
			
					display(!test, "\t\t" + m.getName() + " is different");					

					pMOFClass = compareQualifiers(mofProp, o, m, pMOFClass, pNewClass, "\t\t\t", test, m.getName(), exp2final);
					if (null == pMOFClass) {
						return null;
					}
					if (!test) {
						pMOFClass.replaceProperty(new CIMMutableClassProperty(pNewClass.getProperty(m.getName())));
					}
				}		
			}
			
			if (!exp2final) {
				for (CIMClassProperty<?> originalProp : pOriginalClass.getProperties()) {
					CIMClassProperty<?> newProp = pNewClass.getProperty(originalProp.getName());
					// If the property was removed ...
					if (null == newProp) {
						CIMClassProperty<?> mofProp = mofClass.getProperty(originalProp.getName()); 
						// Unlike methods, a removed property only needs to exist in the source.
						// Its contents are not compared.
						if (null == mofProp) {
							System.out.println("ERROR: Can not apply changes as the original class had a property noft found in the CVS class: " + originalProp.getName());
							return null;
						}
						
						if (!test) {
							display(!test, "\t\t" + originalProp.getName() + " was removed!");
							pMOFClass.removeProperty(pMOFClass.getProperty(originalProp.getName()));							
						}
					}
				}
			}
		}

		return pMOFClass;
	}

	/**
	 * Callers pass !test, so dry-run passes print nothing here.
	 */
	private void display(boolean show, String text) {
		if (show) {
			System.out.println(text);
		}
	}

	/**
	 * Exits the program itself. Outside a jar manifest, the title and version may print as "null".
	 */
	public void displayVersion() {
		System.out.println(mCLI.getProgramName());

		// Display the title and version of the program's package
		final Package pkg = Package.getPackage("com.ws.dmtf.cr");
		if (pkg != null) {
			String version = pkg.getImplementationVersion();
			String title = pkg.getImplementationTitle();
			System.out.println(title + " " + version);
			System.out.println();
		}

		// End the program
		System.exit(0);
	}

	/**
	 * Waits for the process to finish, so that cvs is done with a file before the next command or
	 * CR touches it. With -d, it reads standard output until the process closes it.
	 */
	private void exec(final String[] cmd, final File dir) throws IOException, InterruptedException {
		// If debugging
		if (mCLI.isOptionSelected("d")) {
			System.out.println("Commands: ");
			for (String s : cmd) {
				System.out.println(s);
			}
		}

		// Output that nothing reads is discarded, so a chatty cvs cannot fill its pipe and block
		final ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD);
		if (!mCLI.isOptionSelected("d")) {
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		}
		final Process process = builder.start();

		// If debugging
		if (mCLI.isOptionSelected("d")) {
			final DataInputStream in = new DataInputStream(process.getInputStream());
			try {
				String line;

				while ((line = in.readLine()) != null) {
					System.out.println(line);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		process.waitFor();
	}

	public String startAdd() {
		return "";
	}

	public String startCommon() {
		return "";
	}

	public String startDelete() {
		return "";
	}

	public String stopAdd() {
		return "";
	}

	public String stopCommon() {
		return "";
	}

	public String stopDelete() {
		return "";
	}
}
