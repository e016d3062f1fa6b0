/*
 * Serves a loopback echo. A daemon thread accepts connections and starts one daemon thread for
 * each. That thread writes the prefix once, then copies every byte read back to the sender until
 * end of stream. Accepted sockets are kept in a concurrent list so close, called from the test
 * thread, can shut the listener and each connection; this ends both kinds of thread through their
 * IOException.
 */
package support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback server that sends back what it receives, optionally after a
 * prefix; it remembers the first bytes of each connection.
 */
public class EchoServer implements AutoCloseable {
    public final ServerSocket server;
    /**
     * Copy-on-write because the accept thread adds while close iterates from another thread.
     */
    public final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final String prefix;

    public EchoServer() throws IOException {
        // Port 0 binds a free ephemeral port; the prefix is empty.
        this(0, "");
    }

    public EchoServer(int port, String prefix) throws IOException {
        this(bind(new ServerSocket(), port), prefix);
    }

    private static ServerSocket bind(ServerSocket server, int port) throws IOException {
        // Reuse must be set before bind to take effect; it lets a port still in TIME_WAIT be bound
        // again.
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    /** Echoes on the given server socket, e.g. a TLS one; binds it to a free loopback port if unbound. */
    public EchoServer(ServerSocket server, String prefix) throws IOException {
        this.prefix = prefix;
        this.server = server.isBound() ? server : bind(server, 0);
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        });
        // A daemon thread, so a listener left open does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public String address() {
        return "127.0.0.1:" + port();
    }

    private void acceptLoop() {
        try {
            while (true) {
                // accept throws once the server socket is closed, which is how this loop ends.
                final Socket s = server.accept();
                connections.add(s);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        echo(s);
                    }
                });
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void echo(Socket s) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            // The prefix goes out before any echoed byte; an empty prefix writes nothing.
            out.write(prefix.getBytes("ISO-8859-1"));
            byte[] b = new byte[65536];
            // read returns -1 at end of stream, ending the copy; the try then closes the streams
            // and the socket.
            for (int n; (n = in.read(b)) > 0; )
                out.write(b, 0, n);
        } catch (IOException e) {
            // peer gone
        }
    }

    public void close() throws IOException {
        server.close();
        for (Socket s : connections)
            s.close();
    }
}
