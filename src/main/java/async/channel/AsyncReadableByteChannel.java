/*
 * Creates asynchronous read operations over a caller's buffer and exposes identifier strings.
 */
package async.channel;

import java.nio.ByteBuffer;

public interface AsyncReadableByteChannel {
  AsyncReadOp read(Runnable completion, ByteBuffer buffer);

  String getID();
  String getIDDetails();
}
