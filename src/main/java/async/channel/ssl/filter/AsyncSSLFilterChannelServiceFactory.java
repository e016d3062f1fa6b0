/*
 * Creates AsyncSSLFilterChannelService instances, handing each one the completion runnable passed
 * to newInstance.
 */
package async.channel.ssl.filter;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncSSLFilterChannelServiceFactory implements AsyncChannelServiceFactory {
  public AsyncChannelService newInstance(Runnable completion) {
    return new AsyncSSLFilterChannelService(completion);
  }
}
