package config.xml;

import org.w3c.dom.Node;

/**
 * Objects that implement the XMLConfiguredObject interface throw this
 * exception when the configuration fails.
 *
 * The exception includes the problem description and the
 * reference node from which the configuration error can be determined.
 */
public class XMLConfigurationException extends Exception {

    /**
     * May be null; toString then falls back to the plain exception text.
     */
    private Node errorNode;

    public XMLConfigurationException(String text, Node node) {
        super(text);
        errorNode = node;
    }

    /**
     * The node causing the configuration error.
     */
    public Node getErrorNode() {
        return errorNode;
    }

    /**
     * Include the node name in the output if possible.
     */
    @Override
    public String toString() {
        if (errorNode != null) {
            // Only the node name is added, for example "At services", not its position in the
            // document.
            return super.toString() + "\nAt " + errorNode.getNodeName();
        } else {
            return super.toString();
        }
    }
}
