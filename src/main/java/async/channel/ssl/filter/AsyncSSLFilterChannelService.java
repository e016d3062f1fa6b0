/*
 * Sorts incoming connections by their first bytes. Each channel accepted from the sub-service gets
 * a ReadHelloOp, which is a timed read whose bytes can be replayed. parseBuffer decides from three
 * bytes whether the connection opens with an SSL/TLS hello. When the op completes,
 * onReadHelloComplete passes the replay channel, with the bytes already read placed back in front,
 * to the listener started for "ssl" or for the null binding through addAcceptedToListener. If no
 * such listener exists, it closes the channel. The timeout comes from an optional timeout element
 * and is read each time an op is built.
 */
package async.channel.ssl.filter;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.mulitplex.AsyncMultiplexedChannelService;
import async.channel.util.AsyncTimeoutReadAndReplayOp;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Reads the start of each accepted connection and hands it, replayed, to
 * the listener bound to "ssl" if it starts with an SSL/TLS client hello.
 * Other connections go to the listener with a null binding, if any.
 */
public class AsyncSSLFilterChannelService extends AsyncMultiplexedChannelService {
  private static final Logger log = Logger.getLogger(AsyncSSLFilterChannelService.class.getName());

  private static final String SSL_BINDING = "ssl";
  /**
   * The default read timeout, 30 * 1000, applies when the configuration has no timeout element.
   */
  private static final long DEFAULT_READHELLO_TIMEOUT = 30 * 1000L;

  class ReadHelloOp extends AsyncTimeoutReadAndReplayOp implements Runnable {

    /**
     * This stays false unless parseBuffer has seen three bytes, so an op that completes before
     * classifying anything sends its channel to the null binding.
     */
    private boolean isSsl = false;

    ReadHelloOp(AsyncChannel channel) {
      // The callback is null because the op acts as its own completion and sets itself right after
      // this call. The dispatcher is the one that initialize looked up, so ops can only be built
      // after configuration.
      super(null, AsyncSSLFilterChannelService.this.dispatcher, readHelloTimeout, channel);
      completion(this);
    }

    /**
     * A TLS record starts with the handshake type 22 and major version 3; an
     * SSLv2 client hello starts with a two-byte length with the top bit set
     * and the message type 1.
     */
    protected void parseBuffer(ByteBuffer buffer)
        throws BufferUnderflowException {
      // Fewer than three bytes cannot be classified, so an underflow is signalled instead of a
      // guess.
      if (buffer.remaining() < 3) {
        throw new BufferUnderflowException();
      }
      byte b0 = buffer.get(0), b1 = buffer.get(1), b2 = buffer.get(2);
      // Bytes are signed, so the & 0x80 tests the top bit even for negative values. 16 03 01 gives
      // a TLS record (true). 80 2E 01 gives an SSLv2 hello (true). "GET" is 47 45 54, where b0 is
      // not 0x16 and its top bit is clear, so it gives false.
      isSsl = (b0 == 0x16 && b1 == 3) || ((b0 & 0x80) != 0 && b2 == 1);
      log.log(Level.FINER, "SSL hello: {0}", isSsl);
    }

    public void run() { onReadHelloComplete(this); }
  }

  private long readHelloTimeout = DEFAULT_READHELLO_TIMEOUT;

  public AsyncSSLFilterChannelService(Runnable completion) {
    super(completion);
  }

  /**
   * This method and addAcceptedToListener both lock the service, so hand-offs are serialized with
   * listeners starting and cancelling.
   */
  private synchronized void onReadHelloComplete(ReadHelloOp op) {
    String binding = op.isSsl ? SSL_BINDING : null;
    log.log(Level.FINE, "selected binding: {0}", binding);
    // No properties are passed. The result is false when no listener is started for the chosen
    // binding, and the replayed channel is then closed so that it is not left open.
    if (!addAcceptedToListener(binding, op.getReplayChannel(), null)) {
      log.finer("no listener for selected binding");
      try {
        op.getReplayChannel().close();
      } catch (IOException e) {
        log.log(Level.FINER, "{0}", e.toString());
      }
    }
  }

  @Override
  protected synchronized boolean subChannelAccepted(AsyncChannel subChannel) {
    // The channel is handed on later, from the op's completion, so acceptance is reported at once.
    new ReadHelloOp(subChannel).start();
    return true;
  }

  @Override
  public AsyncListenOp listen(Runnable completion, String binding) {
    // Only the two bindings that the filter can select are served; any other binding gets null.
    if (!(binding == null || binding.equals(SSL_BINDING))) { return null; }
    return new AsyncConcurrentSubChannelService.ListenOp(completion, binding);
  }

  @Override
  public void initialize(Element e, Map<String, Object> openObjects)
      throws XMLConfigurationException {
    // The superclass runs first, which configures the sub-service and finds the dispatcher that
    // ReadHelloOp needs.
    super.initialize(e, openObjects);
    String v = XMLConfigurationUtils.getUniqueElementText(e, "timeout");
    if (v != null) {
      try {
        // The value is stored as given, with no unit conversion, and passed to every later
        // ReadHelloOp. A value that is not a long fails configuration.
        readHelloTimeout = Long.parseLong(v);
      } catch (NumberFormatException x) {
        log.log(Level.INFO, "Invalid timeout value: {0}", v);
        throw new XMLConfigurationException("Invalid timeout value: " + v, e);
      }
    }
  }

  public String toString() {
    // The ":binding" suffix appears only when a sub-binding was configured.
    return subService + (subBinding != null ? ":" + subBinding : "") + " <- SSLFilter";
  }
}
