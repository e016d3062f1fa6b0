/*
 * Implements TCP listening and accepting on top of an event dispatcher. listen() parses a bind
 * address into a ListenOp, and starting that op registers it in the shared listeners queue, opens
 * a non-blocking server socket and binds it, retrying briefly after a cancel. Each accept() builds
 * an AcceptOp whose OP_ACCEPT select calls run(), which accepts one socket, applies the TCP
 * options and wraps it as an AsyncTcpChannel. The options come from initialize(); reuseAddress is
 * read when a listener starts, and noDelay and keepAlive on each accepted socket. Outcomes are
 * reported through complete() as integer status codes.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannelService;
import async.channel.AsyncListenOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * A concrete implementation of an asynchronous TCP channel service
 */
public class AsyncTcpChannelService extends AsyncChannelService {
    private static Logger     log = Logger.getLogger(AsyncTcpChannelService.class.getName());
    
    /**
     * Supplies the select operations, executor and wakeup used by the service and by every nested
     * operation.
     */
    private AsyncDispatcher     dispatcher;
    /**
     * Defaults are true unless initialize() finds an overriding tcpOptions value.
     */
    private boolean             reuseAddress      = true;
    private boolean             noDelay           = true;
    private boolean             keepAlive         = true;
    /**
     * Holds ListenOps that have started and have not failed or been cancelled, so that the
     * service's cancel() can reach all of them; the concurrent queue allows cancel() to remove
     * entries while another thread iterates.
     */
    private ConcurrentLinkedQueue<ListenOp>
                                listeners         = new ConcurrentLinkedQueue<ListenOp>();
    
    class ListenOp extends AsyncListenOp {
        private InetSocketAddress     address;
        private ServerSocketChannel   serverSocketChannel;
        /**
         * Set by cancel() so that a later start() keeps retrying a bind that fails while the old
         * port is still held.
         */
        private boolean               cancelled= false;
        /**
         * Distinguishes a failed bind, which makes acceptSocket() throw, from a listener that was
         * never started or was cancelled, which makes it return null.
         */
        private boolean               bindFailed= false;
        
        
        
        /**
         * Accepts a single connection; it is the Runnable handed to the dispatcher's select, so
         * run() executes once the server socket is ready to accept or the select is cancelled.
         */
        class AcceptOp extends AsyncAcceptOp implements Runnable {
            AsyncOp     selectOp;
        
            public AcceptOp(Runnable completeCallback) {
                super(completeCallback);
                // The select uses the server socket held at the time accept() is called.
                selectOp = dispatcher.select(this, serverSocketChannel,
                    SelectionKey.OP_ACCEPT);
            }
            /**
             * Only arms the select; the accept itself happens later in run().
             */
            public final void start() {
                selectOp.start();
            }
            public final void cancel() {
                selectOp.cancel();
            }
            public final Executor executor() {
                return dispatcher.executor();
            }
            public void run() {
                SocketChannel   socketChannel= null;
                // Starts from the select's status, so a cancelled select (-2) reaches complete()
                // unchanged.
                int status= selectOp.status();
                try {
                    // -2: the select was cancelled
                    if (status != -2) {
                        // A non-blocking accept returns null when nothing is pending, and
                        // acceptSocket() also returns null when the listener has no socket.
                        socketChannel= acceptSocket();
                        log.log(Level.FINER, "accepted: {0}", socketChannel);
                        // -3: no pending connection, or the listener is closed
                        if (socketChannel == null) {
                            status= -3;
                            return;
                        }
                        // Options are read per connection, so later changes from initialize()
                        // apply only to later accepts.
                        socketChannel.socket().setTcpNoDelay(noDelay);
                        socketChannel.socket().setKeepAlive(keepAlive);
                        // Accepted sockets must be non-blocking because their reads and writes are
                        // driven by dispatcher selects.
                        socketChannel.configureBlocking(false);
                        log.log(Level.FINE, "accepted new SocketChannel: {0}",
                                socketChannel);
                        accepted= new AsyncTcpChannel(dispatcher,socketChannel);
                        status= 0;
                    }
                } catch (NotYetBoundException exc) {
                    log.log(Level.SEVERE, "accept() not yet bound exception {0}",
                            exc.toString());
                    log.log(Level.WARNING, "Check that no other application has" +
                                " already bound to {0}", address);
                    // Ports below 1024 usually need elevated privileges, so a privilege hint is
                    // logged for them as well.
                    if (address.getPort() < 1024)
                        log.log(Level.WARNING, "Check that you have sufficient" +
                           " privileges to bind to {0}", address);
                    // -5 separates a listener whose bind failed from other accept errors, which
                    // report -1.
                    status= -5;
                } catch (Exception exc) {
                    log.log(Level.SEVERE, "An exception occurred whilst accepting a connection {0}",
                            exc.toString());
                    status= -1;
                    // A socket that was accepted but then failed configuration is closed here
                    // rather than left open.
                    if (socketChannel != null)
                        try {
                            socketChannel.close();
                        } catch (IOException exc2) {
                            log.log(Level.WARNING, "Closing errored accept {0}",
                                    exc2.toString());
                        }
                } finally {
                    // Runs on every path, including the early return for -3, so each AcceptOp
                    // completes exactly once.
                    complete(status);
                }
            }
        }
        /**
         * Constructor
         */
        ListenOp(final Runnable completeCallback, InetSocketAddress address) {
            super(completeCallback);
            this.address= address;
            // The socket stays null until start() opens and binds it.
            serverSocketChannel= null;
        }
        /**
         * Synchronized so an accept never runs while the channel reference is being read. Throws
         * NotYetBoundException if the bind failed, and returns null if the listener was never
         * started or was cancelled.
         */
        private synchronized SocketChannel acceptSocket()
                throws IOException, NotYetBoundException {
            // For example, after a failed start() the channel is null and bindFailed is true, so
            // this throws; after cancel() bindFailed is false again, so the next check returns
            // null.
            if (serverSocketChannel == null && bindFailed)
                throw new NotYetBoundException();
            if (serverSocketChannel == null)
                return null;
            return serverSocketChannel.accept();
        }
        @Override
        public AsyncAcceptOp accept(Runnable completeCallback) {
            return new AcceptOp(completeCallback);
        }
        public void start() {
            // Only logs; a second start() still opens and binds a new socket.
            if (serverSocketChannel != null)
                log.fine("assert: already started socket");
            try {
                // The listener is registered before the socket is opened. If the bind fails, it
                // is removed again and the socket closed.
                startListen(this);
                serverSocketChannel= ServerSocketChannel.open();
                serverSocketChannel.configureBlocking(false);
                serverSocketChannel.socket().setReuseAddress(reuseAddress);
                // A socket closed by cancel keeps its port until the dispatcher's next select
                // releases it, so a restart waits for that, a second at most.
                for (int waited= 0; ; waited+= 10) {
                    try {
                        serverSocketChannel.socket().bind(address);
                        break;
                    } catch (BindException exc) {
                        if (!cancelled || waited >= 1000)
                            throw exc;
                        Thread.sleep(10);
                    }
                }
                // An IOException from the status file, or an interrupted sleep, lands in the catch
                // below and is handled as a failed bind.
                writeStatusFile("created and bound to address "+address);
                log.log(Level.INFO, "created and bound to address {0}", address);
            } catch (Exception exc) {
                log.log(Level.SEVERE, "Failed to bind to address {0}:\n {1}",
                        new Object[] {address, exc.toString()});
                // On failure the listener is unregistered, its socket closed and bindFailed set,
                // so later accepts complete with -5; the op itself completes with -1.
                cancelListener(this);
                try {
                    if (serverSocketChannel != null)
                        serverSocketChannel.close();
                } catch (IOException exc2) {
                    log.log(Level.INFO, "close: {0}", exc2.toString());
                }
                serverSocketChannel= null;
                bindFailed= true;
                complete(-1);
            }
        }
        /**
         * Clears bindFailed and sets cancelled so that a restart retries binding; if close throws,
         * it only logs and returns, skipping the removal and completion below.
         */
        public void cancel() {
            try {
                if (serverSocketChannel != null)
                    serverSocketChannel.close();
                serverSocketChannel= null;
                bindFailed= false;
                cancelled= true;
                // The socket stops listening only once the dispatcher's next select releases it
                dispatcher.wakeup();
            } catch (IOException exc) {
                log.log(Level.INFO, "cancel/close: {0}", exc.toString());
                return;
            }
            cancelListener(this);
            // -2 is the cancelled status, matching the code that AcceptOp checks for.
            complete(-2);
        }
        public final Executor executor() {
            return dispatcher.executor();
        }
    }
    /**
     * Constructor
     * @param completeCallback
     * @param dispatcher
     */
    AsyncTcpChannelService(final Runnable completeCallback,
                    AsyncDispatcher dispatcher) {
        super(completeCallback);
        this.dispatcher= dispatcher;
    }

    /**
     * Create a listen operation for a server-socket on the
     * specified interface; the socket is bound when the operation starts.
     * @param completeCallback Callback when new connection accepted
     * @param bindAddress [<IP interface>:]<port>
     * @return new ListenOp or null (missing or invalid bind address)
     */
    @Override
    public AsyncListenOp listen(Runnable completeCallback,
                                String bindAddress) {
        if (bindAddress == null) {
            log.severe("Wanted [<IP interface>:]<port>, but no binding set" +
                    "\nHave you forgotten to configure a <binding> for a TCP service?");
            return null;
        }
        String[]    components= bindAddress.split(":");
        int         port;
        String      portStr,
                    iface= null;
        if (components.length == 1)
            portStr= components[0];
        else if (components.length == 2) {
            iface= components[0];
            portStr= components[1];
        } else {
            log.log(Level.SEVERE, "Wanted [<IP interface>:]<port>, found {0}",
                    bindAddress);
            return null;
        }
        try {
            // A non-numeric port such as "http" returns null instead of an op.
            port= Integer.parseInt(portStr);
        } catch (NumberFormatException exc) {
            log.log(Level.SEVERE, "Invalid port in bind address: {0}",
                    bindAddress);
            return null;
        }
        if (iface != null) {
            if (iface.equals("*") || iface.isEmpty())
                iface= null;
        }
        final InetSocketAddress address;
        // Port 0 passes this check, and binding it lets the operating system choose a free port.
        if (port < 0 || port > 65535) {
            log.log(Level.SEVERE, "Invalid port in bind address: {0}",
                    bindAddress);
            return null;
        }
        // A named interface is resolved as a host name.
        if (iface == null)
            address = new InetSocketAddress(port);
        else
            address = new InetSocketAddress(iface, port);

        // Set up the ListenOp; it binds when started
        ListenOp op= new ListenOp(completeCallback, address);
        // The op is neither registered nor bound until its start() runs.
        return op;
    }
    /**
     * Delegates to the superclass
     */
    @Override
    public void start() {
        super.start();
    }
    /**
     * Cancel all active listeners
     */
    @Override
    public void cancel() {
        // Each cancel() removes its op from the queue during this loop, which the queue's weakly
        // consistent iterator allows.
        for (ListenOp lop : listeners) {
            lop.cancel();
        }
    }
    @Override
    public Executor executor() {
        return dispatcher.executor();
    }
    public void initialize(Element configuration,
                           Map<String, Object> objmap)
            throws XMLConfigurationException {
        // Without a tcpOptions element all defaults stay; each option is separately optional, and
        // Boolean.parseBoolean treats any text other than "true" (in any case) as false.
        Element     tcpOptionsNode= XMLConfigurationUtils.getUniqueElement(configuration, "tcpOptions");
        if (tcpOptionsNode == null)
            return;
        String      reuseAddress= XMLConfigurationUtils.getUniqueElementText(tcpOptionsNode,
                                "reuseAddress");
        if (reuseAddress != null)
            this.reuseAddress= Boolean.parseBoolean(reuseAddress);
        String      noDelay= XMLConfigurationUtils.getUniqueElementText(tcpOptionsNode,
                                "noDelay");
        if (noDelay != null)
            this.noDelay= Boolean.parseBoolean(noDelay);
        String      keepAlive= XMLConfigurationUtils.getUniqueElementText(tcpOptionsNode,
                                "keepAlive");
        if (keepAlive != null)
            this.keepAlive= Boolean.parseBoolean(keepAlive);
    }

    /**
     * Called at the start of ListenOp.start(), before the socket is opened.
     */
    private void startListen(ListenOp listen) {
        listeners.add(listen);
    }
    private void cancelListener(ListenOp listen) {
        listeners.remove(listen);
    }
    
    /**
     * Appends one line per successful bind to the file named by a system property, and does
     * nothing when the property is unset; the file is opened and closed on each call.
     */
    private static void writeStatusFile(String status) throws IOException {
        String  statusFile= System.getProperty("com.sun.jarp.statusfile");
        if (statusFile != null) {
            PrintWriter out= new PrintWriter(new FileWriter(statusFile, true));
            out.println(status);
            out.flush();
            out.close();
        }
    }
    
    @Override
    public String toString() {
        return "TCP";
    }
}
