/*
 * Parses one XML configuration file in the constructor and answers every lookup from the DOM kept
 * in doc. An entry is found by a sector tag and a child element whose name attribute matches a
 * key, and the typed getters read one attribute of it. If the entry or value is missing or
 * unparsable, those getters give an empty string, 0 or false rather than an exception. The list
 * and parent-key lookups walk the same tree one level deeper.
 */
package it.evvivel.bna.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BnaConfig implements DBusConfig {

    Document doc = null;

    public BnaConfig() {
	try {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs are resolved while reading the config
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		// A config that cannot be read or parsed fails the construction with its cause.
		doc = dBuilder.parse("/home/root/config.xml");
	} catch (Exception e) {
		throw new IllegalStateException("/home/root/config.xml", e);
	}
    }

    /**
     * Same lookup and fallback as getConfigString; this one is not declared in DBusConfig.
     */
    public String getConfigStringValue(String sector, String name, String property) {
	Element e1 = findConfig(sector, name);

	if (e1 != null) {
	    return e1.getAttribute(property);
	}

	return "";
    }

    /**
     * The sector tag is matched anywhere in the document, and the result is null unless exactly
     * one such element exists; e.g. two elements tagged cfg make every cfg lookup miss. Only
     * direct element children are compared, and the first whose name equals key wins.
     */
    private Element findConfig(String sector, String key) {
	NodeList nList = doc.getElementsByTagName(sector);

	if (nList.getLength() != 1) {
	    return null;
	}

	Element sectorRoot = (Element) nList.item(0);
	NodeList sectorNodes = sectorRoot.getChildNodes();

	for (int i = 0; i < sectorNodes.getLength(); i++) {
	    Node secNode = sectorNodes.item(i);

	    if (secNode.getNodeType() == Node.ELEMENT_NODE) {
		Element secElement = (Element) secNode;

		if (secElement.getAttribute("name").equals(key)) {
		    return secElement;
		}
	    }
	}

	return null;
    }

    @Override
    public String getConfigString(String sector, String key, String property) {
	Element e1 = findConfig(sector, key);

	if ( e1 != null ) {
	    return e1.getAttribute(property);
	}

	return "";
    }

    @Override
    public int getConfigInt(String sector, String key, String property) {
	Element e1 = findConfig(sector, key);

	if ( e1 != null ) {
	    try {
		// getAttribute gives an empty string for an absent attribute, which parseInt rejects, so
		// missing and malformed values both return 0.
		return Integer.parseInt( e1.getAttribute(property) );
	    }
	    catch (NumberFormatException e) {
		return 0;
	    }
	}

	return 0;
    }

    @Override
    public boolean getConfigBool(String sector, String key, String property) {
	Element e1 = findConfig(sector, key);

	if ( e1 != null ) {
	    try {
		// Any parsable non-zero integer is true, e.g. "1" or "-2"; the text "true" is not numeric
		// and gives false.
		int result = Integer.parseInt( e1.getAttribute(property) );
		return 0 != result;
	    }
	    catch (NumberFormatException e) {
		return false;
	    }
	}

	return false;
    }

    @Override
    public double getConfigDouble(String sector, String key, String property) {
	Element e1 = findConfig(sector, key);

	if ( e1 != null ) {
	    try {
		return Double.parseDouble( e1.getAttribute(property) );
	    }
	    catch (NumberFormatException e) {
		return 0;
	    }
	}

	return 0;
    }

    @Override
    public List<String> getNamesForSector(String sector) {
	List<String> result = new ArrayList<String>();
	NodeList nList = doc.getElementsByTagName(sector);

	// Here several sector elements are accepted and the first in document order is used; no sector
	// gives null, while a sector without element children gives an empty list.
	if (nList.getLength() == 0) {
	    return null;
	}

	Element sectorRoot = (Element) nList.item(0);
	NodeList sectorNodes = sectorRoot.getChildNodes();

	for (int i = 0; i < sectorNodes.getLength(); i++) {
	    Node secNode = sectorNodes.item(i);

	    if (secNode.getNodeType() == Node.ELEMENT_NODE) {
		Element secElement = (Element) secNode;
		result.add(secElement.getAttribute("name"));
	    }
	}

	return result;
    }
    
    /**
     * Names of the element children of the entry findConfig selects; an empty list when that entry
     * is not found.
     */
    public List<String> getSubNamesForSectorAndKey(String sector, String key) {
	    List<String> result = new ArrayList<String>();
	    Element e = findConfig(sector, key);

	    if(e != null) {
		    NodeList sectorNodes = e.getChildNodes();

		    for (int i = 0; i < sectorNodes.getLength(); i++) {
			    Node secNode = sectorNodes.item(i);

			    if (secNode.getNodeType() == Node.ELEMENT_NODE) {
				    Element secElement = (Element) secNode;
				    result.add(secElement.getAttribute("name"));
			    }
		    }
	    }

	    return result;
    }
    
    /**
     * Reads a grandchild of the sector: the parentKey entry, then its first element child named
     * key. Null means either level was missing; a found element lacking the attribute gives an
     * empty string.
     */
    public String getConfigStringWithParent(String sector, String parentKey, String key, String property) {
	    String result = null;
	    Element e = findConfig(sector, parentKey);

            if(e != null) {
		    NodeList sectorNodes = e.getChildNodes();

		    for (int i = 0; i < sectorNodes.getLength(); i++) {
			    Node secNode = sectorNodes.item(i);

			    if (secNode.getNodeType() == Node.ELEMENT_NODE) {
				Element secElement = (Element) secNode;

                                if(secElement.getAttribute("name").equals(key)) {
                                        result = secElement.getAttribute(property);
                                        break;
                                }
			    }
		    }

	    }

	    return result;
    }

    public boolean isRemote() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
