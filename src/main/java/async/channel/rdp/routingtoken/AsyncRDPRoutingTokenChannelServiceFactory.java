/*
 * Creates AsyncRDPRoutingTokenChannelService instances, handing each one the completion runnable
 * passed to newInstance.
 */
package async.channel.rdp.routingtoken;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncRDPRoutingTokenChannelServiceFactory implements AsyncChannelServiceFactory {
  public AsyncChannelService newInstance(Runnable completion) {
    return new AsyncRDPRoutingTokenChannelService(completion);
  }
}
