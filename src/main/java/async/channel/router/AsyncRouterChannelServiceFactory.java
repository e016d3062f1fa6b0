/*
 * Creates AsyncRouterChannelService instances, handing each one the completion runnable passed to
 * newInstance.
 */
package async.channel.router;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

public class AsyncRouterChannelServiceFactory implements AsyncChannelServiceFactory
{
    public AsyncChannelService newInstance(Runnable onComplete)
    {
        return new AsyncRouterChannelService(onComplete);
    }
}
