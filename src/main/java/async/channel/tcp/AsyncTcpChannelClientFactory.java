/*
 * Makes TCP channel clients that all share the dispatcher given to the factory, which carries
 * their connect selects and supplies their executor.
 */
package async.channel.tcp;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;
import async.dispatch.AsyncDispatcher;

public class AsyncTcpChannelClientFactory implements AsyncChannelClientFactory {
    private AsyncDispatcher dispatcher;

    public AsyncTcpChannelClientFactory(AsyncDispatcher dispatcher) {
        this.dispatcher= dispatcher;
    }
    public AsyncChannelClient newInstance() {
        return new AsyncTcpChannelClient(dispatcher);
    }
}
