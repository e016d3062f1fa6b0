package async.channel;

import async.AsyncOp;

/**
 * Listens on a binding of a service; each accept op takes one channel from it.
 */
public abstract class AsyncListenOp extends AsyncOp {

  public AsyncListenOp(Runnable completion) {
    super(completion);
  }

  public abstract AsyncAcceptOp accept(Runnable completion);
}
