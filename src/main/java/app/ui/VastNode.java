package app.ui;

import org.w3c.dom.Node;

/**
 * A node of a VAST document; subclasses read their children from it.
 */
public class VastNode {
    protected final Node node;

    public VastNode(Node node) {
        this.node = node;
    }
}
