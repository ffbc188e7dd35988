package com.miverel.esafeme.menu.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class read and write a XML file using JDOM librairy.
 */
public class JDOMParser {
    
    // JDOM document
    protected Document mDocument = null;

    /**
     * Read a XML file using JDOM librairy
     */
    public void read (FileInputStream in) throws JDOMException, IOException {
        SAXBuilder sxb = null;                       // JDOM builder to create xml document using SAX parser
                
        // Builds a new JDOM SAXBuilder using the SAX parser (parser name is not necessary anymore)
        sxb = new SAXBuilder();
        // Never resolve external entities
        sxb.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Every external entity resolves to empty input, so DTD or entity references never
                // read files or the network.
                return new InputSource(new StringReader(""));
            }
        });
            
        // Builds the document from the stream
        mDocument = sxb.build(in);

    }

    /**
     * Write a XML file using JDOM librairy
     */
    public void write (FileOutputStream out) throws IOException {
        XMLOutputter xmlOutputter=null;

        // writes the document to a Stream
        xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        // The document must have been read first; mDocument is otherwise null.
        xmlOutputter.output(mDocument, out);

    }

    /**
     * Get the root element of the document.
     */
    public Element getRootElement() {
        // returns the root element of the document
        
        if (mDocument == null) return null;
        return (mDocument.getRootElement());
    }

    /**
     * Get value of a String parameter from an XML element (JDOM Element).
     */
    public String getValueString(Element xmlElement, String defaultValue) {
        // The default is returned only for a null element; an element with empty text returns "".
        String ret = defaultValue;
        // returns String value corresponding to an element name 
        try {
            if (xmlElement != null) {
                ret = xmlElement.getText();
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Set value of a String parameter to an XML element (JDOM Element).
     */
    public boolean setValueString(Element xmlElement, String value) {
        if (xmlElement != null) {
            xmlElement.setText(value);
            return true;
        }
        return false;
    }

    /**
     * Get value of a Int parameter from an XML element (JDOM Element).
     */
    public int getValueInt(Element xmlElement, int defaultValue) {
        int ret = defaultValue;
        try {
            if (xmlElement != null) {
            	// Text is not trimmed, so surrounding whitespace fails the parse and yields the
            	// default.
            	ret = Integer.parseInt(xmlElement.getText());
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Set value of a Int parameter to an XML element (JDOM Element).
     */
    public boolean setValueInt(Element xmlElement, int value) {
        if (xmlElement != null) {
            // Written in the same decimal form getValueInt parses.
            xmlElement.setText(String.format("%d", value));
            return true;
        }
        return false;
    }
    
    /**
     * Get value of a Boolean parameter from an XML element (JDOM Element).
     */
    public boolean getValueBoolean(Element xmlElement, boolean defaultValue) {
        boolean ret = defaultValue;
        try {
            if (xmlElement != null) {
                // "1" = true, "0" = false
            	if (xmlElement.getText().equals("1")) {
                    ret = true;
            	} else if (xmlElement.getText().equals("0")) {
                    ret = false;
            	}
            }
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Set value of a Boolean parameter to an XML element (JDOM Element).
     */
    public boolean setValueBoolean(Element xmlElement, boolean value) {
        if (xmlElement != null) {
            if (value) {
                xmlElement.setText("1");
            } else {
                xmlElement.setText("0");
            }
            return true;
        }
        return false;
    }
}
