/*
 * Configures a client that sits over another client. initialize finds the unique subClient
 * element, looks up its id attribute in the map of objects configured so far, and keeps the client
 * found there together with the optional address text. A missing subClient element, or an id that
 * does not map to an AsyncChannelClient, fails configuration with an XMLConfigurationException.
 */
package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A client layered over another client, configured as
 * &lt;subClient id="X"&gt;&lt;address&gt;A&lt;/address&gt;&lt;/subClient&gt;.
 * X must name a client defined earlier; the address is optional.
 */
public abstract class AsyncSubChannelClient extends AsyncChannelClient {

  protected AsyncChannelClient subClient;
  protected String address;

  public void initialize(Element configuration, Map<String, Object> objects)
      throws XMLConfigurationException {
    Element sub = XMLConfigurationUtils.getUniqueElement(configuration, "subClient");
    if (sub == null) {
      throw new XMLConfigurationException("subClient element missing", configuration);
    }
    Object client = objects.get(sub.getAttribute("id"));
    // instanceof is also false for null, so an id that is not in the map and an object of another
    // type both fail here.
    if (!(client instanceof AsyncChannelClient)) {
      throw new XMLConfigurationException("Unknown subClient: " + sub.getAttribute("id"), sub);
    }
    subClient = (AsyncChannelClient) client;
    address = XMLConfigurationUtils.getUniqueElementText(sub, "address");
  }
}
