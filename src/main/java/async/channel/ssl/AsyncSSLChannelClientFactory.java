package async.channel.ssl;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

import java.util.concurrent.Executor;

/**
 * The SSL client runs on the executor of its sub-client's operations, so the
 * executor given here is not needed by the clients it makes.
 */
public class AsyncSSLChannelClientFactory implements AsyncChannelClientFactory {
  public AsyncSSLChannelClientFactory( Executor executor ) {
  }

  public AsyncChannelClient newInstance() {
    return new AsyncSSLChannelClient();
  }
}
