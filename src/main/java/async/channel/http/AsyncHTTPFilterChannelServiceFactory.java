/*
 * Creates AsyncHTTPFilterChannelService instances, handing each one the completion runnable it is
 * given.
 */
package async.channel.http;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncHTTPFilterChannelServiceFactory implements AsyncChannelServiceFactory {
  public AsyncChannelService newInstance(Runnable completion) {
    return new AsyncHTTPFilterChannelService(completion);
  }
}
