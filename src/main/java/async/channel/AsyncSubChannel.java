package async.channel;

import java.io.IOException;

/**
 * A channel layered over another channel.
 */
public class AsyncSubChannel implements AsyncChannel {

  protected AsyncChannel subChannel;

  public AsyncSubChannel(AsyncChannel subChannel) {
    this.subChannel = subChannel;
  }

  public AsyncReadableByteChannel input() { return subChannel.input(); }
  public AsyncWritableByteChannel output() { return subChannel.output(); }
  public void close() throws IOException { subChannel.close(); }
  public boolean isOpen() { return subChannel.isOpen(); }
}
