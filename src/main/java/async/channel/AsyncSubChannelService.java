/*
 * Configures a service that sits over another service. initialize finds the unique subService
 * element, looks up its id attribute in the map of objects configured so far, and keeps the
 * service found there together with the optional binding text. A missing subService element, or an
 * id that does not map to an AsyncChannelService, fails configuration with an
 * XMLConfigurationException.
 */
package async.channel;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A service layered over another service, configured as
 * &lt;subService id="X"&gt;&lt;binding&gt;B&lt;/binding&gt;&lt;/subService&gt;.
 * X must name a service defined earlier; the binding is optional.
 */
public abstract class AsyncSubChannelService extends AsyncChannelService {

  protected AsyncChannelService subService;
  protected String subBinding;

  /**
   * subService and subBinding stay null until initialize has run.
   */
  public AsyncSubChannelService(Runnable completion) {
    super(completion);
  }

  public void initialize(Element configuration, Map<String, Object> objects)
      throws XMLConfigurationException {
    Element sub = XMLConfigurationUtils.getUniqueElement(configuration, "subService");
    if (sub == null) {
      throw new XMLConfigurationException("subService element missing", configuration);
    }
    Object service = objects.get(sub.getAttribute("id"));
    // instanceof is also false for null, so an id that is not in the map and an object of another
    // type both fail here.
    if (!(service instanceof AsyncChannelService)) {
      throw new XMLConfigurationException("Unknown subService: " + sub.getAttribute("id"), sub);
    }
    subService = (AsyncChannelService) service;
    subBinding = XMLConfigurationUtils.getUniqueElementText(sub, "binding");
  }
}
