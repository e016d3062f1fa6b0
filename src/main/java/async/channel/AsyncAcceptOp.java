package async.channel;

import async.AsyncOp;

import java.util.Vector;

/**
 * Accepts one channel from a listener. The properties are name/value pairs
 * describing the accepted channel, e.g. the address to connect it to.
 */
public abstract class AsyncAcceptOp extends AsyncOp {

  protected AsyncChannel accepted;
  protected Vector<String[]> properties = new Vector<String[]>();

  public AsyncAcceptOp(Runnable completion) {
    super(completion);
  }

  public AsyncChannel result() { return accepted; }
  public Vector<String[]> getProperties() { return properties; }
}
