package config.xml;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * An object configured from an element of the XML configuration. The map
 * holds the objects configured so far by id, and the internal objects under
 * underscore-prefixed keys.
 */
public interface XMLConfiguredObject {

    void initialize(Element configuration, Map<String, Object> objects) throws XMLConfigurationException;
}
