package proxy;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;
import async.channel.AsyncConnectOp;
import async.channel.AsyncListenOp;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connector uses a server channel listen for client connections (accept) and
 * then instantiates/connects a client to an address.
 *
 * Using a channel service listen to accept incoming connections,
 * creates a connected client and returns it to the caller.
 * 
 * The server and client channels can be any implementation.
 * 
 * To make this work, a service is created and a channel is given. A listen
 * is issued on the service. As soon as a connection is completed, another
 * channel is created on the client provided and connected out to an
 * address.
 *
 * The user connects the streams. ie the user gets two streams, one from
 * the server side and one from the client side. They can be used read or write.
 *
 * If the outbound connect fails, the accepted channel is closed.
 */

public class Connector implements Runnable {

    /**
     * One accept-then-connect cycle. It waits for one inbound channel, connects an outbound
     * channel to the resolved address and, on success, pairs them in a Connection.
     */
    public class CreateConnectionOp extends AsyncOp {

        private AsyncAcceptOp acceptOp;
        private AsyncConnectOp connectOp;
        private Connection connection;

        public CreateConnectionOp(Runnable runnable) {
            super(runnable);
            connection = null;
        }

        /**
         * Null until the outbound connect succeeds, and stays null if any step fails.
         */
        public final Connection result() {
            return connection;
        }

        @Override
        public final void start() {
            log.finer("accepting connection");
            // Each op issues a single accept on the shared listener, so a new op is needed for
            // every further connection.
            acceptOp = listener.accept(
                    new Runnable() {

                        public void run() {
                            onAccepted();
                        }
                    });
            acceptOp.start();
        }

        @Override
        public final void cancel() {
            log.finest("");
            // Either field may be null, before its step begins or after it finishes.
            if (acceptOp != null) {
                acceptOp.cancel();
            }
            if (connectOp != null) {
                connectOp.cancel();
            }
        }

        @Override
        public final Executor executor() {
            return listener.executor();
        }

        private void onAccepted() {
            // Failed initial accept
            if (acceptOp.status() < 0) {
                int status = acceptOp.status();
                log.log(Level.FINE, "accept failed: {0}", AsyncStatus.toString(acceptOp.status()));
                acceptOp = null;
                complete(status);
            } // Unexpected null initial accept
            else if (acceptOp.result() == null) {
                log.severe("ERROR: Accepted connection without valid channel");
                // -8 marks an accept that reported success but gave no channel.
                complete(-8);
                acceptOp = null;
            } else {
                // The first two-element property keyed PROPERTY_ADDRESS overrides defaultAddress.
                // Entries of any other length are ignored.
                String address = defaultAddress;

                // Extract the address if possible and set all channel props.
                Vector<String[]> props = acceptOp.getProperties();
                if (props != null) {
                    for (String[] prop : props) {
                        if (prop.length == 2 && prop[0].equals(PROPERTY_ADDRESS)) {
                            address = prop[1];
                            break;
                        }
                    }

                    // The caller may have provided more details in the properties.
                    if (props.size() > 0) {
                        // All accept properties, including the address entry, go to the client
                        // before it connects. An empty list is not passed on.
                        client.setProperties(props);
                    }
                }
                // This is the initial connect
                log.log(Level.FINE, "connecting client to {0}", address);
                // A null address, with no default and no property, is only warned about; the
                // connect is still attempted.
                if (address == null) {
                    log.warning("Warning: Attempting connection with no client address specified");
                }
                connectOp = client.connect(
                        new Runnable() {

                            public void run() {
                                onConnected();
                            }
                        },
                        address);
                if (connectOp == null) {
                    closeAccepted();
                    complete(-5);  // Oh great, we can't create a channel...
                } else {
                    // start may call onConnected before it returns, so connectOp must already be
                    // assigned when this runs.
                    connectOp.start();  // This could be a quick, non async, op, just hold on!
                }
            }
        }

        /** Closes the accepted channel when no connection is made for it. */
        private void closeAccepted() {
            try {
                acceptOp.result().close();
            } catch (IOException e) {
                log.log(Level.INFO, "close() exception:\n {0}", e.toString());
            }
        }

        private void onConnected() {
            int status = 0;

            if (connectOp.status() < 0) {
                log.log(Level.FINE, "connect failed: {0}", AsyncStatus.toString(connectOp.status()));
                status = connectOp.status();
                try {
                    // The accepted channel is closed so the inbound side is not left open without
                    // a peer.
                    acceptOp.result().close();
                } catch (IOException e) {
                    log.log(Level.INFO, "close() exception:\n {0}", e.toString());
                }
            } else if (connectOp.result() == null) {
                log.severe("ERROR: Connected without valid channel.");
                status = -8;
                closeAccepted();
            } else {
                // Create the connection
                synchronized (monitor) {
                    // Ids run from 1 to Integer.MAX_VALUE, then wrap to 1 again (reset to 0, then
                    // pre-incremented).
                    if (Connector.nextConnectionId == Integer.MAX_VALUE) {
                        Connector.nextConnectionId = 0;
                    }
                    // The Connection is created but not started here, and has no completion
                    // runnable.
                    connection = new Connection(executor(),
                            null,
                            acceptOp.result(),
                            connectOp.result(),
                            ++Connector.nextConnectionId);
                }
            }

            // Both ops are dropped before complete, so a later cancel does nothing.
            connectOp = null;
            acceptOp = null;
            complete(status);
        }
    }
    private static final Logger log = Logger.getLogger(Connector.class.getName());
    public static final String PROPERTY_ADDRESS = "connector.address";
    private static final Object monitor = new Object();
    private static long nextConnectionId = 0;
    private AsyncListenOp listener;
    private AsyncChannelClient client;
    private String defaultAddress;

    /**
     * Creates a connector.
     *
     * @param service   The service to use for accepting connections on.
     * @param listenAddress The address/port to listen on.
     * @param client        A client to use for making outbound connections.
     * @param defaultAddress    The default client address (service and port).
     *                          This can be overriden by associated properties
     *                          with an accept (connection).
     */
    public Connector(AsyncChannelService service, String listenAddress, AsyncChannelClient client, String defaultAddress) {
        // Create a servers to listen for a connection.
        listener = service.listen(this, listenAddress);
        this.client = client;
        this.defaultAddress = defaultAddress;

        // Listening begins in the constructor. The connector itself is the listen callback, and
        // its run does nothing.
        listener.start();
    }

    public final Executor executor() {
        return listener.executor();
    }

    public CreateConnectionOp createConnection(Runnable runnable) {
        return new CreateConnectionOp(runnable);
    }

    public void run() {
    }

    public void stop() {
        listener.cancel();
    }

    public void start() {
        listener.start();
    }
}
