/*
 * Wraps a VAST XML node and reads the text of its first VASTAdTagURI child with MoPub's XML
 * helpers.
 */
package app.ui;

import com.mopub.common.Preconditions;
import com.mopub.mobileads.util.XmlUtils;

import org.w3c.dom.Node;

public class VastAdTagNode extends VastNode {
    VastAdTagNode(Node node) {
        super(node);
        // The node is checked for null after the superclass constructor has already received it.
        Preconditions.checkNotNull(node);
    }

    public String getAdTagUri() {
        return XmlUtils.getNodeValue(XmlUtils.getFirstMatchingChildNode(this.node, "VASTAdTagURI"));
    }
}
