package async.channel;

import async.AsyncOp;

import java.nio.ByteBuffer;

/**
 * Reads into the remaining space of a buffer. Completes with the number of
 * bytes read, or a negative status.
 */
public abstract class AsyncReadOp extends AsyncOp {

  protected ByteBuffer dst;

  public AsyncReadOp(Runnable completion, ByteBuffer dst) {
    super(completion);
    this.dst = dst;
  }

  public ByteBuffer buffer() { return dst; }
}
