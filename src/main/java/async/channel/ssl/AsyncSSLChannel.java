/*
 * Wraps an already connected channel so that its input and output are both served by one
 * AsyncSSLEngineRWChannel, built from the given SSLEngine and the wrapped channel's own input and
 * output. Whether the channel is open, and closing it, are handled by the wrapped channel.
 */
package async.channel.ssl;

import async.channel.AsyncChannel;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncSubChannel;
import async.channel.AsyncWritableByteChannel;

import java.io.IOException;

import javax.net.ssl.SSLEngine;

public class AsyncSSLChannel extends AsyncSubChannel {
  
  /**
   * One object is returned by both input() and output(), so reads and writes share the same
   * engine.
   */
  private AsyncSSLEngineRWChannel rwChannel;

  AsyncSSLChannel( SSLEngine engine, AsyncChannel subChannel ) {
    super( subChannel );
    rwChannel = new AsyncSSLEngineRWChannel( engine, subChannel.input(), subChannel.output() );
  }
  
  @Override
  public void close() throws IOException {
    subChannel.close();
  }

  @Override
  public boolean isOpen() {
    return subChannel.isOpen();
  }
  
  @Override
  public AsyncReadableByteChannel input() {
    return rwChannel;
  }
  
  @Override
  public AsyncWritableByteChannel output() {
    return rwChannel;
  }

  @Override
  public String toString() {
    String cipherSuite = rwChannel.getEngine().getSession().getCipherSuite();
    // SSL_NULL_WITH_NULL_NULL is the suite name a session reports when none has been negotiated,
    // so in that case the string just ends with " via (SSL)".
    return subChannel+" via (SSL)"+(cipherSuite.equals("SSL_NULL_WITH_NULL_NULL")?"":" "+cipherSuite);
  }
}
