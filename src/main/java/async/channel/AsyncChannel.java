package async.channel;

import java.io.IOException;

/**
 * A connected byte stream with a readable and a writable side.
 */
public interface AsyncChannel {
  AsyncReadableByteChannel input();
  AsyncWritableByteChannel output();

  void close() throws IOException;
  boolean isOpen();
}
