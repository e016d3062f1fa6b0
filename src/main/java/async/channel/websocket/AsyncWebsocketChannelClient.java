package async.channel.websocket;

import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;
import async.channel.AsyncWriteOp;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class AsyncWebsocketChannelClient extends AsyncSubChannelClient {

  private static final Logger log = Logger.getLogger(
        AsyncWebsocketChannelClient.class.getName());

  /**
   * Connects the sub client, then writes an 8-byte header before exposing the connection.
   */
  private final class ConnectOp
    extends AsyncConnectOp {

    // The sub channel connect op used to connect to the 'sub' channel which
    // is then wrapped by our 'data' channel
    private AsyncConnectOp subConnectOp;
    private AsyncWriteOp writeOp;


    /**
     * The sub connect op is created here but is only started by start().
     */
    ConnectOp(Runnable callback, String address) {
      super(callback);

      // Now, connect the sub channel.
      subConnectOp = subClient.connect(new Runnable() {

        public void run() {
          onConnectComplete();

        }
      }, address);

      writeOp = null;


    }



    public Executor executor() {
      return subConnectOp.executor();
    }

    public void start() {
      subConnectOp.start();
    }

    public void cancel() {
      subConnectOp.cancel();
      // No header write is pending before the connect completes
      if (writeOp != null) {
        writeOp.cancel();
      }
    }

    private void onConnectComplete() {

      // Check for error
      if (subConnectOp.status() < 0) {
        // Pass on the error
        complete(subConnectOp.status());
        return;
      }

      // Great, we are connected. Now, send the websocket header
      // downstream: the "WEBS" marker followed by the protocol name.

      // fetch the protocol name (if we have a protocol, empty otherwise)
      String protocol = "";

      // If several "websocket-protocol" options exist, the last one wins.
      Vector<String[]> options = AsyncWebsocketChannelClient.this.getProperties();

      if (options != null) {
        for (String[] option : options) {
          if (option.length == 2 && option[0].equals("websocket-protocol")) {
            protocol = option[1];
          }
        }
      }

      // Fixed "WEBS" marker that starts the header
      byte[] marker = {'W', 'E', 'B', 'S'};

      // Pad the AIP protocol name to four bytes
      if (protocol.equals("AIP"))
        protocol = protocol + " ";

      log.log(Level.FINEST, "Writing websocket header to the client");
      // The header is 4 marker bytes plus up to 4 protocol bytes, e.g. "WEBS" + "AIP ". A protocol
      // encoding to more than 4 bytes makes put throw BufferOverflowException.
      ByteBuffer buffer = ByteBuffer.allocate(8);
      buffer.put(marker);
      buffer.put(protocol.getBytes());
      // flip() limits the write to the bytes actually put, so a shorter protocol sends fewer than
      // 8 bytes.
      buffer.flip();
      writeOp = subConnectOp.result().output().write(
          new Runnable() {
            public void run() {
              onWriteComplete();
            }
      }, buffer);
      writeOp.start();
    }

    private void onWriteComplete() {
      if (writeOp.status() < 0) {
        // Close the connected sub channel and pass on the error
        try {
          subConnectOp.result().close();
        } catch (IOException e) {
          log.log(Level.FINE, "close() exception: {0}", e.toString());
        }
        complete(writeOp.status());
        return;
      }
      // Cleared so a cancel after completion does not touch the finished write.
      writeOp = null;

      // expose the newly connected sub channel for use by the next logical component
      connected = subConnectOp.result();
      // connected is set before complete(0) so the callback can read it.
      complete(0);
    }
  }

  // ///////////////////////////////////////////////////////////////////////
  // channel based methods
  // ///////////////////////////////////////////////////////////////////////



  public AsyncConnectOp connect(Runnable callback, String address) {
    return new ConnectOp(callback, address);
  }


  public void initialize(
    Element element,
    Map<String, Object> configuredObjects
  ) throws XMLConfigurationException {

    super.initialize(element, configuredObjects);
  }




  @Override
  public String toString() {

    return subClient + (address != null ? ":" + address : "") + " -> Websocket";
  }





}
