package async.channel.mulitplex;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.dispatch.AsyncDispatcher;

import common.InternalId;

import config.xml.XMLConfigurationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A sub-channel service that hands each accepted channel to the started
 * listener of the binding its subclass chooses. A null binding is a binding
 * too.
 */
public abstract class AsyncMultiplexedChannelService extends AsyncConcurrentSubChannelService {

  protected AsyncDispatcher dispatcher;

  private final Map<String, ListenOp> listeners = new HashMap<String, ListenOp>();

  public AsyncMultiplexedChannelService(Runnable completion) {
    super(completion);
  }

  @Override
  protected synchronized boolean startListener(ListenOp listener) {
    if (listeners.containsKey(listener.binding())) {
      return false;
    }
    listeners.put(listener.binding(), listener);
    return true;
  }

  @Override
  protected synchronized boolean cancelListener(ListenOp listener) {
    return listeners.remove(listener.binding(), listener);
  }

  /**
   * @return false when no listener is started for the binding
   */
  protected synchronized boolean addAcceptedToListener(String binding, AsyncChannel channel,
      Vector<String[]> properties) {
    ListenOp listener = listeners.get(binding);
    return listener != null && listener.pendingAccepted(channel, properties);
  }

  @Override
  public void initialize(Element e, Map<String, Object> objects)
      throws XMLConfigurationException {
    super.initialize(e, objects);
    dispatcher = (AsyncDispatcher) objects.get(InternalId.DISPATCHER);
    if (dispatcher == null) {
      throw new XMLConfigurationException("Internal error: Can't find dispatcher.", e);
    }
  }
}
