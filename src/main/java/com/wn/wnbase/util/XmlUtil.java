package com.wn.wnbase.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lookups in a DOM tree for XmlAutoFill.
 */
public class XmlUtil {

    /** The first direct child element of parent with the name (and namespace, unless empty), or null. */
    public static Node findChildNode(Element parent, String namespace, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String childName = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
            boolean namespaceMatches = namespace == null || namespace.length() == 0
                    || namespace.equals(child.getNamespaceURI());
            if (namespaceMatches && (name.equals(childName) || name.equals(child.getNodeName()))) {
                return child;
            }
        }
        return null;
    }

    public static Node findNode(Element parent, String name) {
        return findChildNode(parent, "", name);
    }

    public static String getElementText(Element element) {
        return getNodeText(element);
    }

    /** The text of the node with its descendants, trimmed; null for no node. */
    public static String getNodeText(Node node) {
        if (node == null) {
            return null;
        }
        String text = node.getTextContent();
        return text == null ? null : text.trim();
    }
}
