/*
 * Renders CIM classes, properties, methods, parameters and qualifiers as MOF-like text, and merges
 * an original and a modified element into one listing where differing pieces are wrapped in add or
 * delete markers taken from the MOFDiffFormatter. cimClass matches properties and methods by name
 * and passes each pair to formatCIMClassProperty or cimMethod; these call formatQualifiers, and
 * cimMethod also calls methodParametersString and cimParameter. Unchanged text sits inside a
 * "common" section: marked text first closes that section, then emits add or delete markup, then
 * reopens it, so callers must keep start and stop markers paired. Qualifier lists are wrapped to a
 * width that leaves marker text out of the character count. toMOF renders a single object by
 * comparing it with itself.
 */
package com.ws.dmtf.cr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.sentrysoftware.wbem.javax.cim.CIMClass;
import org.sentrysoftware.wbem.javax.cim.CIMClassProperty;
import org.sentrysoftware.wbem.javax.cim.CIMDataType;
import org.sentrysoftware.wbem.javax.cim.CIMDateTime;
import org.sentrysoftware.wbem.javax.cim.CIMMethod;
import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;
import org.sentrysoftware.wbem.javax.cim.CIMParameter;
import org.sentrysoftware.wbem.javax.cim.CIMQualifiedElementInterface;
import org.sentrysoftware.wbem.javax.cim.CIMQualifier;

/**
 * Formatter that processes CIM objects and reformats their elements
 * into a format similar to MOF.
 *
 */
class MOFStyleFormatter implements Serializable {

   private static final long serialVersionUID = 4803586574564698497L;

   /* Internal Constants */
   private static final String CV_NULL = "null";
   /**
    * Nesting depth is built by repeating this unit: class qualifiers use one INDENT, property and
    * method qualifiers two, and parameter qualifiers three.
    */
   private static final String INDENT = "   ";
   private static final char DELIMITER = ',';
   private static final char SINGLEQUOTE = '\'';
   private static final char QUOTE = '"';
   private static final char SPACE = ' ';
   private static final char COLON = ':';
   private static final char NEWLINE = '\n';
   private static final String DELIMITER_SPACE = ", ";
   private static final String SPACE_DELIMITER = " ,";
   private static final String CLASS = "class";
   private static final String DT_BOOL = "boolean";
   private static final String DT_CHAR16 = "char16";
   private static final String DT_DATETIME = "datetime";
   private static final String DT_REAL32 = "real32";
   private static final String DT_REAL64 = "real64";
   private static final String DT_SINT16 = "sint16";
   private static final String DT_SINT32 = "sint32";
   private static final String DT_SINT64 = "sint64";
   private static final String DT_SINT8 = "sint8";
   private static final String DT_STR = "string";
   private static final String DT_UINT16 = "uint16";
   private static final String DT_UINT32 = "uint32";
   private static final String DT_UINT64 = "uint64";
   private static final String DT_UINT8 = "uint8";
   private static final String NULL = "null";
   private static final String REF = "REF";
   
   /**
    * Source of every start/stop marker string written into the output; set once by the
    * constructor.
    */
   private final MOFDiffFormatter mFormatter;
   
   /**
    * Tags which of the three lists in qualArrayString an array element was placed in.
    */
   enum ListType {
      ADDED,
      DELETED,
      UNCHANGED
   }
   
   /**
    * Records one position in one of qualArrayString's added, deleted or unchanged lists, so the
    * elements can be replayed in merged order after all three lists are filled.
    */
   class LocationList {
      /**
       * The list the element was added to; it is shared with other LocationList entries of the
       * same type.
       */
      final ArrayList<Object> mList;
      /**
       * Index of the element within mList.
       */
      final int mIndex;
      final ListType mListType;
      
      public LocationList(ArrayList<Object> list, ListType listType) {
         // Defaults to the last index, so an entry built right after list.add points at the
         // element just added.
         this(list, listType, list.size()-1);
      }
      
      public LocationList(ArrayList<Object> list, ListType listType, int index) {
         mList = list;
         mIndex = index;
         mListType = listType;
      }
   }
   
   /**
    * Escape the string.
    * 
    * @param s The String
    * @return The processed String
    */
   private static String escape(String s) throws IllegalArgumentException {
      // Produces a MOF-escaped copy: NUL characters are dropped, known control characters and
      // quotes become backslash escapes, printable ASCII is copied, and every other character
      // becomes a \x escape with four hex digits.
      int len = s.length();
      char ch = 0;
      // ensure it is long enough
      StringBuffer ret = new StringBuffer(len);
      for (int i = 0; i < len; i++) {
         ch = s.charAt(i);
         switch (ch) {
            // NUL characters produce no output at all.
            case '\0':
               break;

            case '\n':
               ret.append("\\n");
               break;
               
            // single quote
            case '\'':
               ret.append("\\'");
               break;

            // backslash
            case '\\':
               ret.append("\\\\");
               break;

            // formfeed
            case '\f':
               ret.append("\\f");
               break;
               
            // carriage return
            case '\r':
               ret.append("\\r");
               break;
               
            // horizontal tab
            case '\t':
               ret.append("\\t");
               break;

            case '"':
               ret.append("\\\"");
               break;

            // backspace
            case '\b':
               ret.append("\\b");
               break;
               
            default:
               // Characters below space or above tilde get a zero-padded lowercase hex escape; for
               // example 'é' (0xE9) gives hexS "e9", "0000".substring(2) supplies "00", and the
               // output is \x00e9.
               if ((ch < ' ') || (ch > '~')) {
                  String hexS = Integer.toString(ch, 16);
                  ret.append("\\x" + "0000".substring(hexS.length()) + hexS);
               } else {
                  ret.append(ch);
               }
         }
      }
      return ret.toString();
   }
   
   /**
    * Default constructor
    */
   public MOFStyleFormatter() {
      // Uses MOFDiffFormatterImpl as the source of the marker strings.
      this(new MOFDiffFormatterImpl());
   }
   
   /**
    * Constructor
    * 
    * @param formatter The MOFDiffFormatter to use.
    */
   public MOFStyleFormatter(MOFDiffFormatter formatter) {
      mFormatter = formatter;
   }
   
   /**
    * Returns stopCommon + startAdd + val + stopAdd + startCommon, or only the two common markers
    * when val is null. The total marker length goes into retDoNotCount[0] so that line-width
    * checks can leave it out; with four-character markers and a value this is 16. A null or empty
    * array skips that report.
    */
   private String applyAdd(String val, int[] retDoNotCount) {
      StringBuffer buffer = new StringBuffer();
      int donotcount = mFormatter.startCommon().length() + mFormatter.stopCommon().length();
      buffer.append(mFormatter.stopCommon());
      if (null != val) {
         buffer.append(mFormatter.startAdd());
         buffer.append(val);
         buffer.append(mFormatter.stopAdd());
         donotcount += (mFormatter.startAdd().length() + mFormatter.stopAdd().length());
      }
      if (null != retDoNotCount && retDoNotCount.length > 0) {
         retDoNotCount[0] = donotcount;
      }
      buffer.append(mFormatter.startCommon());
      return buffer.toString();
   }
   
   /**
    * Mirror of applyAdd that uses the delete markers; it reports the marker length the same way so
    * qualifier wrapping can leave it out.
    */
   private String applyDelete(String val, int[] retDoNotCount) {
      StringBuffer buffer = new StringBuffer();
      int donotcount = mFormatter.startCommon().length() + mFormatter.stopCommon().length();
      buffer.append(mFormatter.stopCommon());
      if (null != val) {
         buffer.append(mFormatter.startDelete());
         buffer.append(val);
         buffer.append(mFormatter.stopDelete());
         donotcount += (mFormatter.startDelete().length() + mFormatter.stopDelete().length());
      }
      if (null != retDoNotCount && retDoNotCount.length > 0) {
         retDoNotCount[0] = donotcount;
      }
      buffer.append(mFormatter.startCommon());
      return buffer.toString();
   }
   
   /**
    * Writes the new value as an addition before the old value as a deletion, all between
    * stopCommon and startCommon; either side may be null and is then left out. Unlike applyAdd and
    * applyDelete, it reports no marker length.
    */
   private String applyDiff(String oldVal, String newVal) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(mFormatter.stopCommon());
      if (null != newVal) {
         buffer.append(mFormatter.startAdd());
         buffer.append(newVal);
         buffer.append(mFormatter.stopAdd());
      }
      if (null != oldVal) {
         buffer.append(mFormatter.startDelete());
         buffer.append(oldVal);
         buffer.append(mFormatter.stopDelete());
      }
      buffer.append(mFormatter.startCommon());
      return buffer.toString();
   }
   
   /**
    * Converts an array into a MOF String.
    * 
    * @param objArray The object array to process.
    * @param indent The indent characters/spaces to indent this.
    * @param bracketed True if box brackets should be used; false if not.
    * @param delimited True if a delimiter should be used; false if not.
    * @param lf True if a line feed should be used; false if not.
    * 
    * @return MOFString.
    */
   private String arrayToMOFString(Object[] objArray, String indent, boolean bracketed, boolean delimited, boolean lf) {
      
      // Returns an empty string for a null or empty array. Strings and object paths are
      // double-quoted and escaped, Characters are single-quoted and escaped, and any other element
      // goes through toMOF, so nested CIM objects are rendered recursively.
      StringBuffer str = new StringBuffer();
      
      if (objArray != null && objArray.length > 0) {
         
         if (bracketed) {
            str.append(indent);
            str.append('[');
         }
         
         for (int i = 0; i < objArray.length; i++) {
            
            // Separators go only between elements: first ", " when delimited, then a newline plus
            // indent when lf is set. For example, {"a","b"} with only delimited set gives "a", "b"
            // with each item in double quotes.
            if (i > 0) {
               
               if (delimited) {
                  str.append(DELIMITER);
                  str.append(SPACE);
               }
               
               if (lf) {
                  str.append(NEWLINE);
                  str.append(indent);
               }
            }
            
            Object obj = objArray[i];
            if (obj instanceof String || obj instanceof CIMObjectPath) {
               str.append(QUOTE);
               str.append(escape(obj.toString()));
               str.append(QUOTE);

            } else if (obj instanceof Character) {
               str.append(SINGLEQUOTE);
               str.append(escape(obj.toString()));
               str.append(SINGLEQUOTE);
               
            } else {
               str.append(toMOF(obj));
            }
            
         }

         // A closing newline is added only when both brackets and line feeds were requested.
         if (bracketed) {
            str.append("]");
            if (lf) {
               str.append(NEWLINE);
            }
         }
      }
      return str.toString();
   }

   
   /**
    * Converts a CIMClass into a MOF String; original is left side;
    * modifications are on right side.
    * 
    * @param cc The source CIMClass object.
    * @return MOFString.
    */
   public String cimClass(CIMClass cc, CIMClass newClass) { 
      
      // Either argument may be null, meaning the class was added or removed, but not both.
      boolean bNew = false;
      boolean bRemoved = false;
      
      if (null == newClass && null == cc) {
         throw new IllegalArgumentException("Both classes can not be null");
      }
      
      StringBuffer buffer = new StringBuffer();
      
      // A missing new side means the class was removed: the whole output is wrapped in delete
      // markers, and newClass is aliased to cc so that the comparisons below find no differences.
      if (null == newClass) {
         bRemoved = true;
         newClass = cc;
         buffer.append(mFormatter.startDelete());
      }
      // A missing original side means the class was added; cc is aliased to newClass for the same
      // reason, and the whole output is wrapped in add markers.
      if (null == cc) {
         bNew = true;
         cc = newClass;
         buffer.append(mFormatter.startAdd());
      }
      
      // The common section is opened only when both classes are present, and it is closed by the
      // matching check at the end.
      if (!bRemoved && !bNew) {
         buffer.append(mFormatter.startCommon());
      }
      
      // Class qualifiers come before the class keyword and use a single indent level.
      buffer.append(formatQualifiers(cc, newClass, INDENT));
      
      buffer.append(CLASS);
      buffer.append(SPACE);
      String name = cc.getName();
      // Class names are compared case-sensitively; a difference is shown as the new name added and
      // the old one deleted.
      if (!name.equals(newClass.getName())) {
         buffer.append(applyDiff(name, newClass.getName()));
      } else {
         buffer.append(name);
      }
      
      // Superclass names count as equal when both are null or when they match ignoring case; an
      // equal, non-empty superclass is written as " : Name" with no markup.
      if (cc.getSuperClassName() == null ? newClass.getSuperClassName() == null : cc.getSuperClassName().equalsIgnoreCase(newClass.getSuperClassName())) {// Handle modified superclass=================
         if (cc.getSuperClassName() != null && cc.getSuperClassName().length() > 0) {
            buffer.append(SPACE);
            buffer.append(COLON);
            buffer.append(SPACE);
            buffer.append(cc.getSuperClassName());
         }
      } else {
         String oldSuperClassName = cc.getSuperClassName();
         String newSuperClassName = newClass.getSuperClassName();
         // When only one side has a superclass, the " : " separator goes inside that side's marked
         // text; for example, old null and new CIM_X gives applyDiff(null, " : CIM_X"). When both
         // sides have differing names, the separator stays common and only the names are marked.
         if (null == oldSuperClassName) {
            StringBuilder buf = new StringBuilder();
            buf.append(SPACE);
            buf.append(COLON);
            buf.append(SPACE);
            buf.append(newSuperClassName);
            newSuperClassName = buf.toString();
         }
         else if (null == newSuperClassName) {
            StringBuilder buf = new StringBuilder();
            buf.append(SPACE);
            buf.append(COLON);
            buf.append(SPACE);
            buf.append(oldSuperClassName);
            oldSuperClassName = buf.toString();
         }
         else {
            buffer.append(SPACE);
            buffer.append(COLON);
            buffer.append(SPACE);
         }
         buffer.append(applyDiff(oldSuperClassName, newSuperClassName));
      }
      
      buffer.append(SPACE);
      buffer.append("{");
      buffer.append(NEWLINE);
      buffer.append(NEWLINE);
      
      // Original properties are walked in their own order and matched by name in the new class; a
      // property missing there is rendered as unchanged and then wrapped whole in delete markers.
      CIMClassProperty<?>[] properties = cc.getProperties();
      for (CIMClassProperty<?> p : properties) {
         if (null != newClass.getProperty(p.getName())) {
            buffer.append(formatCIMClassProperty(p, newClass.getProperty(p.getName())));
         } else {
            String x = formatCIMClassProperty(p, p);
            buffer.append(applyDiff(x, null));
         }
         buffer.append(NEWLINE);
      }
      
      // Properties that exist only in the new class are appended after all the original ones, each
      // wrapped whole in add markers.
      for (CIMClassProperty<?> p : newClass.getProperties()) {
         if (null == cc.getProperty(p.getName())) {
            String x = formatCIMClassProperty(p, p);
            buffer.append(applyDiff(null, x));
            buffer.append(NEWLINE);
         }
      }

      buffer.append(NEWLINE);
      
      // Methods follow the same two-pass pattern as properties: originals matched by name first,
      // then methods that exist only in the new class.
      CIMMethod<?>[] methods = cc.getMethods();
      for (CIMMethod<?> method : methods) {
         
         if (null != newClass.getMethod(method.getName())) {
            buffer.append(cimMethod(method, newClass.getMethod(method.getName())));
         } else {
            buffer.append(applyDiff(cimMethod(method, method), null));
         }
         buffer.append(NEWLINE);
      }
      
      for (CIMMethod<?> method : newClass.getMethods()) {
         if (null == cc.getMethod(method.getName())) {
            buffer.append(applyDiff(null, cimMethod(method, method)));
         }
      }
      
      buffer.append("};");
      
      // Closing markers mirror the opening ones chosen above, so each start marker written at the
      // top gets its stop marker here.
      if (!bNew && !bRemoved) {
         buffer.append(mFormatter.stopCommon());
      }
      if (bNew) {
         buffer.append(mFormatter.stopAdd());
      }
      if (bRemoved) {
         buffer.append(mFormatter.stopDelete());
      }
      
      return buffer.toString();
   }

   
   /**
    * Converts a CIMDataType into a MOF String.
    * 
    * @param cdt The source CIMDataType object.
    * @return MOFString.
    */
   private String cimDataType(CIMDataType cdt) {
      // Maps the type code to its MOF keyword; a reference type becomes "<class> REF" (for example
      // "CIM_ManagedElement REF"), and an unknown code yields an empty string. Whether the type is
      // an array is not included, so callers add the brackets.
      switch (cdt.getType()) {
         case CIMDataType.UINT8:
            return DT_UINT8;
            
         case CIMDataType.SINT8:
            return DT_SINT8;
            
         case CIMDataType.UINT16:
            return DT_UINT16;
            
         case CIMDataType.SINT16:
            return DT_SINT16;
            
         case CIMDataType.UINT32:
            return DT_UINT32;

         case CIMDataType.SINT32:
            return DT_SINT32;

         case CIMDataType.UINT64:
            return DT_UINT64;

         case CIMDataType.SINT64:
            return DT_SINT64;

         case CIMDataType.STRING:
            return DT_STR;

         case CIMDataType.BOOLEAN:
            return DT_BOOL;

         case CIMDataType.REAL32:
            return DT_REAL32;

         case CIMDataType.REAL64:
            return DT_REAL64;

         case CIMDataType.DATETIME:
            return DT_DATETIME;

         case CIMDataType.CHAR16:
            return DT_CHAR16;
            
         case CIMDataType.REFERENCE:
            return cdt.getRefClassName() + SPACE + REF;

         case CIMDataType.NULL:
            return NULL;
         
         default:
            return "";
      }
   }

   
   /**
    * Converts a CIMDateTime to MOF String.
    * 
    * @param cdt The CIMDateTime object.
    * @return The MOF String
    */
   private String cimDateTime(CIMDateTime cdt) {
      // The datetime string is wrapped in double quotes without escaping.
      String dt = cdt.getDateTimeString();
      return QUOTE + dt + QUOTE;
   }

   
   /**
    * Converts a CIMMethod into a MOF String; left side is original, modified is right
    * 
    * @param cm The source CIMMethod object.
    * @return MOFString.
    */
   private String cimMethod(CIMMethod<?> cm, CIMMethod<?> cmNew) {
      
      // Uses the same null-side rule as cimClass: a missing side marks the whole method as added
      // or deleted and is aliased to the other side. Unlike cimClass, it opens no common section
      // of its own.
      if ((null == cm) && (null == cmNew)) {
         throw new IllegalArgumentException("Both methods can not be null");
      }
      
      boolean bNew = false;
      boolean bRemoved = false;
      StringBuffer buffer = new StringBuffer();
      
      if (null == cm) {
         bNew = true;
         cm = cmNew;
         buffer.append(mFormatter.startAdd());
      }
      if (null == cmNew) {
         bRemoved = true;
         cmNew = cm;
         buffer.append(mFormatter.startDelete());
      }
      
      String name = cm.getName();
      buffer.append(formatQualifiers(cm, cmNew, INDENT+INDENT));
      buffer.append(INDENT);
      // The data type is appended through its toString rather than through cimDataType, so the
      // text is whatever CIMDataType.toString returns.
      buffer.append(cm.getDataType());
      buffer.append(SPACE);
      buffer.append(name);
      buffer.append('(');
      buffer.append(NEWLINE);
      
      // Parameters are written one per line with their comma separators, between the opening
      // parenthesis and ");".
      buffer.append(methodParametersString(cm, cmNew));
      
      buffer.append(");");
      buffer.append(NEWLINE);
      if (bNew) {
         buffer.append(mFormatter.stopAdd());
      }
      if (bRemoved) {
         buffer.append(mFormatter.stopDelete());
      }
      return buffer.toString();
   }

   
   /**
    * Converts a CIMParameter into a MOF String.
    * 
    * @param cp The source CIMParameter object.
    * @return MOFString.
    */
   private String cimParameter(CIMParameter<?> cp, CIMParameter<?> ncp) {
      // Convenience overload that adds no text before or after the parameter.
      return cimParameter(cp, ncp, null, null);
      
   }
   
   /**
    * Converts a CIMParameter into a MOF String.
    * 
    * @param cp The source CIMParameter object.
    * @return MOFString.
    */
   private String cimParameter(CIMParameter<?> cp, CIMParameter<?> ncp, String preString, String postString) {
      
      // preString is written inside the add or delete markers before the qualifiers, and
      // postString after the name. methodParametersString uses these so that a comma moves
      // together with the parameter it belongs to.
      if (null == cp && null == ncp) {
         throw new IllegalArgumentException("Both parameters can not be null");
      }
      
      String localPreString = "";
      String localPostString = "";
      StringBuffer buffer = new StringBuffer();
      
      boolean bNew = false;
      boolean bRemoved = false;
      
      // A missing side makes the whole parameter an addition or deletion, and the missing side is
      // aliased to the present one.
      if (null == cp) {
         bNew = true;
         buffer.append(mFormatter.startAdd());
         cp = ncp;
      }
      if (null == ncp) {
         bRemoved = true;
         buffer.append(mFormatter.startDelete());
         ncp = cp;
      }
      if (null != preString) {
         localPreString = preString;
      }
      if (null != postString) {
         localPostString = postString;
      }
      
      buffer.append(localPreString);
      
      String quals = formatQualifiers(cp, ncp, INDENT+INDENT+INDENT);
      buffer.append(quals);
      buffer.append(INDENT+INDENT);
      buffer.append(cp.getDataType());
      buffer.append(SPACE);
      buffer.append(cp.getName());
      // "[]" follows the name for array types; the size is not shown.
      if (cp.getDataType() != null) {
         if (cp.getDataType().isArray()) {
            buffer.append("[]");
         }
      }
      buffer.append(localPostString);
      // After a marked parameter, a common section is reopened so that following unchanged text
      // sits inside common markers.
      if (bNew) {
         buffer.append(mFormatter.stopAdd());
         buffer.append(mFormatter.startCommon());
      }
      if (bRemoved) {
         buffer.append(mFormatter.stopDelete());
         buffer.append(mFormatter.startCommon());
      }

      return buffer.toString();
   }

   
   /**
    * Converts a CIMQualifier into a MOF String.
    * 
    * @param cq The source CIMQualifier object.
    * @return MOFString.
    */
   private String cimQualifier(CIMQualifier<?> cq) {
      
      // Writes the name, then the value: an array value goes in braces with each element
      // double-quoted but not escaped, a Boolean value adds nothing, and any other value goes in
      // parentheses with strings quoted. For example, Description "x" gives Description ( "x" ),
      // and Key with true gives just Key.
      StringBuffer buffer = new StringBuffer(cq.getName());
      
      Object value = cq.getValue();
      if (value != null) {
         if (cq.getDataType().isArray()) {
            
            // Relies on array-typed qualifiers holding an Object[] value.
            Object[] valueArray = (Object[]) value;
            
            // Format the value inside the brackets { }
            buffer.append(" { ");
            for (int i = 0; i < valueArray.length; i++) {
               buffer.append(QUOTE);
               buffer.append(valueArray[i]);
               buffer.append(QUOTE);
               
               if (i != valueArray.length -1) {
                  buffer.append(DELIMITER_SPACE);
               }
            }
            buffer.append(" }");
            
         } else if (!(value instanceof Boolean)) {
            
            // Format the value inside the parenthesis ( )
            buffer.append(" ( ");
            if (value instanceof String) {
               buffer.append(QUOTE);
               buffer.append(value.toString());
               buffer.append(QUOTE);
            } else {
               buffer.append(value.toString());
            }
            buffer.append(" )");
         }
      }
      
      return buffer.toString();
   }

   
   
   /**
    * Converts a CIMClassProperty into a MOF String;
    * cp is the original and cpNew is modification
    * 
    * @param cp The source CIMClassProperty object.
    * @return MOFString.
    */
   private String formatCIMClassProperty(CIMClassProperty<?> cp, CIMClassProperty<?> cpNew) {
      
      // A null cp means the property was added and a null cpNew means it was removed; in either
      // case the present side is used for both and the output is wrapped in the matching markers.
      if (null == cp && null == cpNew) {
         throw new IllegalArgumentException("Both properties can not be null");
      }
      
      boolean bNew = false;
      boolean bRemoved = false;
      
      StringBuffer buffer = new StringBuffer();
      
      if (null == cp) {
         bNew = true;
         cp = cpNew;
         buffer.append(mFormatter.startAdd());
      }
      
      // The name check runs after cp may have been replaced by cpNew, so an added property's name
      // is validated too.
      String name = cp.getName();
      if (name == null || name.length() == 0) {
         throw new IllegalArgumentException("The name of a property can not be null");
      }

      if (null == cpNew) {
         bRemoved = true;
         cpNew = cp;
         buffer.append(mFormatter.startDelete());
      }
      
      CIMDataType cdt = cp.getDataType();

      buffer.append(formatQualifiers(cp, cpNew, INDENT+INDENT));
      buffer.append(INDENT);
      // A changed type is shown through applyDiff, new before old; for example, uint16 changed to
      // uint32 writes "uint32" marked as added followed by "uint16" marked as deleted.
      if (cp.getDataType().equals(cpNew.getDataType())) {
         buffer.append(cimDataType(cdt));
      } else {
         buffer.append(applyDiff(cimDataType(cdt), cimDataType(cpNew.getDataType())));
      }
      buffer.append(SPACE);
      // Names are compared ignoring case; when they match, the original spelling is printed.
      if (cp.getName().equalsIgnoreCase(cpNew.getName())) {
         buffer.append(name);
      } else {
         buffer.append(applyDiff(name, cpNew.getName()));
      }
      CIMDataType cdtNew = cpNew.getDataType();
      
      // Add the array brackets or if there is something different add it as a difference
      if (cdt.isArray() || cdtNew.isArray()) {
         if (cdt.isArray() && cdtNew.isArray()) {
            buffer.append("[");
            if (cdt.getSize() > 0) {
               buffer.append(cdt.getSize());
            }
            buffer.append("]");
         } else {
            String add = null;
            String del = null;
            if (cdt.isArray()) {
               del = "["+(cdt.getSize() > 0 ? cdt.getSize() : "")+"]";
            } else {
               add = "["+(cdtNew.getSize() > 0 ? cdtNew.getSize() : "")+"]";
            }
            buffer.append(applyDiff(del, add));
         }
      }

      Object value = cp.getValue();
      Object newValue = cpNew.getValue();
      // Matching values print " = value" once, in braces for arrays. Otherwise each non-null side
      // becomes its own " = ..." text passed to applyDiff; for example, old 5 and new 7 shows " =
      // 7" as added and " = 5" as deleted.
      if ((value != null) || (newValue != null)) {
         if (null != value && value.equals(newValue)) {
            if (null != value) {
               buffer.append(" = ");
               if (cp.getDataType().isArray()) {
                  buffer.append('{');
               }
               buffer.append(getStyledValue(value, cp.getDataType()));
               if (cp.getDataType().isArray()) {
                  buffer.append('}');
               }
            }
         } else {
            String del = null;
            String add = null;
            if (null != value) {
               del = " = " + (cp.getDataType().isArray() ? "{" : "") + getStyledValue(value, cp.getDataType()) + (cp.getDataType().isArray() ? "}" : "");
            }
            if (null != newValue) {
               add = " = " + (cpNew.getDataType().isArray() ? "{" : "") + getStyledValue(newValue, cpNew.getDataType()) + (cpNew.getDataType().isArray() ? "}" : "");
            }
            buffer.append(applyDiff(del, add));
         }
      }
      buffer.append(";");
      buffer.append(NEWLINE);
      if (bNew) {
         buffer.append(mFormatter.stopAdd());
      }
      if (bRemoved) {
         buffer.append(mFormatter.stopDelete());
      }
      return buffer.toString();
   }

   
   /**
    * Converts a CIMQualifiedElementInterface into a MOF String.
    * 
    * @param pQualifiers The source CIMQualifiedElementInterface object containing the qualifiers.
    * 
    * @return MOFString.
    */
   private String formatQualifiers(CIMQualifiedElementInterface pQualifiers,
         CIMQualifiedElementInterface pNewQualifiers, String pFirstIndent) {
      
      // Builds one merged qualifier list: every original qualifier plus those found only in the
      // new element. Names are recorded as added or deleted, and differing pairs are kept in a map
      // keyed by name that holds the new version.
      ArrayList<CIMQualifier<?>> allQualsList = new ArrayList<CIMQualifier<?>>();
      ArrayList<String> addedQualsList = new ArrayList<String>();
      ArrayList<String> deletedQualsList = new ArrayList<String>();
      HashMap<String, CIMQualifier<?>> modifiedQualsMap = new HashMap<String, CIMQualifier<?>>();
      
      // A null element or a null qualifier array counts as having no qualifiers.
      CIMQualifier<?>[] qualifiers = null != pQualifiers && null != pQualifiers.getQualifiers() ?
            pQualifiers.getQualifiers() : new CIMQualifier<?>[0];
      for (CIMQualifier<?> qual : qualifiers) {
         if (null != qual) {
            allQualsList.add(qual);
            // An original qualifier counts as deleted only when a new element exists and has no
            // qualifier of that name.
            if (null != pNewQualifiers && null == pNewQualifiers.getQualifier(qual.getName())) {
               deletedQualsList.add(qual.getName());
            }
         }
      }      
      
      if (null != pNewQualifiers) {
         CIMQualifier<?>[] newQualifiers = pNewQualifiers.getQualifiers();
         for (CIMQualifier<?> qual : newQualifiers) {
            if (null != qual) {
               // A qualifier present on both sides stays in the merged list as its original
               // version; only when the two differ is the new version put into modifiedQualsMap
               // for qualifiersToMOF to compare.
               if (null != pQualifiers && null != pQualifiers.getQualifier(qual.getName())) {
                  CIMQualifier<?> origQual = pQualifiers.getQualifier(qual.getName());
                  if (!qual.equals(origQual)) {
                     modifiedQualsMap.put(qual.getName(), qual);
                  }
               } else {
                  allQualsList.add(qual);
                  addedQualsList.add(qual.getName());
               }
            }
         }
      }
      // Ordering of the merged list is left to MOFStyleQualifiers.sortQ.
      CIMQualifier<?>[] allQualifiers = MOFStyleQualifiers.sortQ(allQualsList.toArray(new CIMQualifier<?>[allQualsList.size()]));
      
      // With no qualifiers on either side, an empty string is returned, so no brackets are
      // printed.
      if (allQualifiers.length == 0 && addedQualsList.isEmpty() && deletedQualsList.isEmpty()) {
         return "";
      } else {
         return qualifiersToMOF(allQualifiers, addedQualsList, deletedQualsList, modifiedQualsMap, pFirstIndent);
      }
   }
   
   /**
    * Returns the multiset intersection, using equals, in array1's order: each match removes one
    * occurrence from a copy of array2, so {a, a, b} and {a, c} give [a]. A null or empty array on
    * either side gives an empty list.
    */
   ArrayList<Object> getCommonObjects(Object[] array1, Object[] array2) {
      ArrayList<Object> ret = new ArrayList<Object>();
      if (null != array1 && array1.length > 0 && null != array2 && array2.length > 0) {
         ArrayList<Object> aList2 = new ArrayList<Object>(Arrays.asList(array2));
         for (Object obj : array1) {
            if (aList2.contains(obj)) {
               ret.add(obj);
               aList2.remove(obj);
            }
         }
      }
      return ret;
   }
   
   /**
    * Matches parameter names ignoring case, but the returned set keeps the spelling used in
    * params1; for example, "Name" against "name" gives {"Name"}. Later lookups in this set are
    * case-sensitive.
    */
   HashSet<String> getCommonParameterNames(CIMParameter<?>[] params1, CIMParameter<?>[] params2) {
      HashSet<String> ret = new HashSet<String>();
      if (null != params1 && params1.length > 0 && null != params2 && params2.length > 0) {
         HashSet<String> param2Names = new HashSet<String>();
         for (CIMParameter<?> param : params2) {
            param2Names.add(param.getName().toLowerCase());
         }
         for (CIMParameter<?> param : params1) {
            if (param2Names.contains(param.getName().toLowerCase())) {
               ret.add(param.getName());
            }
         }
      }
      return ret;
   }
   
   /**
    * Gets the value styled appropriately.  Character values ('u') are encased in single quotes.
    * String values are encased in double quotes for string compatibility.
    * If the object is null, the string "null" is returned.
    * 
    * @param pValue The value to style.
    * @param pType The CIMDataType of the value.
    * @return The String representation of the Object, styled; "null" if object is null.
    */
   private String getStyledValue(Object pValue, CIMDataType pType) {
      
      StringBuffer buffer = new StringBuffer();
      
      if (pValue != null) {
         if (pType != null && pType.isArray()) {
            // Array values are joined with ", " and no brackets, since the caller adds the braces;
            // for example, {"a","b"} gives "a", "b" with each item quoted.
            buffer.append(arrayToMOFString((Object[]) pValue, "", false, true, false));  // no indent, no brackets, a delimiter, no line feeds at end
         } else if ((pValue instanceof String) || pValue instanceof CIMObjectPath) {
            buffer.append(QUOTE);
            buffer.append(escape(pValue.toString()));
            buffer.append(QUOTE);
         } else if (pValue instanceof Character) {
            buffer.append(SINGLEQUOTE);
            buffer.append(escape(pValue.toString()));
            buffer.append(SINGLEQUOTE);
         } else {
            buffer.append(toMOF(pValue));
         }
      } else {
         buffer.append(CV_NULL);
      }
      
      return buffer.toString();
   }
   
   /**
    * Returns true when the qualifier at currentQualIndex is neither added nor deleted and every
    * later qualifier is added or deleted, meaning it is the last original entry. It also returns
    * true when the index is past the end. qualifiersToMOF uses the result to drop that entry's
    * trailing comma and give the next added qualifier a leading one instead. For example, with [A,
    * B] where B is added, index 0 returns true.
    */
   private boolean lastOrigQualifier(int currentQualIndex, CIMQualifier<?>[] allQualifiers,
         ArrayList<String> addedQuals, ArrayList<String> deletedQuals, HashMap<String, CIMQualifier<?>> modifiedQuals) {
      
      boolean ret = true;
      if (null != allQualifiers && currentQualIndex < allQualifiers.length) {
         //If the lists of added, deleted and modified qualifiers are empty
         //and if this is not the last qualifier, then this isn't the 
         //last orig qualifier.
         if ((null == addedQuals || 0 == addedQuals.size()) &&
              (null == deletedQuals || 0 == deletedQuals.size()) && 
               (null == modifiedQuals || 0 == modifiedQuals.size()) &&
            currentQualIndex != allQualifiers.length -1) {
            ret = false;
         }
         String qualName = allQualifiers[currentQualIndex].getName();
         if ((null != addedQuals && addedQuals.contains(qualName)) ||
             (null != deletedQuals && deletedQuals.contains(qualName))) {
            ret = false;
         } else {
            for (int i = currentQualIndex + 1; i < allQualifiers.length; i++) {
               qualName = allQualifiers[i].getName();
               if ((null != addedQuals && !addedQuals.contains(qualName)) && 
                     (null != deletedQuals && !deletedQuals.contains(qualName))) {
                  ret = false;
                  break;
               }
            }
         }
      }
      return ret;
   }
   
   /**
    * Walks both parameter arrays in parallel. A parameter whose name appears on only one side is
    * written as deleted or added. Equal parameters are written plain. A same-named parameter that
    * differs is written as the original deleted followed by the modified one added. By default
    * each parameter carries a trailing ", ".
    */
   private String methodParametersString(CIMMethod<?> origMethod, CIMMethod<?> modifiedMethod) {
      
      StringBuilder buf = new StringBuilder();
      
      CIMParameter<?>[] originalParameterArray = origMethod.getParameters();
      CIMParameter<?>[] modifiedParameterArray = modifiedMethod.getParameters();
      
      int index1 = 0;
      int index2 = 0;
      
      HashSet<String> common = getCommonParameterNames(originalParameterArray, modifiedParameterArray);
      
      // Set when an unchanged parameter reached the end of either array and was printed without a
      // comma. The next added or deleted parameter then supplies the comma as a leading ", ", so
      // the comma lies inside its markers.
      boolean lastCommon = false;
      while (index1 < originalParameterArray.length ||
            index2 < modifiedParameterArray.length) {
         
         CIMParameter<?> origParameter = index1 < originalParameterArray.length ? originalParameterArray[index1] : null;
         CIMParameter<?> modifiedParameter = index2 < modifiedParameterArray.length ? modifiedParameterArray[index2] : null;
         String pre = null;
         String post = DELIMITER_SPACE;
         // Example: original (a) and modified (a, b). Here a is equal and ends the original, so it
         // is printed with no comma and lastCommon is set; b is not common, so it is added with
         // pre ", " and, being last, with post "".
         if (null != origParameter && !common.contains(origParameter.getName())) {
            ++index1;
            if (lastCommon) {
               pre = DELIMITER_SPACE;
               lastCommon = false;
            }
            if (index1 == originalParameterArray.length) {
               post = "";
            }
            buf.append(cimParameter(origParameter, null, pre, post));
            buf.append(NEWLINE);
            
         } else if (null != modifiedParameter && !common.contains(modifiedParameter.getName())) {
            ++index2;
            if (lastCommon) {
               pre = DELIMITER_SPACE;
               lastCommon = false;
            }
            if (index2 == modifiedParameterArray.length) {
               post = "";
            }
            buf.append(cimParameter(null, modifiedParameter, pre, post));
            buf.append(NEWLINE);
            
         } else if (null != origParameter && origParameter.equals(modifiedParameter)) {
            ++index1;
            ++index2;
            if (index1 == originalParameterArray.length || index2 == modifiedParameterArray.length) {
               lastCommon = true;
               post = null;
            }
            buf.append(cimParameter(origParameter, modifiedParameter, pre, post));
            buf.append(NEWLINE);
            
         } else if (null != origParameter && common.contains(origParameter.getName())) {// Handle modified parameter====================
            ++index1;
            ++index2;
            if (index1 == originalParameterArray.length) {
               post = null;
            }
            buf.append(cimParameter(origParameter, null, pre, post));
            buf.append(NEWLINE);
            
            post = DELIMITER_SPACE;
            if (index2 == modifiedParameterArray.length) {
               post = null;
            }
            buf.append(cimParameter(null, modifiedParameter, pre, post));
            buf.append(NEWLINE);
            
         } else {
            ++index1;
            ++index2;
            buf.append(cimParameter(origParameter, modifiedParameter, pre, post));
            buf.append(NEWLINE);
         }
      }
      
      return buf.toString();
   }
   
   /**
    * Renders a modified array-valued qualifier element by element, so only the elements that
    * changed are marked. It appends to currentLine, moves full lines into returnString, and leaves
    * currentLine holding a fresh indent for the next qualifier.
    */
   private void qualArrayString(CIMQualifier<?> origQual, CIMQualifier<?> modifiedQual, 
         StringBuilder currentLine, StringBuilder returnString, int donotcount, int iLineLength,
         String indent, String secondIndent, boolean preComma, boolean postComma) {
   
      String name = origQual.getName();
      // The name is moved to a new line when it would pass the width, counting its length plus 2
      // and subtracting marker characters already on the line.
      if (currentLine.length() + name.length() + 2 - donotcount > iLineLength){
         returnString.append(currentLine.toString());
         returnString.append('\n');
         currentLine.setLength(0);
         currentLine.append(indent);
         donotcount = 0;
         currentLine.append(' ');
      }
      if (preComma) {
         currentLine.append(DELIMITER_SPACE);
      }
      currentLine.append(name);
      currentLine.append(" { ");
      
      Object[] array1 = (Object[])origQual.getValue();
      Object[] array2 = (Object[])modifiedQual.getValue();

      int index1 = 0;
      int index2 = 0;
      
      ArrayList<Object> added = new ArrayList<Object>();
      ArrayList<Object> deleted = new ArrayList<Object>();
      ArrayList<Object> unchanged = new ArrayList<Object>();
      ArrayList<LocationList> locationList = new ArrayList<LocationList>();
      
      ArrayList<Object> commonObjects = getCommonObjects(array1, array2);
      
      // Merges the two arrays. Elements equal at both positions are unchanged. An original element
      // not in commonObjects is deleted. Otherwise the new element is added, using up one common
      // occurrence. Example: old {a, b} and new {b, c} with common [b] gives deleted a, unchanged
      // b, added c.
      while (index1 < array1.length || index2 < array2.length) {
         Object obj1 = index1 < array1.length ? array1[index1] : null;
         Object obj2 = index2 < array2.length ? array2[index2] : null;
         
         if (null != obj1 && obj1.equals(obj2)) {  // Unchanged
            ++index1;
            ++index2;
            commonObjects.remove(obj1);
            unchanged.add(obj1);
            locationList.add(new LocationList(unchanged, ListType.UNCHANGED));
         } else if (null != obj1 && !commonObjects.contains(obj1)) { // Deleted
            ++index1;
            deleted.add(obj1);
            locationList.add(new LocationList(deleted, ListType.DELETED));
         } else if (null != obj2) { // Added
            ++index2;
            added.add(obj2);
            locationList.add(new LocationList(added, ListType.ADDED));
            
            if (commonObjects.contains(obj2)) {
               commonObjects.remove(obj2);
            }
         } else if (null != obj1) { // Deleted
            ++index1;
            deleted.add(obj1);
            locationList.add(new LocationList(deleted, ListType.DELETED));
            commonObjects.remove(obj1);
         }
      }

      /* Write out the locations */
      int numAppliedAdded =0;
      int numAppliedDeleted =0;
      int numAppliedUnchanged =0;
      for (LocationList location : locationList) {
         
         int currentDoNotCount = 0;
         int[] tmpDoNotCount = new int[1];
         String currentObjectString = "";
         
         Object object = location.mList.get(location.mIndex);
         
         String stringVal = "";
         if (null != object) {
            // String elements are trimmed, escaped and quoted; other elements are quoted using
            // their toString without escaping.
            if (object instanceof String) {
               String objString = (String) object;
               stringVal = QUOTE + escape(objString.trim()) + QUOTE ;
            } else {
               stringVal = QUOTE + object.toString() + QUOTE ;
            }
         }
         // Comma placement: an unchanged element gets a trailing ", " unless it is the last
         // unchanged one. An added or deleted element gets a trailing ", " while unchanged
         // elements remain, or when none exist and more changes follow. Otherwise it gets a
         // leading " ,". In the example above, a deleted becomes "a", , b stays "b", and c added
         // becomes ,"c" with a leading space.
         switch (location.mListType) {
            case ADDED:
               numAppliedAdded++;
               if (numAppliedUnchanged < unchanged.size()) {
                  stringVal += DELIMITER_SPACE;
               } else {
                  if (unchanged.size() == 0 && (numAppliedDeleted < deleted.size() || numAppliedAdded < added.size())) {
                     stringVal += DELIMITER_SPACE;
                  } else if (unchanged.size() != 0 || numAppliedDeleted != deleted.size() || numAppliedAdded != added.size()) {
                     stringVal = SPACE_DELIMITER + stringVal;
                  }
               }
               currentObjectString = applyAdd(stringVal, tmpDoNotCount);
               break;
               
            case DELETED:
               numAppliedDeleted++;
               if (numAppliedUnchanged < unchanged.size()) {
                  stringVal += DELIMITER_SPACE;
               } else {
                  if (unchanged.size() == 0 && (numAppliedDeleted < deleted.size() || numAppliedAdded < added.size())) {
                     stringVal += DELIMITER_SPACE;
                  } else if (unchanged.size() != 0 || numAppliedDeleted != deleted.size() || numAppliedAdded != added.size()) {
                     stringVal = SPACE_DELIMITER + stringVal;
                  }
               }
               currentObjectString = applyDelete(stringVal, tmpDoNotCount);
               break;
               
            case UNCHANGED:
               numAppliedUnchanged++;
               if (numAppliedUnchanged < unchanged.size()) {
                  stringVal += DELIMITER_SPACE;
               }
               currentObjectString = stringVal;
               break;
         }
         // Marker lengths reported by applyAdd or applyDelete are added to donotcount so that the
         // width check counts only visible text.
         currentDoNotCount = tmpDoNotCount[0];
         donotcount += currentDoNotCount;
         // When an element would overflow, the current line is flushed and a continuation line
         // starts with both indents. donotcount restarts at this element's own marker length.
         if (currentLine.length() + currentObjectString.length() - donotcount > iLineLength){
            returnString.append(currentLine.toString());
            returnString.append(NEWLINE);
            currentLine.setLength(0);
            currentLine.append(indent);
            currentLine.append(secondIndent);
            donotcount = currentDoNotCount;
         }
         currentLine.append(currentObjectString);
      }
      // Closes the array and flushes the line, then starts the next line with the indent plus one
      // space so the following qualifier aligns after the opening bracket.
      currentLine.append(" }");
      if (postComma) {
         currentLine.append(DELIMITER_SPACE);
      }
      returnString.append(currentLine.toString());
      returnString.append('\n');
      currentLine.setLength(0);
      currentLine.append(indent);
      currentLine.append(' ');        
   }

   
   /**
    * Lays out the merged qualifiers inside square brackets, wrapping lines and wrapping added,
    * deleted and modified entries in markers. The result ends with "]" and a newline, ahead of the
    * element the qualifiers belong to.
    */
   private String qualifiersToMOF(CIMQualifier<?>[] allQualifiers, ArrayList<String> addedQuals,
         ArrayList<String> deletedQuals, HashMap<String, CIMQualifier<?>> modifiedQuals, String indent) {
      
      StringBuilder returnString = new StringBuilder();
      if (null == allQualifiers) {
         return "";
      }
      
      // Wrap width shrinks with depth: a six-space indent gives 75 - 6 = 69 columns.
      int iLineLength = 75 - indent.length();
      String secondIndent = "    ";
      
      StringBuilder currentLine = new StringBuilder();
      
      if (allQualifiers.length > 0) {
         currentLine.append(indent);
         currentLine.append('[');
      }

      int ctr = 0;
      boolean lastOrigQualifier = false;
      for (CIMQualifier<?> cq : allQualifiers) {
         int donotcount = 0;
         if (null != cq) {
            String qualName = cq.getName();
            // An added qualifier is wrapped in add markers; its leading comma comes from
            // lastOrigQualifier, and it gets a trailing comma unless it is last in the array.
            if (addedQuals.contains(qualName)) {
               currentLine.append(mFormatter.stopCommon());
               currentLine.append(mFormatter.startAdd());
               donotcount += mFormatter.startAdd().length();
               qualString(cq, currentLine, returnString, donotcount, iLineLength, indent, secondIndent,
                     lastOrigQualifier, ctr < allQualifiers.length -1);
               currentLine.append(mFormatter.stopAdd());
               currentLine.append(mFormatter.startCommon());
               lastOrigQualifier = false;
            }
            else if (deletedQuals.contains(qualName)) {
               currentLine.append(mFormatter.stopCommon());
               currentLine.append(mFormatter.startDelete());
               donotcount = mFormatter.startAdd().length() + mFormatter.stopCommon().length();
               qualString(cq, currentLine, returnString, donotcount, iLineLength, indent, secondIndent,
                     false, ctr < allQualifiers.length -1);
               currentLine.append(mFormatter.stopDelete());
               currentLine.append(mFormatter.startCommon());
               lastOrigQualifier = false;
            }
            else {
               // An unchanged or modified qualifier omits its trailing comma when it is the last
               // original entry, leaving any separator to the added qualifier that follows.
               lastOrigQualifier = lastOrigQualifier(ctr, allQualifiers, addedQuals, deletedQuals, modifiedQuals);
               boolean needPostComma = ctr < allQualifiers.length && !lastOrigQualifier;
               if (modifiedQuals.containsKey(qualName)) {
                  CIMQualifier<?> modifiedQual = modifiedQuals.get(qualName);
                  // When both versions hold array values, the difference is shown element by
                  // element. Otherwise the new version is written as added and then the original
                  // as deleted, each in its own markers.
                  if (null != cq.getDataType() && cq.getDataType().isArray() && null != cq.getValue() &&
                        modifiedQual.getDataType().isArray() && null != modifiedQual.getValue()) {
                     qualArrayString(cq, modifiedQual, currentLine, returnString, donotcount, iLineLength,
                           indent, secondIndent, false /*preComma*/, needPostComma);
                  }
                  else {
                     currentLine.append(mFormatter.stopCommon());
                     currentLine.append(mFormatter.startAdd());
                     donotcount = mFormatter.startAdd().length() + mFormatter.stopCommon().length();
                     qualString(modifiedQual, currentLine, returnString, donotcount, iLineLength,
                           indent, secondIndent, false /*preComma*/, needPostComma);
                     currentLine.append(mFormatter.stopAdd());
                     currentLine.append(mFormatter.startCommon());                     
                     donotcount = mFormatter.stopDelete().length() + mFormatter.startCommon().length();
                     currentLine.append(mFormatter.stopCommon());
                     currentLine.append(mFormatter.startDelete());
                     donotcount = mFormatter.startAdd().length() + mFormatter.stopCommon().length();
                     qualString(cq, currentLine, returnString, donotcount, iLineLength,
                           indent, secondIndent, false /*preComma*/, needPostComma);
                     currentLine.append(mFormatter.stopDelete());
                     currentLine.append(mFormatter.startCommon());
                  }
               }
               else {
                  // An unchanged qualifier is written with no markers.
                  qualString(cq, currentLine, returnString, donotcount, iLineLength,
                     indent, secondIndent, false /*preComma*/, needPostComma);
               }
            }
            // Only non-null qualifiers advance ctr, which decides whether a trailing comma is
            // added.
            ++ctr;
         }
      }
      if (null != allQualifiers) {
         currentLine.append(']');
         currentLine.append('\n');
      }
      // Whatever is left in the current line, including the closing bracket, is appended.
      returnString.append(currentLine);

      return returnString.toString();
   }
   
   /**
    * Writes one qualifier into currentLine, flushing lines into returnString when the width, net
    * of marker characters, would be passed. Array and non-Boolean values end by flushing the line
    * and starting a fresh indented one. Boolean values leave the line open.
    */
   private void qualString(CIMQualifier<?> cq, StringBuilder currentLine,
         StringBuilder returnString, int donotcount, int iLineLength,
         String indent, String secondIndent, boolean preComma, boolean postComma) {
      
      String name = cq.getName();
      // Two extra characters are allowed beyond the name when deciding whether to start a new
      // line.
      if (currentLine.length() + name.length() + 2 - donotcount > iLineLength){
         returnString.append(currentLine.toString());
         returnString.append('\n');
         currentLine.setLength(0);
         currentLine.append(indent);
         donotcount = 0;
         currentLine.append(' ');
      }
      if (preComma) {
         currentLine.append(DELIMITER_SPACE);
      }
      currentLine.append(name);
      if (cq.getValue() != null) {
         // Each array element is quoted, with string elements trimmed and escaped, and its comma
         // belongs to the element. An element that would overflow starts a continuation line with
         // both indents.
         if (cq.getValue() instanceof Object[]) {
            Object[] valueArray = (Object[])cq.getValue();
            
            // Format the value inside the brackets { }
            currentLine.append(" { ");
            for (int i = 0; i < valueArray.length; i++) {
               StringBuilder buffer = new StringBuilder();
               buffer.append(QUOTE);
               if (valueArray[i] instanceof String) {
                  String v = (String)valueArray[i];
                  v = v.trim();
                  buffer.append(escape(v));
               } else {
                  buffer.append(valueArray[i]);
               }
               buffer.append(QUOTE);
               
               if (i != valueArray.length -1) {
                  buffer.append(DELIMITER_SPACE);
               }
               if (currentLine.length() + buffer.length() - donotcount > iLineLength) {
                  returnString.append(currentLine.toString());
                  returnString.append('\n');
                  currentLine.setLength(0);
                  currentLine.append(indent);
                  currentLine.append(secondIndent);
                  donotcount = 0;
               }
               currentLine.append(buffer);
            }
            currentLine.append(" }");
            if (postComma) {
               currentLine.append(DELIMITER_SPACE);
            }
            returnString.append(currentLine.toString());
            returnString.append('\n');
            currentLine.setLength(0);
            currentLine.append(indent);
            currentLine.append(' ');        
            
         } else {
            Object value = cq.getValue();
            // Non-Boolean scalar values are written in parentheses.
            if (!(value instanceof Boolean)) {
               currentLine.append(" ( ");
               StringBuilder buffer = new StringBuilder();
               if (value instanceof String) {
                  value = ((String) value).trim();
                  int iLength = ((String)value).length(); 
                  // A string that does not fit on the current line moves to a continuation line.
                  // If it would not fit even alone there, it is split below into several quoted
                  // pieces, each on its own line.
                  if (iLength + currentLine.length() + 3 - donotcount > iLineLength){
                     returnString.append(currentLine.toString());
                     returnString.append('\n');
                     currentLine.setLength(0);
                     currentLine.append(indent);
                     currentLine.append(secondIndent);
                     if (iLength + 3 > iLineLength) {
                        // Too long for one line: wrap the string at word boundaries
                        String source = (String) value;
                        
                        currentLine.append(QUOTE);
                        // Splits at spaces. Tokens are copied escaped with single spaces between
                        // them, and a piece is closed and a new one opened before a token that
                        // would overflow.
                        StringTokenizer st = new StringTokenizer(source, " ");
                        while (st.hasMoreTokens()) {
                           String next = st.nextToken();
                           // A token with embedded newlines is split at them. Each newline becomes
                           // a literal \n that ends the current quoted piece, and the text after
                           // it continues in a new piece on the next line.
                           if (next.contains("\n")) {
                              String []a = next.split("\n");
                              int iCtr = 0;
                              
                              for (String b: a) {
                                 iCtr++;
                                 currentLine.append(escape(b));
                                 if (iCtr != a.length) {
                                    currentLine.append("\\n");
                                    currentLine.append(QUOTE);
                                    returnString.append(currentLine);
                                    returnString.append(NEWLINE);
                                    currentLine.setLength(0);
                                    currentLine.append(indent);
                                    currentLine.append(secondIndent);
                                    currentLine.append(QUOTE);
                                 }
                                 else {
                                    currentLine.append(' ');
                                 }
                              }
                           }

                           else {
                              if (currentLine.length() + next.length() + 2 > iLineLength) {
                                 currentLine.append(QUOTE);
                                 returnString.append(currentLine);
                                 returnString.append(NEWLINE);
                                 currentLine.setLength(0);
                                 currentLine.append(indent);
                                 currentLine.append(secondIndent);
                                 currentLine.append(QUOTE);
                              }
                             
                              currentLine.append(escape(next));
                              if (st.hasMoreTokens()){
                                 currentLine.append(' ');
                              }
                           }
                        }
                        currentLine.append(QUOTE);
                     } else {
                        currentLine.append(QUOTE);
                        currentLine.append(escape(value.toString()));
                        currentLine.append(QUOTE);
                     }
                  } else {
                     currentLine.append(QUOTE);
                     currentLine.append(escape(value.toString()));
                     currentLine.append(QUOTE);
                  }
               } else if (null != value) {
                  buffer.append(value.toString());
               } else {
                  buffer.append(NULL);
               }
               
               if (currentLine.length() + buffer.length() - donotcount > iLineLength){
                  returnString.append(currentLine.toString());
                  returnString.append(NEWLINE);
                  currentLine.setLength(0);
                  currentLine.append(indent);
                  currentLine.append(secondIndent);
               }
               currentLine.append(buffer);
               
               currentLine.append(" )");
               if (postComma) {
                  currentLine.append(DELIMITER_SPACE);
               }
               returnString.append(currentLine.toString());
               returnString.append('\n');
               currentLine.setLength(0);
               currentLine.append(indent);
               currentLine.append(' ');        

            } else {
               // A true Boolean prints just the name, and false adds " ( false )". The line is not
               // flushed, so the next qualifier may continue on the same line.
               Boolean v = (Boolean) value;
               if (v.equals(Boolean.FALSE)) {
                  currentLine.append(" ( false )");
               }
               if (postComma) {
                  currentLine.append(DELIMITER_SPACE);
               }
            }
         }
      }
   }
   
   /**
    * Outputs the CIM object as a MOF style String.
    * 
    * @param o the CIM object to convert.
    * @return a String representing the object.
    */
   public String toMOF(Object o) {
      // Dispatches on the object's type. Classes, methods and parameters are compared with
      // themselves, so no add or delete markup appears, although a class still gets the common
      // markers. Other objects fall back to String.valueOf, which gives "null" for null.
      String mof = null;
      if (o instanceof CIMClass) {
         mof = cimClass((CIMClass) o, (CIMClass) o);
      } else if (o instanceof CIMQualifier) {
         mof = cimQualifier((CIMQualifier<?>) o);
      } else if (o instanceof CIMDateTime) {
         mof = cimDateTime((CIMDateTime) o);
      } else if (o instanceof CIMDataType) {
         mof = cimDataType((CIMDataType) o);
      } else if (o instanceof CIMMethod<?>) {
         mof = cimMethod((CIMMethod<?>) o, (CIMMethod<?>) o);
      } else if (o instanceof CIMParameter<?>) {
         mof = cimParameter((CIMParameter<?>) o, (CIMParameter<?>) o);
      } else {
         mof = String.valueOf(o);
      }
      return mof;
   }

}
