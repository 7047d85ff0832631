package com.selsaria.viewerplus.core.utils;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML document parser
 */
public class VPXmlParser {

    private Document mDoc;

    /**
     * Constructor
     * @param inputXmlFile Input XML file
     * @throws Exception Parser error exception
     */
    public VPXmlParser(File inputXmlFile) throws Exception {
        // A fresh parser is built for each file, and the whole document is kept in memory for
        // later lookups.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        trySetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Parse errors and I/O failures reach the caller as exceptions; no partial document is
        // kept.
        mDoc = builder.parse(inputXmlFile);
    }

    private static void trySetFeature(DocumentBuilderFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (ParserConfigurationException ignored) {
            // Feature not supported by this parser implementation.
        }
    }

    /**
     * Get the size of XML elements nodes.
     * <br>This function can be used to get the number of
     *   <br><code>element</code> nodes belong to
     *   <br><code>nodeName</code> specified at
     *   <br><code>indexOfNode</code> of entire document
     * node with respect to <code>subNodeName</code>
     * @param nodeName Name of super node
     * @param indexOfNode The index of this specific node with name <code>nodeName</code>
     * @param subNodeName Name of sub node that belongs directly or indirectly to <code>nodeName</code>
     * @return The size of XML elements under <code>nodeName</code> at <code>indexOfNode</code> of
     * entire document node with respect to <code>subNodeName</code>
     */
    public int getChildCount(String nodeName, int indexOfNode, String subNodeName) {
        // Tags are matched anywhere in the document in document order. An indexOfNode past the
        // last match gives a null item, and the next call then fails.
        Element e = (Element) mDoc.getElementsByTagName(nodeName).item(indexOfNode);
        // This counts matching descendants at any depth, not only direct children.
        NodeList nl = e.getElementsByTagName(subNodeName);
        return nl.getLength();
    }

    /**
     * This function can be used to get the value of
     *   <br><code>element</code> node within
     *   <br><code>subNodeName</code> of super node specified at
     *   <br><code>nodeName</code> in <code>indexOfNode</code> of entire document
     *   <br>e.g. <code>elements</code> in &lt;program&gt;&lt;element&gt;Program Name&lt;/element&gt;&lt;/program&gt;
     * @param nodeName Name of super node
     * @param indexOfNode The index of this specific node with name <code>nodeName</code>
     * @param subNodeName Name of sub node that belongs directly or indirectly to <code>nodeName</code>
     * @param indexOfSubNode The index of this specific node with name <code>subNodeName</code>
     * @return The value of <code>elements</code> in &lt;program&gt;&lt;element&gt;Program Name&lt;/element&gt;&lt;/program&gt;
     */
    public String getChildValue(String nodeName, int indexOfNode, String subNodeName, int indexOfSubNode) {
        Element e = (Element) mDoc.getElementsByTagName(nodeName).item(indexOfNode);
        NodeList nl = e.getElementsByTagName(subNodeName);
        // Only the first child is read. If an element starts with a comment or child element, or
        // has no content, the method returns "".
        Node node = ((Element) nl.item(indexOfSubNode)).getFirstChild();
        if (node instanceof CharacterData) {
            CharacterData cd = (CharacterData) node;
            // Text split across several nodes returns only its first node.
            return cd.getData();
        }
        return "";
    }

    /**
     * This function can be used to get attribute value of <code>attrName</code> of
     *   <br><code>element</code> node within
     *   <br><code>subNodeName</code> of super node specified at
     *   <br><code>nodeName</code> in <code>indexOfNode</code> of entire document
     *   <br>e.g. <code>platform</code> in &lt;program name="stool" platform="1"&gt;&lt;element&gt;Program Name&lt;/element&gt;&lt;/program&gt;
     * @param nodeName Name of super node
     * @param indexOfNode The index of this specific node with name <code>nodeName</code>
     * @param subNodeName Name of sub node that belongs directly or indirectly to <code>nodeName</code>
     * @param indexOfSubNode The index of this specific node with name <code>subNodeName</code>
     * @param attrName Name of the attribute
     * @return The attribute value of <code>attrName</code> of <code>elements</code> in
     * &lt;program name="stool" platform="1"&gt;&lt;element&gt;Program Name&lt;/element&gt;&lt;/program&gt;
     */
    public String getChildAttribute(String nodeName, int indexOfNode, String subNodeName, int indexOfSubNode, String attrName) {
        Element e = (Element) mDoc.getElementsByTagName(nodeName).item(indexOfNode);
        NodeList nl = e.getElementsByTagName(subNodeName);
        // A missing attribute gives "" from the DOM, not null.
        return ((Element) nl.item(indexOfSubNode)).getAttribute(attrName);
    }
}
