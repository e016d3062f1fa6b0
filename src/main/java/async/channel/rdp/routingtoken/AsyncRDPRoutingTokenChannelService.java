package async.channel.rdp.routingtoken;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import common.InternalId;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class AsyncRDPRoutingTokenChannelService extends AsyncConcurrentSubChannelService {
  
  /** States for possible outcomes of routing token search. */
  enum TokenParseStatus {
    /** Successfully discovered a routing token */
    DISCOVERED,
    /** Found an 'mstshash' cookie instead of a routing token. */
    DISCOVERED_MSTSHASH,
    /** Unable to find a routing token */
    NOT_DISCOVERED
  }

  private static final Logger log = Logger.getLogger(AsyncRDPRoutingTokenChannelService.class.getName());
  
  private static final long DEFAULT_TIMEOUT = 30 * 1000L;
  
  public final class ReadTokenOp extends AsyncTimeoutReadAndReplayOp implements Runnable {
    
    public final class RDPRoutingToken {
      private static final int CARRIAGE_RETURN = '\r';
      private static final int LINE_FEED = '\n';
      private static final int LENGTH_OFFSET = 2;    // offset in bytes into the routing token where the token string length should be found
      private static final int TOKEN_OFFSET = 11;    // bytes into the token string where the actual token value should be

      private String address = null;
      private String port    = null;
      private TokenParseStatus tokenParseStatus = TokenParseStatus.NOT_DISCOVERED;

      /**
       * Extract RDP routing token from a ByteBuffer.
       * @throws BufferUnderflowException if the buffer doesn't contain the entire token. The buffer
       * contains the full token when the length in the token matches the size of the ByteBuffer.
       * @throws IndexOutOfBoundsException if the desired token extends beyond the end of the ByteBuffer,
       * indicating that is is unlikely all the needed data is present.
       */
      public void read(ByteBuffer buffer)
          throws BufferUnderflowException, IndexOutOfBoundsException {
        ByteBuffer tmp = buffer.duplicate();
        tmp.position(LENGTH_OFFSET);
        short length = tmp.getShort();
        if(tmp.limit() == length){
          // The token may be followed by other data, so the end of the token has to be searched for.
          int carriageReturnOffset = discoverEndOfTokenOffset(tmp, length);
          // if no carriage return was found, then there is no point trying to continue
          if(carriageReturnOffset == -1) {
            AsyncRDPRoutingTokenChannelService.log.warning("Failed to find an RDP routing token");
            return;
          }
          // Return buffer to the token and then limit the length to the discovered end of the token, allowing
          // for the token to be extracted between the offset and limit positions
          tmp.position(TOKEN_OFFSET);
          tmp.limit(carriageReturnOffset+1);
          this.tokenParseStatus = parseToken(tmp.slice());  // slice gets the bytes within the bounds
        }
        else {
          throw new BufferUnderflowException();
        }
      }

      /**
       * Search for the CR/LF sequence indicating the end of the token.
       * @param buffer Buffer to search through for the CR
       * @param expectedEnd the position at which the search stops
       * @return Offset of the last token byte before the CR/LF sequence, or -1 if none was found
       */
      private int discoverEndOfTokenOffset(ByteBuffer buffer, final int expectedEnd) {
        buffer.position(TOKEN_OFFSET);
        int carriageReturnOffset = -1;
        while (buffer.position() < expectedEnd) {
          // get() advances the position past the byte it looked at.
          if (buffer.get() == CARRIAGE_RETURN) {
            // a CR at the very end can't be followed by a LF
            if (buffer.position() >= expectedEnd) {
              AsyncRDPRoutingTokenChannelService.log.finest("Found no token, but did find a carriage return at the end of the ByteBuffer. Missing data?");
              continue;
            }
            if (buffer.get() == LINE_FEED) {
              // Position is now past the LF; step back over LF and CR to the last token byte.
              carriageReturnOffset = buffer.position() - 3;
              break;
            }
          }
        }
        return carriageReturnOffset;
      }
      
      private TokenParseStatus parseToken(final ByteBuffer buffer) {
        String str;

        try {
          str = Charset.forName("ASCII").decode(buffer).toString();
        
          if(str.contains("mstshash")){
            AsyncRDPRoutingTokenChannelService.log.log(Level.FINE, "No routing token found, instead found: {0}. This is likely an intial packet sent prior to session redirection", str);
            return TokenParseStatus.DISCOVERED_MSTSHASH;
          }

          // Routing Token is of the form Cookie: msts=2958445760.3389
          final String ipsAndPorts = str.split("msts=")[1]; // will be '2958445760.3389'
          final String [] parts = ipsAndPorts.split("\\.");
          final long ipDec = Long.parseLong(parts[0]);
          final int portDec = Integer.parseInt(parts[1]);

          this.address = convertDecimalToIPAddress(ipDec);
          this.port = convertDecimalToPort(portDec);
          AsyncRDPRoutingTokenChannelService.log.log(Level.FINE, "Found routing token: {0}", str);
          return TokenParseStatus.DISCOVERED;
        }
        catch (Exception e){
          AsyncRDPRoutingTokenChannelService.log.log(Level.WARNING, "RDP routing token could not be parsed:\n {0}", e.toString());
          return TokenParseStatus.NOT_DISCOVERED;
        }
      }

      private String convertDecimalToIPAddress(final long ipAddressDecimal) {
        final long octet_1 = (ipAddressDecimal & 0xff);
        final long octet_2 = (ipAddressDecimal >> 8  & 0xff);
        final long octet_3 = (ipAddressDecimal >> 16 & 0xff);
        final long octet_4 = (ipAddressDecimal >> 24 & 0xff);

        return octet_1 + "." + octet_2 + "." + octet_3 + "." + octet_4;
      }

      private String convertDecimalToPort(final int portDecimal) {
        // Swap the two bytes of the port number.
        return "" + (portDecimal >> 8 | (portDecimal & 0xff) << 8 );
      }

      public String getConnectionString() {
        return address + ":" + port;
      }

      public TokenParseStatus getTokenParseStatus() {
        return tokenParseStatus;
      }

    }
    
    private RDPRoutingToken routingToken;

    public ReadTokenOp(AsyncChannel channel) {
      super(null, AsyncRDPRoutingTokenChannelService.this.dispatcher, readTokenTimeout, channel);
      completion(this);
    }

    /**
     * @throws BufferUnderflowException if the buffer doesn't contain the
     * entire token.
     */
    @Override
    protected void parseBuffer(ByteBuffer buffer)
        throws BufferUnderflowException {
      routingToken = this.new RDPRoutingToken();
      try {
        routingToken.read(buffer);
      }
      catch (IndexOutOfBoundsException | IllegalArgumentException e){
        AsyncRDPRoutingTokenChannelService.log.log(Level.FINE, "Parsing buffer:\n {0}", e.toString());
        throw new BufferUnderflowException();
      }
    }

    public void run() {
      AsyncRDPRoutingTokenChannelService.this.onReadTokenComplete(this);
    }
  }
  
  private final ArrayList<ReadTokenOp> readers = new ArrayList<ReadTokenOp>();
  
  private ListenOp listener;

  private long readTokenTimeout = DEFAULT_TIMEOUT;
  private AsyncDispatcher dispatcher;
  private boolean requireToken = true;

  public AsyncRDPRoutingTokenChannelService(Runnable completion) {
    super(completion);
  }

  @Override
  protected boolean cancelListener(AsyncConcurrentSubChannelService.ListenOp listener) {
    this.listener = null;
    return true;
  }
  
  @Override
  protected boolean startListener(AsyncConcurrentSubChannelService.ListenOp listener) {
    if (this.listener != null) {
      return false;
    }
    this.listener = listener;
    return true;
  }
  
  @Override
  protected boolean subChannelAccepted(AsyncChannel subChannel) {
    if (listener == null) {
      // Listener stopped.
      return false;
    }
    // For each connection that has been accepted by my subChannel...
    ReadTokenOp readTokenOp = new ReadTokenOp(subChannel);
    if (readers.add(readTokenOp)) {
      readTokenOp.start();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public AsyncListenOp listen(Runnable completion, String binding) {
    listener = new ListenOp(completion, binding);
    return listener;
  }
  
  public synchronized void onReadTokenComplete(ReadTokenOp readTokenOp) {
    AsyncChannel channel = readTokenOp.getReplayChannel();
    readers.remove(readTokenOp);
    ReadTokenOp.RDPRoutingToken routingToken = readTokenOp.routingToken;
    if (listener == null) {
      // Listener stopped while the token was read: drop the connection.
      try {
        channel.close();
      } catch (IOException e) {
        log.log(Level.FINE, "close() exception:\n {0}", e.toString());
      }
    } else if (routingToken != null) {
      TokenParseStatus status = routingToken.getTokenParseStatus();
      if(status == TokenParseStatus.DISCOVERED){
        log.log(Level.FINE, "Attempting connection to: {0}", routingToken.getConnectionString());
        // connect to the IP
        final Vector<String[]> props = new Vector<String[]>();
        props.add(new String[]{"connector.address", routingToken.getConnectionString()});
        listener.pendingAccepted(channel, props);
      }
      // no usable token: use the default address unless a token is required
      else if(!requireToken || status == TokenParseStatus.DISCOVERED_MSTSHASH){
        log.fine("Attempting connection to default client address");
        listener.pendingAccepted(channel, null);
      }
      else { 
        try {
          log.fine("Dropping connection");
          channel.close();
        } catch (IOException e) {
          log.log(Level.FINE, "close() exception:\n{0}", e.toString());
        }
      } 
    } else if (!requireToken) {
        log.fine("Attempting connection to default address");
        listener.pendingAccepted(channel, null);
    } else {
        try {
          log.fine("Dropping connection");
          channel.close();
        } catch (IOException e) {
          log.log(Level.FINE, "close() exception:\n {0}", e.toString());
        }
    }
  }

  @Override
  public void initialize(Element element, Map<String, Object> context)
      throws XMLConfigurationException {
    super.initialize(element, context);
    dispatcher = (AsyncDispatcher)context.get(InternalId.DISPATCHER);
    if (dispatcher == null) {
      throw new XMLConfigurationException("Internal error: Can't find dispatcher. What have you done?", element);
    }
    String timeout = XMLConfigurationUtils.getUniqueElementText(element, "timeout");
    if (timeout != null) {
      try {
        this.readTokenTimeout = Long.parseLong(timeout);
      } catch (NumberFormatException x) {
        log.log(Level.FINE, "Invalid timeout value: {0}", timeout);
        throw new XMLConfigurationException("Invalid timeout value: " + timeout, element);
      }
    }
    String requiredToken = XMLConfigurationUtils.getUniqueElementText(element, "requireToken");
    if (requiredToken != null) {
      this.requireToken = Boolean.parseBoolean(requiredToken);
    }
    
  }
  
  @Override
  public String toString() {
    return subService + (subBinding != null ? ":" + subBinding : "") + " <- RDPRoutingToken";
  }
}
