/*
 * Makes TCP channel services bound to the dispatcher fixed when the factory was built, giving each
 * service the completion runnable passed to newInstance.
 */
package async.channel.tcp;

import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

public class AsyncTcpChannelServiceFactory implements AsyncChannelServiceFactory {
    private AsyncDispatcher dispatcher;

    public AsyncTcpChannelServiceFactory(AsyncDispatcher dispatcher) {
        this.dispatcher= dispatcher;
    }
    public AsyncChannelService newInstance(Runnable completeCallback) {
        return new AsyncTcpChannelService(completeCallback, dispatcher);
    }
}
