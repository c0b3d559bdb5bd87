/*
 * Stand-in for the maker's MOF compiler (com.ws.cim.mof.compiler), which can't be had: only the
 * members that DMTFCR and ChangeRequest call.
 */
package com.ws.cim.mof.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.sentrysoftware.wbem.javax.cim.CIMClassProperty;
import org.sentrysoftware.wbem.javax.cim.CIMDataType;
import org.sentrysoftware.wbem.javax.cim.CIMDateTimeAbsolute;
import org.sentrysoftware.wbem.javax.cim.CIMDateTimeInterval;
import org.sentrysoftware.wbem.javax.cim.CIMMethod;
import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;
import org.sentrysoftware.wbem.javax.cim.CIMParameter;
import org.sentrysoftware.wbem.javax.cim.CIMQualifier;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger16;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger32;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger64;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger8;

/**
 * Parses MOF class declarations and hands each class to its handler. It reads // and /* comments,
 * skips #pragma lines, and reads qualifier lists, properties (references included) and methods.
 * A property value takes the declared type of its property. A qualifier value takes the type of
 * its literal: string, char16, boolean (a bare name is true), sint64 for whole numbers and real64
 * for others; qualifier flavors are not read. A syntax error throws a ParseException naming the
 * file and the line.
 */
public class MOFParser {

	private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final Pattern NUMBER = Pattern.compile("[-+]?(0[xX][0-9A-Fa-f]+|[0-9]+(\\.[0-9]*)?([eE][-+]?[0-9]+)?|\\.[0-9]+([eE][-+]?[0-9]+)?)");

	private static final Map<String, Integer> TYPES = new HashMap<String, Integer>();
	private static final Class<?>[] CLASSES = new Class<?>[CIMDataType.NULL + 1];
	static {
		type("uint8", CIMDataType.UINT8, UnsignedInteger8.class);
		type("sint8", CIMDataType.SINT8, Byte.class);
		type("uint16", CIMDataType.UINT16, UnsignedInteger16.class);
		type("sint16", CIMDataType.SINT16, Short.class);
		type("uint32", CIMDataType.UINT32, UnsignedInteger32.class);
		type("sint32", CIMDataType.SINT32, Integer.class);
		type("uint64", CIMDataType.UINT64, UnsignedInteger64.class);
		type("sint64", CIMDataType.SINT64, Long.class);
		type("string", CIMDataType.STRING, String.class);
		type("boolean", CIMDataType.BOOLEAN, Boolean.class);
		type("real32", CIMDataType.REAL32, Float.class);
		type("real64", CIMDataType.REAL64, Double.class);
		type("datetime", CIMDataType.DATETIME, Object.class);
		type("char16", CIMDataType.CHAR16, Character.class);
		CLASSES[CIMDataType.REFERENCE] = CIMObjectPath.class;
	}

	private static void type(final String name, final int type, final Class<?> valueClass) {
		TYPES.put(name, type);
		CLASSES[type] = valueClass;
	}

	private enum Kind { EOF, IDENT, NUMBER, STRING, CHAR, PUNCT }

	private final MOFParserHandler mHandler;
	private final String mSource;
	private final String mText;
	private int mPos;
	private int mLine = 1;

	private Kind mKind;
	private String mToken;
	private int mTokenLine;

	/**
	 * Parses a MOF file.
	 *
	 * @param handler Receives each class read.
	 * @param fileName The MOF file.
	 * @param immediate Not read: this stand-in always parses the file at once.
	 */
	public MOFParser(final MOFParserHandler handler, final String fileName, final boolean immediate) throws IOException, ParseException {
		this(handler, fileName, new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8));
	}

	/**
	 * Parses MOF text, such as the classes inside a change request.
	 *
	 * @param handler Receives each class read.
	 * @param reader The MOF text.
	 */
	public MOFParser(final MOFParserHandler handler, final Reader reader) throws IOException, ParseException {
		this(handler, "MOF text", new BufferedReader(reader).lines().collect(Collectors.joining("\n")));
	}

	private MOFParser(final MOFParserHandler handler, final String source, final String text) throws ParseException {
		mHandler = handler;
		mSource = source;
		mText = text;
		next();
		while (mKind != Kind.EOF) {
			classDeclaration();
		}
	}

	private void classDeclaration() throws ParseException {
		final CIMQualifier<?>[] qualifiers = qualifiers();
		word("class");
		final String name = ident();
		final String superClass = accept(":") ? ident() : null;
		expect("{");
		final List<CIMClassProperty<?>> properties = new ArrayList<CIMClassProperty<?>>();
		final List<CIMMethod<?>> methods = new ArrayList<CIMMethod<?>>();
		while (!accept("}")) {
			final CIMQualifier<?>[] featureQualifiers = qualifiers();
			CIMDataType type = dataType();
			final String featureName = ident();
			if (accept("(")) {
				final List<CIMParameter<?>> parameters = new ArrayList<CIMParameter<?>>();
				if (!accept(")")) {
					do {
						final CIMQualifier<?>[] parameterQualifiers = qualifiers();
						final CIMDataType parameterType = dataType();
						final String parameterName = ident();
						parameters.add(new CIMParameter<Object>(parameterName, arrayType(parameterType), parameterQualifiers));
					} while (accept(","));
					expect(")");
				}
				methods.add(new CIMMethod<Object>(featureName, type, featureQualifiers,
						parameters.toArray(new CIMParameter<?>[parameters.size()]), false, null));
			}
			else {
				type = arrayType(type);
				final Object value = accept("=") ? convert(value(), type) : null;
				properties.add(new CIMClassProperty<Object>(featureName, type, value, featureQualifiers,
						CIMMutableClassProperty.isKey(featureQualifiers), false, null));
			}
			expect(";");
		}
		expect(";");
		mHandler.classDeclaration(new CIMClass(name, superClass, qualifiers,
				properties.toArray(new CIMClassProperty<?>[properties.size()]), methods.toArray(new CIMMethod<?>[methods.size()])));
	}

	/**
	 * A built-in type name, or a class name followed by REF.
	 */
	private CIMDataType dataType() throws ParseException {
		final String name = ident();
		final Integer type = TYPES.get(name.toLowerCase());
		if (null == type) {
			word("REF");
			return new CIMDataType(name);
		}
		return new CIMDataType(type, false);
	}

	/**
	 * Reads an optional [] or [N] after a name.
	 */
	private CIMDataType arrayType(final CIMDataType type) throws ParseException {
		if (!accept("[")) {
			return type;
		}
		int size = 0;
		if (mKind == Kind.NUMBER) {
			size = Integer.parseInt(mToken);
			next();
		}
		expect("]");
		if (type.getType() == CIMDataType.REFERENCE) {
			return new CIMDataType(type.getRefClassName(), size);
		}
		return size > 0 ? new CIMDataType(type.getType(), size) : new CIMDataType(type.getType(), true);
	}

	private CIMQualifier<?>[] qualifiers() throws ParseException {
		final List<CIMQualifier<?>> qualifiers = new ArrayList<CIMQualifier<?>>();
		if (accept("[")) {
			do {
				final String name = ident();
				Object value = Boolean.TRUE;
				if (accept("(")) {
					value = value();
					expect(")");
				}
				else if (mKind == Kind.PUNCT && mToken.equals("{")) {
					value = value();
				}
				qualifiers.add(qualifier(name, value));
			} while (accept(","));
			expect("]");
		}
		return qualifiers.toArray(new CIMQualifier<?>[qualifiers.size()]);
	}

	private CIMQualifier<?> qualifier(final String name, final Object value) throws ParseException {
		if (null == value) {
			return new CIMQualifier<Object>(name, null, null, 0);
		}
		final boolean isArray = value instanceof List;
		final Object sample = isArray ? (((List<?>) value).isEmpty() ? "" : ((List<?>) value).get(0)) : value;
		int type = CIMDataType.STRING;
		if (sample instanceof Boolean) {
			type = CIMDataType.BOOLEAN;
		}
		else if (sample instanceof Character) {
			type = CIMDataType.CHAR16;
		}
		else if (sample instanceof BigInteger) {
			type = CIMDataType.SINT64;
		}
		else if (sample instanceof Double) {
			type = CIMDataType.REAL64;
		}
		final CIMDataType dataType = new CIMDataType(type, isArray);
		return new CIMQualifier<Object>(name, dataType, convert(value, dataType), 0);
	}

	/**
	 * A literal: a list for { ... }, a String (adjacent string literals joined), a Character, a
	 * BigInteger or Double, a Boolean, or null.
	 */
	private Object value() throws ParseException {
		if (accept("{")) {
			final List<Object> list = new ArrayList<Object>();
			if (!accept("}")) {
				do {
					list.add(value());
				} while (accept(","));
				expect("}");
			}
			return list;
		}
		final String token = mToken;
		switch (mKind) {
			case STRING:
				final StringBuilder buffer = new StringBuilder();
				while (mKind == Kind.STRING) {
					buffer.append(mToken);
					next();
				}
				return buffer.toString();
			case CHAR:
				next();
				return token.charAt(0);
			case NUMBER:
				next();
				if (token.matches("[-+]?0[xX].*")) {
					return new BigInteger(token.replaceFirst("0[xX]", ""), 16);
				}
				return token.matches(".*[.eE].*") ? (Object) Double.valueOf(token) : new BigInteger(token.replace("+", ""));
			case IDENT:
				if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
					next();
					return Boolean.valueOf(token);
				}
				if (token.equalsIgnoreCase("null")) {
					next();
					return null;
				}
			default:
				throw error("a value expected");
		}
	}

	/**
	 * Gives the literal the Java class of the CIM type.
	 */
	private Object convert(final Object value, final CIMDataType type) throws ParseException {
		if (!(value instanceof List)) {
			return scalar(value, type);
		}
		final List<?> list = (List<?>) value;
		final Object[] array = (Object[]) Array.newInstance(CLASSES[type.getType()], list.size());
		for (int i = 0; i < array.length; i++) {
			array[i] = scalar(list.get(i), type);
		}
		return array;
	}

	private Object scalar(final Object value, final CIMDataType type) throws ParseException {
		if (null == value) {
			return null;
		}
		final String s = value.toString();
		try {
			switch (type.getType()) {
				case CIMDataType.UINT8:
					return new UnsignedInteger8(s);
				case CIMDataType.SINT8:
					return Byte.valueOf(s);
				case CIMDataType.UINT16:
					return new UnsignedInteger16(s);
				case CIMDataType.SINT16:
					return Short.valueOf(s);
				case CIMDataType.UINT32:
					return new UnsignedInteger32(s);
				case CIMDataType.SINT32:
					return Integer.valueOf(s);
				case CIMDataType.UINT64:
					return new UnsignedInteger64(s);
				case CIMDataType.SINT64:
					return Long.valueOf(s);
				case CIMDataType.REAL32:
					return Float.valueOf(s);
				case CIMDataType.REAL64:
					return Double.valueOf(s);
				case CIMDataType.BOOLEAN:
					if (value instanceof Boolean) {
						return value;
					}
					break;
				case CIMDataType.CHAR16:
					if (s.length() == 1) {
						return s.charAt(0);
					}
					break;
				case CIMDataType.DATETIME:
					// An interval has a ':' where an absolute date-time has its UTC offset sign
					return s.length() == 25 && s.charAt(21) == ':' ? new CIMDateTimeInterval(s) : new CIMDateTimeAbsolute(s);
				case CIMDataType.REFERENCE:
					return new CIMObjectPath(s);
				default:
					return s;
			}
		}
		catch (IllegalArgumentException e) {
			// NumberFormatException included
		}
		throw error("the value " + s + " does not fit the type " + type);
	}

	private boolean accept(final String punct) throws ParseException {
		if (mKind == Kind.PUNCT && mToken.equals(punct)) {
			next();
			return true;
		}
		return false;
	}

	private void expect(final String punct) throws ParseException {
		if (!accept(punct)) {
			throw error("'" + punct + "' expected");
		}
	}

	private String ident() throws ParseException {
		if (mKind != Kind.IDENT) {
			throw error("a name expected");
		}
		final String name = mToken;
		next();
		return name;
	}

	private void word(final String word) throws ParseException {
		if (!ident().equalsIgnoreCase(word)) {
			throw error("'" + word + "' expected");
		}
	}

	private ParseException error(final String message) {
		final String found = mKind == Kind.EOF ? "the end" : "'" + mToken + "'";
		return new ParseException(mSource + ", line " + mTokenLine + ": " + message + ", found " + found, mTokenLine);
	}

	/**
	 * Reads the next token into mKind and mToken; the text of a string or char literal has its
	 * escapes resolved.
	 */
	private void next() throws ParseException {
		skipSpace();
		mTokenLine = mLine;
		if (mPos >= mText.length()) {
			mKind = Kind.EOF;
			mToken = "";
			return;
		}
		final char c = mText.charAt(mPos);
		if (c == '"' || c == '\'') {
			mKind = c == '"' ? Kind.STRING : Kind.CHAR;
			mToken = literal(c);
			return;
		}
		for (Kind kind : new Kind[] { Kind.NUMBER, Kind.IDENT }) {
			final Matcher m = (kind == Kind.NUMBER ? NUMBER : IDENT).matcher(mText).region(mPos, mText.length());
			if (m.lookingAt()) {
				mKind = kind;
				mToken = m.group();
				mPos = m.end();
				return;
			}
		}
		mKind = Kind.PUNCT;
		mToken = String.valueOf(c);
		mPos++;
	}

	private String literal(final char quote) throws ParseException {
		final StringBuilder buffer = new StringBuilder();
		mPos++;
		while (true) {
			if (mPos >= mText.length() || mText.charAt(mPos) == '\n') {
				throw error("unterminated literal");
			}
			char c = mText.charAt(mPos++);
			if (c == quote) {
				return buffer.toString();
			}
			if (c == '\\' && mPos < mText.length()) {
				c = mText.charAt(mPos++);
				final int i = "btnfr".indexOf(c);
				if (i >= 0) {
					c = "\b\t\n\f\r".charAt(i);
				}
				else if (c == 'x' || c == 'X') {
					final int start = mPos;
					while (mPos < mText.length() && mPos - start < 4 && Character.digit(mText.charAt(mPos), 16) >= 0) {
						mPos++;
					}
					if (start == mPos) {
						throw error("hex digits expected");
					}
					c = (char) Integer.parseInt(mText.substring(start, mPos), 16);
				}
			}
			buffer.append(c);
		}
	}

	/**
	 * Skips white space, comments and #pragma lines, counting lines.
	 */
	private void skipSpace() throws ParseException {
		while (mPos < mText.length()) {
			final char c = mText.charAt(mPos);
			if (c == '\n') {
				mLine++;
				mPos++;
			}
			else if (Character.isWhitespace(c)) {
				mPos++;
			}
			else if (mText.startsWith("//", mPos) || c == '#') {
				while (mPos < mText.length() && mText.charAt(mPos) != '\n') {
					mPos++;
				}
			}
			else if (mText.startsWith("/*", mPos)) {
				final int end = mText.indexOf("*/", mPos + 2);
				if (end < 0) {
					mTokenLine = mLine;
					mKind = Kind.EOF;
					throw error("unterminated comment");
				}
				for (int i = mPos; i < end; i++) {
					mLine += mText.charAt(i) == '\n' ? 1 : 0;
				}
				mPos = end + 2;
			}
			else {
				return;
			}
		}
	}
}
