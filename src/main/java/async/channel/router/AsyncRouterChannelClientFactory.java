/*
 * Creates the router's channel clients, which can only be built from inside this package.
 */
package async.channel.router;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

public class AsyncRouterChannelClientFactory implements AsyncChannelClientFactory
{
    public AsyncChannelClient newInstance()
    {
        return new AsyncRouterChannelClient();
    }
}
