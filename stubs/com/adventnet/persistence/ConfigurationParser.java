/* Stand-in for the framework's settings-file reader: an XML file whose elements carry a setting
 * as name="..." value="..." attributes. */
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {

    private final Map<String, String> values = new HashMap<>();

    public ConfigurationParser(String fileName) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = dbf.newDocumentBuilder().parse(new File(fileName)).getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (e.hasAttribute("name") && e.hasAttribute("value")) {
                values.put(e.getAttribute("name"), e.getAttribute("value"));
            }
        }
    }

    public String getConfigurationValue(String name) {
        return values.get(name);
    }
}
