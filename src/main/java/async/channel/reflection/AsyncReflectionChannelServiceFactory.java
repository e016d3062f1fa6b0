/*
 * Creates AsyncReflectionChannelService instances, handing each one the completion runnable passed
 * to newInstance.
 */
package async.channel.reflection;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncReflectionChannelServiceFactory implements AsyncChannelServiceFactory {
  public AsyncChannelService newInstance(Runnable completion) {
    return new AsyncReflectionChannelService(completion);
  }
}
