package async.channel;

import async.AsyncOp;

/**
 * Connects one channel to an address.
 */
public abstract class AsyncConnectOp extends AsyncOp {

  protected AsyncChannel connected;

  public AsyncConnectOp(Runnable completion) {
    super(completion);
  }

  public AsyncChannel result() { return connected; }
}
