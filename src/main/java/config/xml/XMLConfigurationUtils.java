package config.xml;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilities for working the XML Document Object Model (DOM).
 *
 * DOM is fairly unpleasant to work with, so this class provides some
 * helpers for the more common use cases.
 */
public final class XMLConfigurationUtils {

    /**
     * Gets all elements belonging to a node with a given tag name.
     *
     * @param parent    The parent element to search.
     * @param tagName   The tag name to search for.
     * 
     * @return The matching elements.
     */
    public static ArrayList<Element> getChildElementsByTagName(Element parent, String tagName) {

        // Only direct children are examined, unlike Element.getElementsByTagName, which searches
        // all descendants.
        ArrayList<Element> out = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            // Text, comment and other non-element children are skipped before the cast.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element)children.item(i);

                // Matching is exact and case-sensitive against the full tag name.
                if (element.getTagName().equals(tagName)) {
                    out.add(element);
                }
            }
        }

        return out;
    }

    /**
     * Get the unique child element with tag matching tagName.
     * If more than one element is matched, throws an error.
     * Use this method when the existence of multiple like-tagged
     * elements in the parent is an error.
     *
     * @param parent    The parent element to search.
     * @param tagName   The tag name to match
     * @return  The element, or null if no matches found.
     */
    public static Element getUniqueElement(Element parent, String tagName) throws XMLConfigurationException {
        ArrayList<Element> elements = getChildElementsByTagName(parent, tagName);
        // Absence is not an error here; each caller decides whether a missing element is allowed.
        if (elements.isEmpty()) {
            return null;
        } else if (elements.size() > 1) {
            // The parent is reported as the error node, since it holds the duplicates.
            throw new XMLConfigurationException("Multiple " + tagName + "s specified", parent);
        } else {
            return elements.get(0);
        }
    }

    /**
     * Return the inner text of a unique child element.
     *
     * @param parent    The parent element to search.
     * @param tagName   The child tag name to match.
     * @return  The inner text of the child element, or null if no text.
     */
    public static String getUniqueElementText(Element parent, String tagName) throws XMLConfigurationException {
        Element el =  getUniqueElement(parent, tagName);
        if (el == null) {
            return null;
        }

        String out = null;
        try {
            // Concatenates the text of all descendants, so text inside nested child elements is
            // included too.
            out = el.getTextContent();
        } catch (DOMException e) {
            // Text content unavailable; return null.
        }

        return out;
    }

    /**
     * Return the inner text content of every child element matching
     * tagName. Treats the results as a ordered list.
     *
     * @param parent    The parent element to search.
     * @param tagName   The child tag name to match.
     * @return  String array of matched element text contents in order.
     */
    public static String[] getElementTexts(Element parent, String tagName) throws XMLConfigurationException {
        ArrayList<String> out = new ArrayList<String>();
        ArrayList<Element> elements = getChildElementsByTagName(parent, tagName);

        for (Element elem: elements) {
            // Unlike getUniqueElementText, a DOMException from here reaches the caller.
            out.add(elem.getTextContent());
        }

        // No matches give a zero-length array, never null.
        return out.toArray(new String[0]);
    }

}
