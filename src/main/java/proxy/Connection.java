package proxy;

import async.AsyncUptimeOp;
import async.channel.AsyncChannel;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an Operation which is used to connect two channels
 * together, ie a client connected to a server. It basically is
 * a wrapper for two pipes.
 */
public class Connection extends AsyncUptimeOp {

    private static final Logger log = Logger.getLogger(Connection.class.getName());
    private final DateFormat df = new SimpleDateFormat("HH:mm:ss yyyy/MM/dd");

    private Executor executor;
    
    private AsyncChannel server;
    private AsyncChannel client;

    // The pipes for each direction.
    private PipeOp up;
    private PipeOp down;

    private long id;

    /**
     * Create a new set of two pipes connecting server and client together.
     * The id is added to the Connection log output.
     * 
     * @param exec     The executor for the pipes.
     * @param runnable The callback on completion of the connection.
     * @param server   The server side channel.
     * @param client   The client side channel.
     * @param id       An id for the connection.
     */
    public Connection(Executor exec, Runnable runnable, AsyncChannel server, AsyncChannel client, long id) {
        super(runnable);

        executor = exec;
        this.server = server;
        this.client = client;
        this.id = id;

        // up copies server input to client output, and down copies client input to server output.
        // Each callback passes the current field, so completed can tell the two apart.
        up = new PipeOp(
            executor,
            new Runnable() {
                public void run() {
                    completed(up);
                }
            },
            server.input(),
            client.output(),
            id
        );

        down = new PipeOp(
            executor,
            new Runnable() {
                public void run() {
                    completed(down);
                }
            },
            client.input(),
            server.output(),
            id
        );
    }

    @Override
    public final void start() {
        super.start();
        
        // Start both pipes
        up.start();
        down.start();

        Date connectionStart = this.getStartDate();

        // A null start date is logged as the connection having finished before start returned.
        if (connectionStart != null) {
            log.log(Level.FINE, "Connection created at {0}\n\tFrom: {1} \n\tTo: {2}", new Object[]{df.format(connectionStart), server, client});
        } else {
            log.log(Level.WARNING, "Connection completed prematurely\n\tFrom: {0} \n\tTo: {1}", new Object[]{server, client});
        }

    }

    /**
     * Cancel the operation by cancelling each of the individal pipes.
     */
    @Override
    public synchronized final void cancel() {

        // A pipe that has already completed is null here and is skipped.
        if (up != null) {
            up.cancel();
        }

        if (down != null) {
            down.cancel();
        }

    }

    /**
     * @return The executor for this connection.
     */
    @Override
    public final Executor executor() {
        return executor;

    }

    public long getId() {
        return id;
    }

    /**
     * Receives the callback from each of the pipes when they are completed.
     * If both pipes (up and down) are completed, then make a callback to the
     * runnable supplied to the constructor.
     *
     * @param pipe The pipe which has completed.
     */
    private synchronized void completed(PipeOp pipe) {

        // A pipe calling back after its field was cleared arrives here as null. Ignoring it stops
        // the shutdown below from running twice.
        if (pipe == null) {
            return;
        }

        // Null the pipe reference to this pipe and cancel the other pipe
        // (if it is not already null).
        // This will normally happed once for each Connection
        
        if (pipe == up) {
            log.finer("up pipe");

            // When one direction ends, the other is cancelled so the connection does not stay
            // half-open.
            up = null;

            if (down != null) {
                down.cancel();
            }

        } else {
            log.finer("down pipe");
            down = null;
            
            if (up != null) {
                up.cancel();
            }
        }

        // Channels are closed and the owner notified only once both pipes have reported. After
        // that both fields stay null, so complete(0) runs at most once.
        if (up == null && down == null) {
            log.finer("closing server and client channels");
            try {
                log.log(Level.FINE, "Connection closing after {0} at {1}\n\tFrom: {2}\n\tTo: {3}", new Object[]{this.getUptime(), df.format(new Date()), server, client});
                // A close that throws is only logged; the other channel is still closed and
                // completion still proceeds.
                server.close();
            } catch (IOException e) {
                log.log(Level.FINE, "close() exception:\n{0}", e.toString());
            }
            try {
                client.close();
            } catch (IOException e) {
                log.log(Level.FINE, "close() exception:\n{0}", e.toString());
            }

            // Notify callers that we are complete.
            complete(0);
        }
    }
}
