/*
 * Runs the DMTFCR and ReleaseNotes programs as child processes through run() and exec(), after
 * writing CR files built by cr() and MOF files into the temporary folder, then checks what they
 * printed with assertOrder() and what they wrote with parse(). Schema files are compared as parsed
 * classes, so layout and spacing do not matter unless a test checks the text itself. Fixtures are
 * built from FOO by string replacement, so each replace target must stay in FOO word for word. The
 * CVS test also needs a cvs command on the path.
 */
package com.ws.dmtf.cr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ws.cim.mof.compiler.MOFParser;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sentrysoftware.wbem.javax.cim.CIMClass;

/**
 * Runs both programs as their users do, each in a child JVM whose working folder is a temporary
 * one: DMTFCR ends the JVM on its error paths, and both read and write their release notes files
 * in the working folder.
 */
class DMTFCRTest {

	/**
	 * Base class of most tests: class qualifiers, a key property with Override and MaxLen, an
	 * array property with ValueMap and Values, a bare property and two methods, one with a
	 * parameter.
	 */
	static final String FOO = """
			[Experimental, Version ("2.8.0"), Description ("A foo.")]
			class CIM_Foo : CIM_ManagedElement {
			  [Key, Override ("InstanceID"), Description ("The id."), MaxLen (256)] string InstanceID;
			  [Experimental, Description ("Status"), ValueMap {"0", "2"}, Values {"Unknown", "OK"}] uint16 Status[];
			  string Obsolete;
			  [Description ("Starts.")] uint32 Start([IN, Description ("The timeout.")] uint32 Timeout);
			  uint32 Stop();
			};
			""";

	/** Changes a qualifier of the class, a property and a method; adds and removes a property and a method. */
	static final String FOO_NEW = FOO.replace("2.8.0", "2.9.0").replace("(\"Status\")", "(\"The status.\")")
			.replace("  string Obsolete;", "  [Description (\"The name.\"), MaxLen (64)] string ElementName;")
			.replace("  uint32 Stop();", "  uint32 Reset();").replace("\"Starts.\"", "\"Starts it.\"");

	/**
	 * The description is two adjacent MOF strings holding a \t and a \x escape;
	 * applyWritesANewClassAsANewFile expects them to read back as the single string that its
	 * assertion spells out.
	 */
	static final String NEW_CLASS = "[Experimental, Description (\"A new \" \"class\\t\\x00e9.\")] class CIM_New { [Key] string Id; };";

	/**
	 * JUnit makes a fresh folder for each test, so schema, CR and release notes files never carry
	 * over from one test to the next.
	 */
	@TempDir
	Path dir;

	/**
	 * The child's exit code and everything it printed.
	 */
	record Run(int code, String out) {
	}

	Run run(final String mainClass, final String... args) throws Exception {
		// The java binary of the running JDK and the test's own class path, so the child loads the
		// same classes as the test.
		final List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		return exec(dir, cmd);
	}

	static Run exec(final Path in, final List<String> cmd) throws Exception {
		// Standard error is merged into the output, so messages are found whichever stream they go
		// to. The output is read to its end before waitFor(), so a child that prints a lot cannot
		// block on a full pipe.
		final Process p = new ProcessBuilder(cmd).directory(in.toFile()).redirectErrorStream(true).start();
		final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(p.waitFor(), out);
	}

	Run dmtfcr(final String... args) throws Exception {
		return run("com.ws.dmtf.cr.DMTFCR", args);
	}

	/**
	 * Parent folders are created first, so a name such as schema/experimental/CIM_Foo.mof works in
	 * an empty folder.
	 */
	Path write(final String name, final String text) throws Exception {
		final Path path = dir.resolve(name);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, text);
	}

	/**
	 * The XML is built by plain concatenation with no escaping, so MOF passed in must hold no < or
	 * &. A null original or new leaves out ORIGINAL or NEW, as a new class or an incomplete CR
	 * does.
	 */
	static String cr(final String number, final String status, final String file, final String original, final String newMOF) {
		return "<CR NUMBER=\"" + number + "\"><DESCRIPTION>Change " + number + "</DESCRIPTION>"
				+ "<SCHEMACHANGE STATUS=\"" + status + "\" FILE=\"" + file + "\">"
				+ (null == original ? "" : "<ORIGINAL>" + original + "</ORIGINAL>")
				+ (null == newMOF ? "" : "<NEW>" + newMOF + "</NEW>") + "</SCHEMACHANGE></CR>";
	}

	/**
	 * Throws a NullPointerException when the MOF declares no class, because getCIMMutableClass()
	 * then returns null.
	 */
	static CIMClass parse(final String mof) throws Exception {
		final DMTFCRMOFParserHandler h = new DMTFCRMOFParserHandler();
		new MOFParser(h, new StringReader(mof));
		return h.getCIMMutableClass().getCIMClass();
	}

	CIMClass parseFile(final String name) throws Exception {
		return parse(Files.readString(dir.resolve(name)));
	}

	/**
	 * Each part is looked for only after the end of the one before, so the parts must appear in
	 * the given order without overlapping; for "abc" the parts "a", "c" pass while "c", "a" fail.
	 */
	static void assertOrder(final String text, final String... parts) {
		int at = 0;
		for (String part : parts) {
			final int next = text.indexOf(part, at);
			assertTrue(next >= 0, part + " missing or out of order in\n" + text);
			at = next + part.length();
		}
	}

	@Test
	void helpAndVersion() throws Exception {
		Run r = dmtfcr("-h");
		assertEquals(0, r.code());
		assertOrder(r.out(), "DMTFCR", "Usage:", "type", "filename", "-mp", "-nc", "Examples:", "apply");
		r = dmtfcr("-v");
		assertEquals(0, r.code());
		assertTrue(r.out().startsWith("DMTFCR - applies DMTF change requests"), r.out());
	}

	@Test
	void argumentErrorsPrintTheirMessageAndTheHelp() throws Exception {
		// Cases and expected messages pair up by index: no arguments, an unknown type, and apply
		// with only an option and no file.
		final String[][] cases = { {}, { "merge", "cr.xml" }, { "apply", "-nc" } };
		final String[] messages = { "The type is missing", "The type is not supported", "The file is missing" };
		for (int i = 0; i < cases.length; i++) {
			final Run r = dmtfcr(cases[i]);
			assertEquals(255, r.code(), r.out());
			assertOrder(r.out(), messages[i], "Usage:");
		}
	}

	@Test
	void testChecksThatACRIsComplete() throws Exception {
		// nonew.xml has no NEW element and other.xml has a root other than CR, so each fails a
		// different check and the run exits with 255.
		write("good.xml", cr("CR1", "Experimental", "CIM_Foo.mof", FOO, FOO_NEW));
		write("nonew.xml", cr("CR2", "Experimental", "CIM_Foo.mof", FOO, null));
		write("other.xml", "<NOTES/>");
		Run r = dmtfcr("test", "good.xml");
		assertEquals(0, r.code());
		assertEquals("passes", r.out().trim());
		r = dmtfcr("test", "nonew.xml");
		assertEquals(255, r.code());
		assertOrder(r.out(), "the new class (NEW)", "failed");
		r = dmtfcr("test", "other.xml");
		assertEquals(255, r.code());
		assertOrder(r.out(), "not a CR file", "failed");
	}

	@Test
	void applyExperimentalMergesTheCRAndRefusesAConflict() throws Exception {
		// An Experimental CR is applied to the experimental folder under the -mp path; -nc keeps
		// the run away from CVS.
		final Path mof = write("schema/experimental/CIM_Foo.mof", FOO);
		write("cr.xml", cr("CIMCoreCR00001", "Experimental", "CIM_Foo.mof", FOO, FOO_NEW));
		Run r = dmtfcr("apply", "cr.xml", "-mp", "schema", "-nc");
		assertEquals(0, r.code(), r.out());
		final String text = Files.readString(mof);
		assertTrue(text.startsWith("// Copyright (c) 2013 DMTF.  All rights reserved.\n"), text);
		assertEquals(parse(FOO_NEW), parse(text));
		// Qualifiers come out in the MOFStyleQualifiers order: Experimental before Version before
		// Description, Key before Override, and names not in that order, such as MaxLen and
		// ValueMap, after them.
		assertOrder(text, "[Experimental, Version ( \"2.9.0\" )", "Description ( \"A foo.\" )", "class CIM_Foo : CIM_ManagedElement");
		assertOrder(text, "[Key, Override ( \"InstanceID\" )", "Description ( \"The id.\" )", "MaxLen ( 256 )", "string InstanceID;");
		assertOrder(text, "[Experimental, Description ( \"The status.\" )", "ValueMap", "Values", "uint16 Status[];");

		// The same CR again: its ORIGINAL no longer matches the source
		r = dmtfcr("apply", "cr.xml", "-mp", "schema", "-nc");
		// The file now holds FOO_NEW while the CR's ORIGINAL is still FOO, so the check against
		// the source fails and the file must stay byte for byte as it was.
		assertTrue(r.out().contains("Could not apply changes as source test failed"), r.out());
		assertEquals(text, Files.readString(mof));
	}

	@Test
	void conflictsAndEmptyChangesLeaveTheSourceAsItWas() throws Exception {
		final Path mof = write("schema/experimental/CIM_Foo.mof", FOO);
		// Each case holds ORIGINAL, NEW and the message expected; the messages must match the
		// program's output exactly as it prints them.
		final String[][] cases = {
				// A class qualifier new in the CR that the source already has
				{ FOO.replace("Version (\"2.8.0\"), ", ""), FOO, "the class in CVS already had this qualifier" },
				// A property new in the CR that the source already has
				{ FOO.replace("  string Obsolete;\n", ""), FOO, "original elments do not match" },
				// A changed property whose ORIGINAL differs from the source
				{ FOO.replace("\"The id.\"", "\"Old\""), FOO.replace("\"The id.\"", "\"New\""), "does not match the CVS element: InstanceID" },
				// A removed property that the source lacks
				{ FOO.replace("  string Obsolete;", "  string Obsolete;\n  string Ghost;"), FOO, "noft found in the CVS class: Ghost" },
				// A removed method whose ORIGINAL differs from the source
				{ FOO.replace("Stop()", "Stop([IN] uint32 X)"), FOO.replace("  uint32 Stop();\n", ""), "Methods Differ" },
				// A new superclass whose ORIGINAL differs from the source
				{ FOO.replace(": CIM_ManagedElement", ": CIM_Other"), FOO.replace(": CIM_ManagedElement", ": CIM_New"), "original super class name" },
				// No change at all
				{ FOO, FOO, "No changes found" } };
		for (String[] c : cases) {
			write("cr.xml", cr("CR1", "Experimental", "CIM_Foo.mof", c[0], c[1]));
			final Run r = dmtfcr("apply", "cr.xml", "-mp", "schema", "-nc");
			assertOrder(r.out(), c[2], "Could not apply changes as source test failed");
			// The file is never rewritten between cases, so every refused apply must leave FOO
			// untouched for the next case to start from it.
			assertEquals(FOO, Files.readString(mof));
		}
		// A refused apply writes no release notes entry, so the file is never created.
		assertFalse(Files.exists(dir.resolve("releasenotes.xml")));
	}

	@Test
	void classChangesAndPropertyQualifierChangesThatLeaveTheClassQualifiers() throws Exception {
		write("schema/experimental/CIM_Foo.mof", FOO);
		// Changes the superclass, adds Abstract to the class, drops Experimental from Status and
		// adds a qualifier to a property that had none.
		final String newMOF = FOO.replace(": CIM_ManagedElement", ": CIM_LogicalElement").replace("[Experimental, Version", "[Abstract, Experimental, Version")
				.replace("[Experimental, Description (\"Status\")", "[Description (\"Status\")")
				.replace("string Obsolete;", "[MaxLen (10)] string Obsolete;");
		write("cr.xml", cr("CR1", "Experimental", "CIM_Foo.mof", FOO, newMOF));
		final Run r = dmtfcr("apply", "cr.xml", "-mp", "schema", "-nc");
		assertEquals(parse(newMOF), parseFile("schema/experimental/CIM_Foo.mof"), r.out());
	}

	@Test
	void applyFinalCarriesTheChangesIntoExperimental() throws Exception {
		write("schema/final/CIM_Foo.mof", FOO);
		final String experimental = FOO.replace("  string Obsolete;", "  string Obsolete;\n  uint32 ExpOnly;");
		write("schema/experimental/CIM_Foo.mof", experimental);
		// A Final CR changes schema/final and is then carried over to the experimental copy, which
		// holds the extra property ExpOnly.
		write("cr.xml", cr("CIMCoreCR00002", "Final", "CIM_Foo.mof", FOO, FOO_NEW));
		final Run r = dmtfcr("apply", "cr.xml", "-mp", "schema", "-nc");
		assertTrue(r.out().contains("Completed."), r.out());
		assertEquals(parse(FOO_NEW), parseFile("schema/final/CIM_Foo.mof"));
		// Additions and changes are carried over; removals are not, and ExpOnly stays
		final String expected = FOO_NEW.replace("  uint32 Reset();", "  uint32 Reset();\n  string Obsolete;\n  uint32 ExpOnly;\n  uint32 Stop();");
		assertEquals(parse(expected), parseFile("schema/experimental/CIM_Foo.mof"));
	}

	@Test
	void applyWritesANewClassAsANewFile() throws Exception {
		// The folder must exist while the file must not, so the class is written as a new file.
		Files.createDirectories(dir.resolve("schema/experimental"));
		write("cr.xml", cr("CIMCoreCR00003", "Experimental", "CIM_New.mof", null, NEW_CLASS));
		final Run r = dmtfcr("apply", "cr.xml", "-mp", "schema", "-nc");
		final CIMClass written = parseFile("schema/experimental/CIM_New.mof");
		assertEquals(parse(NEW_CLASS), written, r.out());
		assertEquals("A new class\t\u00e9.", written.getQualifierValue("Description"));
	}

	@Test
	void applyAFolderAppliesEachCR() throws Exception {
		Files.createDirectories(dir.resolve("schema/experimental"));
		write("crs/a.xml", cr("CR1", "Experimental", "CIM_A.mof", null, NEW_CLASS.replace("CIM_New", "CIM_A")));
		write("crs/b.xml", cr("CR2", "Experimental", "CIM_B.mof", null, NEW_CLASS.replace("CIM_New", "CIM_B")));
		// A file in the folder that is not a CR must not stop the other CRs or make the exit code
		// nonzero.
		write("crs/notes.txt", "not a CR");
		final Run r = dmtfcr("apply", "crs", "-mp", "schema", "-nc");
		assertEquals(0, r.code(), r.out());
		assertEquals("CIM_A", parseFile("schema/experimental/CIM_A.mof").getName());
		assertEquals("CIM_B", parseFile("schema/experimental/CIM_B.mof").getName());
	}

	@Test
	void eachApplyAddsOneReleaseNoteEntry() throws Exception {
		Files.createDirectories(dir.resolve("schema/experimental"));
		write("a.xml", cr("CR1", "Experimental", "CIM_A.mof", null, NEW_CLASS.replace("CIM_New", "CIM_A")));
		write("b.xml", "<CR NUMBER=\"CR0\"><DESCRIPTION>No schema change</DESCRIPTION></CR>");
		write("c.xml", cr("CR2", "Experimental", "CIM_B.mof", null, NEW_CLASS.replace("CIM_New", "CIM_B")));
		// -cv differs between runs, yet the notes keep 2.41, the version given when the file was
		// first made; b.xml has no SCHEMACHANGE and adds no entry.
		for (String cr : new String[] { "a.xml", "b.xml", "c.xml" }) {
			dmtfcr("apply", cr, "-mp", "schema", "-nc", "-cv", cr.equals("a.xml") ? "2.41" : "9.9");
		}
		final ReleaseNotes notes = ReleaseNotes.read(dir.resolve("releasenotes.xml").toString());
		assertEquals("2.41", notes.getVersion());
		final String xml = Files.readString(dir.resolve("releasenotes.xml"));
		assertOrder(xml, "CR=\"CR1\" TARGET=\"EXPERIMENTAL\" FILE=\"CIM_A.mof\"", "Change CR1", "CR=\"CR2\"", "Change CR2");
		assertFalse(xml.contains("CR0"));
	}

	@Test
	void releaseNotesProgramWritesTheHTML() throws Exception {
		final ReleaseNotes notes = new ReleaseNotes("CIM", "2.41", null);
		notes.addEntry(new ReleaseNoteEntry("CR1", ReleaseType.FINAL, "CIM_A.mof", "First & one"));
		notes.addEntry(new ReleaseNoteEntry("CR2", ReleaseType.EXPERIMENTAL, "CIM_B.mof", "Second"));
		// The program reads releasenotes.xml from its working folder and writes releasenotes.html
		// beside it, so the XML is written into the temporary folder first.
		notes.write(dir.resolve("releasenotes.xml").toString());
		Run r = run("com.ws.dmtf.cr.ReleaseNotes", "CIM", "2.41", "2.40");
		assertEquals(0, r.code(), r.out());
		final String html = Files.readString(dir.resolve("releasenotes.html"));
		// The ampersand must come out escaped as &amp; in the HTML.
		assertOrder(html, "2.41", "2.40", "CR1", "FINAL", "CIM_A.mof", "First &amp; one", "CR2", "EXPERIMENTAL", "CIM_B.mof", "Second");
		r = run("com.ws.dmtf.cr.ReleaseNotes", "CIM", "2.41");
		// Without the previous version the program prints its usage and exits with 255.
		assertEquals(255, r.code());
		assertTrue(r.out().startsWith("ReleaseNotes [Name] [Current Version] [Previous Version]"));
	}

	@Test
	void aSyntaxErrorIsReportedWithItsLine() throws Exception {
		write("schema/experimental/CIM_Foo.mof", FOO.replace("string Obsolete;", "string Obsolete = ;"));
		write("cr.xml", cr("CR1", "Experimental", "CIM_Foo.mof", FOO, FOO_NEW));
		final Run r = dmtfcr("apply", "cr.xml", "-mp", "schema", "-nc");
		assertTrue(r.out().contains("CIM_Foo.mof, line 5: a value expected, found ';'"), r.out());
	}

	@Test
	void applyWithoutNcChecksInWithCVS() throws Exception {
		// Both folders are imported as the module schema, and the checkout puts the working copy
		// at schema in the temporary folder, where -mp points.
		write("import/final/CIM_Foo.mof", FOO);
		write("import/experimental/CIM_Foo.mof", FOO);
		final String repo = dir.resolve("repo").toString();
		cvs(dir, "-d", repo, "init");
		cvs(dir.resolve("import"), "-d", repo, "import", "-m", "start", "schema", "vendor", "start");
		cvs(dir, "-d", repo, "checkout", "schema");
		write("cr.xml", cr("CIMCoreCR00001", "Experimental", "CIM_Foo.mof", FOO, FOO_NEW));
		write("cr2.xml", cr("CIMCoreCR00002", "Experimental", "CIM_Foo.mof", FOO_NEW, FOO_NEW.replace("2.9.0", "3.0.0")));
		write("cr3.xml", cr("CIMCoreCR00004", "Experimental", "CIM_Foo.mof", FOO_NEW.replace("2.9.0", "3.0.0"), FOO_NEW.replace("2.9.0", "3.1.0")));
		write("new.xml", cr("CIMCoreCR00003", "Experimental", "CIM_New.mof", null, NEW_CLASS));
		Run r = dmtfcr("apply", "cr.xml", "-mp", "schema", "-d");
		assertOrder(r.out(), "cvs", "edit", "CIM_Foo.mof", "cvs", "commit", "-m", "\"CIMCoreCR00001: Change CIMCoreCR00001\"", "new revision: 1.2");
		// One right after the other: cvs must have finished with the file before it changes again
		dmtfcr("apply", "cr2.xml", "-mp", "schema");
		dmtfcr("apply", "cr3.xml", "-mp", "schema");
		r = dmtfcr("apply", "new.xml", "-mp", "schema", "-d");
		assertOrder(r.out(), "cvs", "add", "CIM_New.mof", "cvs", "commit");
		final Path experimental = dir.resolve("schema/experimental");
		// The import made revision 1.1, so the three commits give 1.2, 1.3 and 1.4, newest first
		// in the log, each with its CR number and description.
		assertOrder(cvs(experimental, "log", "CIM_Foo.mof"), "revision 1.4", "\"CIMCoreCR00004: Change CIMCoreCR00004\"", "revision 1.3", "\"CIMCoreCR00002: Change CIMCoreCR00002\"",
				"revision 1.2", "\"CIMCoreCR00001: Change CIMCoreCR00001\"");
		assertOrder(cvs(experimental, "log", "CIM_New.mof"), "revision 1.1", "\"CIMCoreCR00003: Change CIMCoreCR00003\"");
	}

	static String cvs(final Path in, final String... args) throws Exception {
		// Fails the test on any nonzero exit of cvs and returns its output.
		final List<String> cmd = new ArrayList<String>(List.of("cvs"));
		cmd.addAll(Arrays.asList(args));
		final Run r = exec(in, cmd);
		assertEquals(0, r.code(), r.out());
		return r.out();
	}

	@Test
	void mofThatTheFormatterWritesReadsBackAsTheSameClass() throws Exception {
		// Covers references, every numeric type, real, boolean, char16, string and datetime
		// defaults, variable and fixed arrays, parameters with IN and OUT, and a description long
		// enough to be wrapped, holding quotes, a tab and a backslash.
		final CIMClass rich = parse("""
				[Association, Version ("2.1.0"), Description ("A description that is well past the width of one line, so that the "
				   "formatter wraps it into several quoted pieces, with \\"quotes\\", a tab\\t and a back\\\\slash.")]
				class CIM_Rich : CIM_Base {
				  [Key] CIM_A REF Antecedent;
				  [Key, Description ("d")] CIM_B REF Dependent;
				  uint8 U8 = 1; sint8 S8 = -1; uint16 U16 = 2; sint16 S16 = -2; uint32 U32 = 0x10; sint32 S32 = -3;
				  uint64 U64 = 4; sint64 S64 = -4; real32 R32 = 1.5; real64 R64 = 2.5e3; boolean B = false; char16 C = '\\'';
				  string S = "a\\"b"; string Arr[] = {"x", "y"}; uint16 Fixed[4]; uint32 Nums[] = {1, 2};
				  datetime Since = "20260101000000.000000+000";
				  [MaxValue (100), ModelCorrespondence {"CIM_A.X", "CIM_B.Y"}, Write (false)] uint32 Q;
				  uint32 Go([IN, OUT] string Names[], [IN] CIM_A REF Target, sint32 N);
				};
				""");
		// Writing the class as MOF and parsing it again must give an equal class, so any type,
		// escape or wrapping that the formatter writes wrongly shows up here.
		assertEquals(rich, parse(new MOFStyleFormatter().toMOF(rich)));
	}
}
