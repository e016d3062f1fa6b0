package async.channel;

import async.AsyncUptimeOp;

import config.xml.XMLConfiguredObject;

/**
 * A service that channels are accepted from, through listen ops on its bindings.
 */
public abstract class AsyncChannelService extends AsyncUptimeOp implements XMLConfiguredObject {

  public AsyncChannelService(Runnable completion) {
    super(completion);
  }

  public abstract AsyncListenOp listen(Runnable completion, String binding);
}
