/* Stand-in for MoPub's utilities: XmlUtils, DOM helpers for VAST documents. */
package com.mopub.mobileads.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtils {
    private XmlUtils() {
    }

    public static Node getFirstMatchingChildNode(Node node, String nodeName) {
        if (node == null || nodeName == null) return null;
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (nodeName.equals(child.getNodeName())) return child;
        }
        return null;
    }

    public static String getNodeValue(Node node) {
        if (node == null || node.getFirstChild() == null || node.getFirstChild().getNodeValue() == null) return null;
        return node.getFirstChild().getNodeValue().trim();
    }
}
