package com.ws.dmtf.cr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class represents a release notes data structure.  A release notes
 * entry is recorded for each processed class, enumeration, and qualifier.  It
 * also holds the name of the schema and the version to which the release notes apply.
 */
public class ReleaseNotes 
    {
    
    // XSL name
    private final static String XSLNAME = "/com/ws/dmtf/cr/releasenotes.xsl";
    
    // HTML name for releasing notes
    private final static String HTMLNAME = "releasenotes.html";
    
    // XML name for exporting release note xml file
    private final static String XMLNAME = "releasenotes.xml";
    
    /**
     * This attribute defines the schema name to which the release notes belong.
     */
    private String mName;
    
    /**
     * This attribute defines in which version the CRs are incorporate.
     */
    private String mVersion;
    
    /**
     * This attribute defines the previous version.
     */
    private String mPreviousVersion;
    
    /**
     * This attribute contains a collection of release notes entries.
     */
    private ArrayList<ReleaseNoteEntry> mEntries;
    
    /**
     * This is the main method for generating the release notes.
     * 
     * @param argv This is the argument of the main method.
     */
    public static void main(String argv[]) throws Exception { 
        // Arguments beyond the third are ignored.
        if(argv.length < 3)
            {
            System.out.println("ReleaseNotes [Name] [Current Version] [Previous Version]");
            System.exit(-1);
            }
        
        ReleaseNotes rn = new ReleaseNotes(argv[0], argv[1], argv[2]);
        // main adds no entries and never calls write, so generate works from a releasenotes.xml
        // already present in the working directory.
        rn.generate();
    }
    
    /**
     * This method transforms an XML file into a release notes model.
     * 
     * @param fileName This is the name of the xml file to process.
     * @return A transformed model in a ReleaseNotes, or null on failure.
     */
    public static ReleaseNotes read(String fileName) {
        // Stays null when any step fails. A missing file is the first run, so it is quiet; any
        // other failure prints its cause.
        ReleaseNotes model = null;
        
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // With both entity features off, references to outside files are not expanded; a
            // parser that rejects either feature throws, and the catch turns that into a null
            // result.
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // The string is taken as a system identifier, so a relative path resolves against the
            // working directory.
            Document document = builder.parse(new InputSource(fileName));
            ReleaseNotesScanner scanner = new ReleaseNotesScanner(document);
            model = scanner.visitDocument();
        }
        catch(FileNotFoundException e) {
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return model;
    }
    
    /**
     * This constructor instantiates the ReleaseNotes class.
     */
    private ReleaseNotes() {  
    }
    
    /**
     * This constructor , also instantiates the ReleaseNotes class. It assigns a
     * schema name and version to which the release notes belong.
     *
     * @param name This is the name of the schema to which the release notes belong.
     * @param currentVersion This is the version to which the CRs are incorporate.
     * @param previousVersion This is the version which the CRs are compared.
     */
    public ReleaseNotes(String name, String currentVersion, String previousVersion) {
        this();
        mEntries = new ArrayList<ReleaseNoteEntry>();
        mName = name;
        mVersion = currentVersion;
        mPreviousVersion = previousVersion;
    }
    

    /**
     * This method adds a new release notes entry to the collection.
     * 
     * @param entry This is the ReleaseNoteEntry to add to the collection.
     */
    public void addEntry(ReleaseNoteEntry entry){
        // Entries are written in insertion order, and duplicates are kept.
        mEntries.add(entry);
    }
    
    /** 
     * This method transforms the xml of the release notes into a HTML file 
     * representation.
     */
    public void generate() throws Exception {
        //pick the release note stylesheet from resource
        URL url = this.getClass().getResource(XSLNAME);
        
        // The leading slash makes the stylesheet resolve from the classpath root; if it is absent,
        // url is null and openStream fails inside this try, so it is reported as TRANSFORM_ERROR.
        try (InputStream xsl = url.openStream()) {
            // JAXP
            TransformerFactory tFactory = TransformerFactory.newInstance();
            
            // Using the release note xml file
            Source xmlStream = new StreamSource(new File(XMLNAME));
            
            // Using the style sheet
            Source xsltStream = new StreamSource(xsl);
            
            // Create the output html
            Result htmlResult = new StreamResult(new File(HTMLNAME));            
            Transformer transf = tFactory.newTransformer(xsltStream);
            
            // Include the comparison versions in the XSL file
            transf.setParameter("pVersion",mVersion);
            // These names must match the parameters declared in the stylesheet; the previous
            // version reaches the HTML only this way, since write stores just NAME and VERSION.
            transf.setParameter("pFOld",mPreviousVersion);
                       
            // Do the transformation
            transf.transform(xmlStream, htmlResult);
        }catch (Exception e) {
            System.out.println("TRANSFORM_ERROR");
            e.printStackTrace();
            // Rethrown after logging so main ends with the exception instead of returning
            // normally.
            throw e;
        }
            
    }
    
    /**
     * This method gets the schema name to which the release notes belong.
     * 
     * @return The schema name is returned.
     */
    public String getName() {
        return mName;
    }
    
    /** 
     * This method gets the version in which the CRs are incorporated.
     * 
     * @return The version to which incorporate the CR.
     */
    public String getVersion() {
        return mVersion;
    }
    
    /**
     * This method writes the release notes as an XML file.
     * 
     * @param fileName This is the name of the xml file to write.
     */
    public void write(String fileName) {
        try (FileOutputStream f_out = new FileOutputStream(fileName)) {
            StreamResult streamResult = new StreamResult(f_out);  
            SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
  
            /* Instantiate Transformer Handler that receives the SAX events */
            TransformerHandler hd = tf.newTransformerHandler();
  	
	/* Transformer serializes SAX Events into an XML document. */
            Transformer serializer = hd.getTransformer();  
            serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
            serializer.setOutputProperty(OutputKeys.INDENT,"yes");
  
            // A TransformerHandler needs its result before the first SAX event, so this must come
            // before startDocument.
            hd.setResult(streamResult);
            hd.startDocument();

            AttributesImpl atts = new AttributesImpl();
        
            atts.addAttribute( "", "", "NAME", "CDATA", mName );  
            atts.addAttribute( "", "", "VERSION", "CDATA", mVersion );  
            hd.startElement( "", "", "SCHEMABUILD", atts);  
            
            // Generate entry information on xml file
            for(ReleaseNoteEntry entry : mEntries) {
                // Clearing drops NAME and VERSION from the shared attribute list, so each CHANGE
                // carries only its own three attributes; the list can be reused because
                // startElement reads it during the call.
                atts.clear();
                atts.addAttribute( "", "", "CR", "CDATA", entry.getCRNumber() );
                atts.addAttribute( "", "", "TARGET", "CDATA", entry.getType().toString() );
                atts.addAttribute("", "", "FILE", "CDATA", entry.getFileName());
                hd.startElement("","", "CHANGE", atts );
            
                hd.startElement( "", "", "DESCRIPTION", null );
                // The serializer escapes markup characters in the description text.
                hd.characters( entry.getDescription().toCharArray(), 0, entry.getDescription().length() );  
                hd.endElement( "", "", "DESCRIPTION" ); 
                hd.endElement( "", "", "CHANGE" ); 
            
                /*
                 * Through SAX Events, pass the CR elements and its child elements 
	         * to the XMLSerializer.
                 */
            }
            // With no entries the output is a SCHEMABUILD element with no children.
            hd.endElement( "", "", "SCHEMABUILD");
            hd.endDocument();  
        }catch (Exception e) {
            e.printStackTrace();
         }
    }
}
