/*
 * Each sub-channel accepted by the base class's loop gets a ReadHeaderOp, kept in readers, that
 * reads the opening bytes under a timeout and classifies them in parseBuffer. Its completion,
 * onReadHeaderComplete, picks a binding from the flags and offers the replay channel to the
 * matching listener, or closes it when none exists. listen admits only null, "*", "websocket" or
 * "http", the last rewritten to "*", and initialize reads the timeout and minBytes settings.
 */
package async.channel.http;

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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Reads the start of each accepted connection and hands it, replayed, to
 * the listener bound to "*" if it looks like an HTTP request, or to the
 * listener bound to "websocket" if it looks like a WebSocket handshake.
 * Other connections go to the listener with a null binding, if any.
 */
public class AsyncHTTPFilterChannelService extends AsyncMultiplexedChannelService {
  private static final Logger log = Logger.getLogger(AsyncHTTPFilterChannelService.class.getName());
  
  // Bindings that accepted connections are dispatched to.
  private static final String HTTP_BINDING = "*";
  /**
   * Alias accepted by listen and rewritten to "*" before the binding check.
   */
  private static final String ALT_HTTP_BINDING = "http";
  private static final String WEBSOCKET_BINDING = "websocket";

  // When min is > 0, if there is no match after min # of bytes, treat
  // the connection as not HTTP.
  private static final int DEFAULT_MIN_REQUEST_LINE_BYTES = 0;
  private static final long DEFAULT_READHEADER_TIMEOUT = 30 * 1000L;
  
  /**
   * Leaving both flags false sends the connection to the null binding.
   */
  class ReadHeaderOp extends AsyncTimeoutReadAndReplayOp implements Runnable {

    private final Charset charset = Charset.forName("ASCII");
    private boolean isHttp = false;
    private boolean isWebsocket = false;

    ReadHeaderOp(AsyncChannel channel) {
      // Java forbids passing this to a super constructor call, so the completion starts null and
      // is set to this op next; readHeaderTimeout is read here, at construction.
      super(null, AsyncHTTPFilterChannelService.this.dispatcher, readHeaderTimeout, channel);
      completion(this);
    }
    
    private boolean isHttp() { return isHttp; }

    private boolean isWebsocket() { return isWebsocket; }
    
    protected void parseBuffer(ByteBuffer buffer)
        throws BufferUnderflowException {
      // Decoding consumes the buffer's remaining bytes, but the limit() used below is unchanged.
      String s = charset.decode(buffer).toString();
      String[] r = s.split("\\s");
      // The third whitespace-separated token decides: "GET / HTTP/1.1\r\nHost: a" splits into GET,
      // /, HTTP/1.1, and so on, so r[2] matches and the header is then checked for WebSocket.
      if (r.length >= 3 && r[2].matches("HTTP/\\d\\.\\d")) {
        if ( checkWebsocket(s) )
          isWebsocket = true;
        else {
          AsyncHTTPFilterChannelService.log.log(Level.FINER, "matched HTTP header: {0} {1} {2}", r);
          isHttp = true;
        }
      } else if (minRequestLineBytes > 0 && buffer.limit() > minRequestLineBytes) {
        AsyncHTTPFilterChannelService.log.finest("no HTTP header found: no match after min # bytes");
        isHttp = false;
      } else if (r.length <= 3 && s.indexOf('\n') < 0) {
        throw new BufferUnderflowException();
      } else {
        AsyncHTTPFilterChannelService.log.finest("no HTTP header found: failed request line match");
        isHttp = false;
      }
    }

    /**
     * A User-Agent or Accept header makes the request plain HTTP even if a key header is present;
     * with neither those nor a key, e.g. "GET /c HTTP/1.1\r\nHost: h\r\n", it throws as
     * incomplete.
     */
    private boolean checkWebsocket(final String header)
        throws BufferUnderflowException {
      if (header.indexOf("User-Agent: ") > 0 || header.indexOf("Accept: ") > 0)
        return false;
      else if (header.indexOf("Sec-WebSocket-Key:") > 0 || header.indexOf("Sec-WebSocket-Key1:") > 0)
        return true;
      else
        throw new BufferUnderflowException();
    }

    public void run() { onReadHeaderComplete(this); }
  }
  
  /**
   * Read as each ReadHeaderOp is built, so a new value affects only later connections.
   */
  private long readHeaderTimeout = DEFAULT_READHEADER_TIMEOUT;
  // When min is > 0, if there is no match after min # of bytes, treat
  // the connection as not HTTP.
  private int minRequestLineBytes = DEFAULT_MIN_REQUEST_LINE_BYTES;
  /**
   * Header reads in progress; each is added in subChannelAccepted and removed when its completion
   * runs.
   */
  private ArrayList<ReadHeaderOp> readers = new ArrayList<ReadHeaderOp>();
  
  public AsyncHTTPFilterChannelService(Runnable completion) {
    super(completion);
  }
  
  /**
   * HTTP is checked before WebSocket; with neither flag set the binding stays null, which selects
   * the listener for other traffic.
   */
  private synchronized void onReadHeaderComplete(ReadHeaderOp op) {
    readers.remove(op);
    String binding = null;
    if ( op.isHttp() ) {
      binding = HTTP_BINDING;
    } else if ( op.isWebsocket() ) {
      binding = WEBSOCKET_BINDING;
    }
    log.log(Level.FINE, "selected binding: {0}", binding);
    // No properties are attached; a false return means no listener has that binding, so the
    // connection is closed rather than left open.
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
  protected boolean subChannelAccepted(AsyncChannel subChannel) {
    // From here the read op owns the channel; returning true keeps the base class from closing it.
    ReadHeaderOp readOp = new ReadHeaderOp(subChannel);
    if (readers.add(readOp)) {
      readOp.start();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public AsyncListenOp listen(Runnable completion, String binding) {
    // E.g. "http" becomes "*", while "ftp" fails the next check and yields null.
    if (binding != null && binding.equals(ALT_HTTP_BINDING)) { binding = HTTP_BINDING; }
    if (!(binding == null || binding.equals(HTTP_BINDING) || binding.equals(WEBSOCKET_BINDING))) { return null; }
    return new AsyncConcurrentSubChannelService.ListenOp(completion, binding);
  }
  
  @Override
  public void initialize(Element e, Map<String, Object> openObjects)
      throws XMLConfigurationException {
    super.initialize(e, openObjects);
    String v;
    
    // If present, the timeout must parse as a long or configuration fails; if absent, the default
    // stays.
    v = XMLConfigurationUtils.getUniqueElementText(e, "timeout");
    if (v != null) {
      try {
        readHeaderTimeout = Long.parseLong(v);
      } catch (NumberFormatException x) {
        log.log(Level.INFO, "Invalid timeout value: {0}", v);
        throw new XMLConfigurationException("Invalid timeout value: " + v, e);
      }
    }
    
    // When min is > 0, if there is no match after min # of bytes, treat
    // the connection as not HTTP.
    v = XMLConfigurationUtils.getUniqueElementText(e, "minBytes");
    // Parsed the same way as an int; 0 or less disables the early non-HTTP cutoff in parseBuffer.
    if (v != null) {
      try {
        minRequestLineBytes = Integer.parseInt(v);
      } catch (NumberFormatException x) {
        log.log(Level.INFO, "Invalid minBytes value: {0}", v);
        throw new XMLConfigurationException("Invalid minBytes value: " + v, e);
      }
    }
  }
  
  /**
   * E.g. a sub-service printing "tcp" with sub-binding "443" gives "tcp:443 <- HTTPFilter"; a null
   * sub-binding drops the ":" part.
   */
  public String toString() {
    return subService + (subBinding != null ? ":" + subBinding : "") + " <- HTTPFilter";
  }
}
