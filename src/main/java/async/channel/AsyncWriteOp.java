package async.channel;

import async.AsyncOp;

import java.nio.ByteBuffer;

/**
 * Writes the remaining bytes of a buffer. Completes with the number of bytes
 * written, or a negative status.
 */
public abstract class AsyncWriteOp extends AsyncOp {

  protected ByteBuffer src;

  public AsyncWriteOp(Runnable completion, ByteBuffer src) {
    super(completion);
    this.src = src;
  }

  public ByteBuffer buffer() { return src; }
}
