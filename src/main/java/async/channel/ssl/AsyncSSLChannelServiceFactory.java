/*
 * Creates AsyncSSLChannelService instances, handing each one the completion runnable passed to
 * newInstance.
 */
package async.channel.ssl;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncSSLChannelServiceFactory implements AsyncChannelServiceFactory {
  public AsyncChannelService newInstance( Runnable onComplete ) {
    return new AsyncSSLChannelService( onComplete );
  }
}
