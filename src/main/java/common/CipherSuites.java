package common;

import config.xml.XMLConfigurationUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Utility class to provide information about enabled cipher-suites for global and services.
 */
public class CipherSuites {
    private static final String TAG_CIPHER = "cipher";
    /**
     * Returns list of enabled cipher-suites.
     * @param context  A "context" (serviceContext or proxyContext) element
     * @return Array of enabled cipher-suites, or null if no cipher list
     *         could be obtained.
     */
    public static String[] getEnabled(Element context) {
        ArrayList cipherList = XMLConfigurationUtils.getChildElementsByTagName(context, TAG_CIPHER);
        // A null list is passed on as null. Any other list, even an empty one, becomes an array of
        // the same size in the same order.
        if (cipherList == null) {
            return null;
        }
        String[] cipherArray = new String[cipherList.size()];
        for (int i=0; i < cipherArray.length; i++) {
            // Each matched child is read as an Element, and its whole text content becomes one
            // cipher-suite name.
            cipherArray[i] = ((Element) cipherList.get(i)).getTextContent();
        }
        return cipherArray;
    }
}
