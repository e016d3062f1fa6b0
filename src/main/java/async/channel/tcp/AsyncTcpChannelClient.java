/*
 * Opens outgoing TCP connections without blocking. connect only builds a ConnectOp; start parses
 * "host:port", opens a non-blocking socket and tries to connect. If the connect finishes at once,
 * finish runs; otherwise the op registers itself with the dispatcher for OP_CONNECT, and run
 * completes the connect when the select fires. finish wraps the socket in an AsyncTcpChannel and
 * completes with 0, while fail closes any opened socket and completes with the status given. Every
 * op shares the client's dispatcher and reports its executor.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncConnectOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Makes non-blocking TCP connections to "host:port" addresses.
 */
public class AsyncTcpChannelClient extends AsyncChannelClient {
    private static Logger       log = Logger.getLogger(AsyncTcpChannelClient.class.getName());

    private AsyncDispatcher     dispatcher;

    /**
     * The op is its own select callback: the dispatcher calls run once OP_CONNECT is ready or the
     * select ends.
     */
    class ConnectOp extends AsyncConnectOp implements Runnable {
        private String          destination;
        private SocketChannel   socketChannel;
        /**
         * This stays null unless the connect was still pending when start ran.
         */
        private AsyncOp         selectOp;

        ConnectOp(Runnable completeCallback, String destination) {
            super(completeCallback);
            this.destination= destination;
        }
        public void start() {
            try {
                // The split is at the last colon, so "example.org:8080" gives the host
                // "example.org" and the port 8080. A destination without a colon makes
                // substring(0, -1) throw, and the catch below turns that into -1.
                int colon= destination.lastIndexOf(':');
                InetSocketAddress address= new InetSocketAddress(destination.substring(0, colon),
                        Integer.parseInt(destination.substring(colon + 1)));
                socketChannel= SocketChannel.open();
                socketChannel.configureBlocking(false);
                // true means the connection is already made, so no select is armed.
                if (socketChannel.connect(address)) {
                    finish();
                } else {
                    // The connect completes when the dispatcher sees OP_CONNECT
                    selectOp= dispatcher.select(this, socketChannel, SelectionKey.OP_CONNECT);
                    selectOp.start();
                }
            } catch (Exception exc) {
                log.log(Level.WARNING, "Failed to connect to {0}: {1}",
                        new Object[] {destination, exc.toString()});
                fail(-1);
            }
        }
        public void cancel() {
            // Before a select is armed, or after an immediate connect, cancel does nothing.
            if (selectOp != null)
                selectOp.cancel();
        }
        public Executor executor() {
            return dispatcher.executor();
        }
        public void run() {
            // A failed or cancelled select passes its own status on, for example -2, which
            // AsyncStatus names "cancelled".
            if (selectOp.status() < 0) {
                fail(selectOp.status());
                return;
            }
            try {
                // A refused or failed connect surfaces here as an IOException and completes with
                // -1.
                socketChannel.finishConnect();
                finish();
            } catch (IOException exc) {
                log.log(Level.WARNING, "Failed to connect to {0}: {1}",
                        new Object[] {destination, exc.toString()});
                fail(-1);
            }
        }
        private void finish() {
            log.log(Level.FINE, "connected to {0}", destination);
            // The channel is built only after the connect is made, because its readable side reads
            // the socket's addresses.
            connected= new AsyncTcpChannel(dispatcher, socketChannel);
            complete(0);
        }
        private void fail(int status) {
            try {
                // socketChannel is still null when parsing failed before the socket was opened.
                if (socketChannel != null)
                    socketChannel.close();
            } catch (IOException exc) {
                log.log(Level.FINER, "{0}", exc.toString());
            }
            complete(status);
        }
    }

    /**
     * This is package-private; clients are created through AsyncTcpChannelClientFactory, which
     * supplies the dispatcher.
     */
    AsyncTcpChannelClient(AsyncDispatcher dispatcher) {
        this.dispatcher= dispatcher;
    }

    /**
     * @param destination <host>:<port>
     */
    public AsyncConnectOp connect(Runnable completeCallback, String destination) {
        return new ConnectOp(completeCallback, destination);
    }

    /**
     * The TCP client reads nothing from its configuration element.
     */
    public void initialize(Element configuration, Map<String, Object> objmap)
            throws XMLConfigurationException {
    }

    @Override
    public String toString() {
        return "TCP";
    }
}
