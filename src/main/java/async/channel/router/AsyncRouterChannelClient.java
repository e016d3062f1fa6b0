package async.channel.router;

import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;

/**
 * Carries a route's connections through its sub-client to the address the
 * route gives, or to its own configured address when none is given.
 */
final class AsyncRouterChannelClient extends AsyncSubChannelClient
{
    @Override
    public AsyncConnectOp connect(Runnable onComplete, String destination)
    {
        return subClient.connect(onComplete, destination == null ? address : destination);
    }

    @Override
    public String toString()
    {
        return subClient + (address != null ? ":" + address : "") + " -> Router";
    }
}
