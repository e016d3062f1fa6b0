/*
 * Creates a new AsyncWebsocketChannelService bound to the given notifier and logs the created
 * class name at FINEST; initialize is not called here, so the caller must run it.
 */
package async.channel.websocket;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import java.util.logging.Logger;

public class AsyncWebsocketChannelServiceFactory
    implements AsyncChannelServiceFactory
{
    public AsyncChannelService newInstance(Runnable n)
    {
        AsyncWebsocketChannelService s =
            new AsyncWebsocketChannelService(n);

        Logger.getLogger(getClass().getName()).finest("created " 
                    + s.getClass().getCanonicalName());
        return s;
    }
}
