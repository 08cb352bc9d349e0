package uk.co.mivavik.sail;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static DOM helpers. The list getters return null unless the root element is "init".
 */
public class XMLParser
{
    private final static String TAG = "XMLParser";


    /** parse XML (passed by it's string representation) into Document object **/
    public final static Document XMLfromString(String xml)
    {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities where the parser supports it
        try
        {
            // setFeature throws for parsers that lack the feature. That is swallowed, and parsing
            // goes on with the parser's defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // parser does not support these features
        }
        // Every failure is only logged, and null is returned, so callers must test the Document
        // for null.
        try
        {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        }
        catch (ParserConfigurationException e)
        {
            if(MainActivity.LOGGING)
                Log.d(TAG, "XML parse error: " + e.getMessage());
        }
        catch (SAXException e)
        {
            if(MainActivity.LOGGING)
                Log.d(TAG, "Wrong XML file structure: " + e.getMessage());
        }
        catch (IOException e)
        {
            if(MainActivity.LOGGING)
                Log.d(TAG, "I/O exception: " + e.getMessage());
        }
        catch(Exception e)
        {
            if(MainActivity.LOGGING)
                Log.d(TAG, "Exception: " + e.getMessage());
        }
        // return DOM
        return doc;
    }


    /**
     * returns "parent", "name", "program" and "key" attributes of all subpage XML elements
     * that belong to a main page ("page" element)
     * @return list of key/value maps
     */
    public static ArrayList<HashMap<String, String>> getPagesStructure(Element docElement)
    {
        // A wrong root gives null, not an empty list.
        if(!docElement.getTagName().equals("init")) { return null; }

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        NodeList nl;

        // iterate over all 'page' elements
        nl = docElement.getElementsByTagName("page");
        // getElementsByTagName matches all descendants, so nested "page" elements are included
        // too.
        for(int i = 0; i < nl.getLength(); i++)
        {
            NodeList m;

            // get {subpages} of all {page} elements from this XML
            m = nl.item(i).getChildNodes();


            // A page with any attributes must carry "key". Otherwise getNamedItem returns null and
            // the call below throws.
            if( nl.item(i).hasAttributes() )
            {
                // save main pagekey as "parent" attribute:
                String parent = nl.item(i).getAttributes().getNamedItem("key").getTextContent();

                // lets check attributes for these nodes
                for(int j = 0; j < m.getLength(); j++)
                {
                    // Whitespace text children have no attributes and are skipped. Each child with
                    // attributes needs "name", "program" and "key". Example: a page with key "a"
                    // and two such children adds two maps whose "parent" is "a".
                    if( m.item(j).hasAttributes() )
                    {
                        // save current item in a hashmap
                        map = new HashMap<String, String>();
                        map.put("parent", parent);
                        map.put("name",    m.item(j).getAttributes().getNamedItem("name").getTextContent() );
                        map.put("program", m.item(j).getAttributes().getNamedItem("program").getTextContent() );
                        map.put("key",     m.item(j).getAttributes().getNamedItem("key").getTextContent() );
                        // save it in the list of all main pages
                        list.add(map);
                    }
                }
            }
        }
        return list;
    }

    /**
     * returns "key" and "name" attributes of all "page" (main page) XML elements
     * @return list of key/value maps
     */
    public static ArrayList<HashMap<String, String>> getMainPages(Element docElement)
    {
        if(!docElement.getTagName().equals("init")) { return null; }

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        NodeList nl;

        // get all 'page' elements (main pages)
        nl = docElement.getElementsByTagName("page");
        for(int i = 0; i < nl.getLength(); i++)
        {
            if( nl.item(i).hasAttributes() )
            {
                // save current item in a hashmap
                map = new HashMap<String, String>();
                // Each attributed page must have both "key" and "name".
                map.put("key",  nl.item(i).getAttributes().getNamedItem("key").getTextContent()  );
                map.put("name", nl.item(i).getAttributes().getNamedItem("name").getTextContent() );
                // save it in the list of all main pages
                list.add(map);
            }
        }
        return list;
    }


    /**
     * returns "handle" (the element's "name" attribute) and "content"
     * of a "static" (content) XML element
     * @return key/value map
     */
    public static HashMap<String, String> getStaticContent(Element docElement)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        // The element must carry a "name" attribute.
        map.put("handle",   docElement.getAttributes().getNamedItem("name").getTextContent()    );
        // getTextContent() joins the text of all descendants, not just direct text.
        map.put("content",  docElement.getTextContent()                                          );
        return map;
    }


    /**
     * returns the given attribute and the content of a "static" (content) XML element
     * @return
     */
    public static HashMap<String, String> getStaticContent(Element docElement, String keyName)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(keyName, docElement.getAttributes().getNamedItem(keyName).getTextContent());
        map.put("content", docElement.getTextContent());
        return map;
    }

            
    /** returns content of single node **/
    public final static String getElementValue( Node elem )
    {
        // this is called repeatedly in getValue() so we want this loop to be quick
        Node kid;
        if( elem != null ) {
            if (elem.hasChildNodes())
            {
                // Returns only the first direct text child. For <t>ab<b/>cd</t> that is "ab".
                // CDATA and text inside child elements are not returned.
                for( kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling() ) {
                    if( kid.getNodeType() == Node.TEXT_NODE )  {
                        return kid.getNodeValue();
                    }
                }
            }
        }
        return null;
    }



    public static String getValue( Element item, String str )
    {
        NodeList n  = item.getElementsByTagName(str);
        // Takes the first match at any depth. With no match, item(0) is null, and the result is
        // null.
        return XMLParser.getElementValue(n.item(0));
    }



}
