/*
 * Creates asynchronous write operations from a caller's buffer and exposes identifier strings.
 */
package async.channel;

import java.nio.ByteBuffer;

public interface AsyncWritableByteChannel {
  AsyncWriteOp write(Runnable completion, ByteBuffer buffer);

  String getID();
  String getIDDetails();
}
