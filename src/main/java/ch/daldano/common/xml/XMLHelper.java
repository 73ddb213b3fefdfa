package ch.daldano.common.xml;

import ch.daldano.common.exceptions.ExceptionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers: reading attributes and direct child elements, parsing and printing.
 */
public class XMLHelper {

    private static final Logger logger = Logger.getLogger(XMLHelper.class);

    /**
     * Writes the node without XML declaration and without indentation.
     */
    public static String toString(Node node) throws XMLException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            logger.error(e, e);
            throw ExceptionFactory.getException(XMLException.class, e.getMessage(), e);
        }
    }

    public static Document getDocumentFromStream(InputStream inStream) throws XMLException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream);
        } catch (ParserConfigurationException e) {
            logger.error(e, e);
            throw ExceptionFactory.getException(XMLException.class, e.getMessage(), e);
        } catch (SAXException e) {
            logger.error(e, e);
            throw ExceptionFactory.getException(XMLException.class, e.getMessage(), e);
        } catch (IOException e) {
            logger.error(e, e);
            throw ExceptionFactory.getException(XMLException.class, e.getMessage(), e);
        }
    }

    /**
     * Returns the attribute value, or null when the node has no such attribute.
     */
    public static String getAttribute(Node node, String name) {
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute != null ? attribute.getNodeValue() : null;
    }

    public static String getAttribute(Node node, String name, boolean mandatory) throws XMLException {
        return getAttribute(node, name, mandatory ? "No '" + name + "' attribute under '" + node.getNodeName() + "'" : null);
    }

    /**
     * A missing attribute throws an XMLException with the given message, unless the message is null.
     */
    public static String getAttribute(Node node, String name, String errorMessage) throws XMLException {
        String value = getAttribute(node, name);
        if (value == null && errorMessage != null) {
            throw ExceptionFactory.getException(XMLException.class, errorMessage);
        }
        return value;
    }

    public static boolean getAttributeAsBoolean(Node node, String name, boolean defaultValue) {
        String value = getAttribute(node, name);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    /**
     * The direct child elements with the given name, in document order.
     */
    public static List<Node> listSubNodes(Node node, String name) {
        List<Node> subNodes = new ArrayList<Node>();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                subNodes.add(child);
            }
        }
        return subNodes;
    }

    /**
     * The first direct child element with the given name, or null when it is absent and not mandatory.
     */
    public static Node findSubNode(Node node, String name, boolean mandatory) throws XMLException {
        List<Node> subNodes = listSubNodes(node, name);
        if (subNodes.isEmpty()) {
            if (mandatory) {
                throw ExceptionFactory.getException(XMLException.class, "No '" + name + "' element under '" + node.getNodeName() + "'");
            }
            return null;
        }
        return subNodes.get(0);
    }

    /**
     * The trimmed text of the first direct child element with the given name.
     */
    public static String getChildText(Node node, String name, boolean mandatory) throws XMLException {
        Node child = findSubNode(node, name, mandatory);
        return child != null ? child.getTextContent().trim() : null;
    }
}
