package proxy;

import async.AsyncOp;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A pipe is a read channel and an opposite write channel.
 * Data read from the read channel is written to the write channel
 * until either side reaches the end of the stream or fails.
 * 
 * Directional read and write channels are passed to the pipe.
 * 
 */
public class PipeOp extends AsyncOp {

    /**
     * The read and write ops share one buffer, so at most 8192 bytes are in flight per direction.
     */
    private static final int    BUFFER_SIZE = 8192;
    private static final Logger log         = Logger.getLogger(PipeOp.class.getName());
    private Executor executor;
    private ByteBuffer transfer;
    private final AsyncReadableByteChannel in;
    private final AsyncWritableByteChannel out;
    private AsyncReadOp readOp;
    private AsyncWriteOp writeOp;
    private static final    Object              monitor = new Object();
    private String id;
    private static long                         id_counter = 0;

    /**
     * Pipe the data stream between the two channels.
     * The id is added to the PipeOp logs.
     * 
     * @param exec          The executor for the pipe.
     * @param runnable      The function to callback on completion of the pipe.
     * @param in            The readable channel.
     * @param out           The output channel to place the data on.
     * @param connectionId  The id of the owning connection.
     */
    public PipeOp(Executor exec, Runnable runnable, AsyncReadableByteChannel in, AsyncWritableByteChannel out, long connectionId) {
        super(runnable);
        executor = exec;
        this.in = in;
        this.out = out;

        // The counter is static and shared by all pipes. It wraps to 1 after Integer.MAX_VALUE.
        synchronized(monitor) {
            if (id_counter == Integer.MAX_VALUE) {
                id_counter = 0;
            }
            
            // Make the id by dumping the channel ids and the connectionId 
            // into the name. 
            StringBuilder sb = new StringBuilder()
                .append("PO_")
                .append(++id_counter)
                .append("{").append(connectionId);
            
            // Channel details that match are printed once inside the braces. Otherwise each
            // channel's details follow its id, for example PO_3{7}[12A,13B].
            if (in.getIDDetails().equals(out.getIDDetails())) {
                sb.append(",")
                    .append(in.getIDDetails())
                    .append("}[")
                    .append(in.getID())
                    .append(",")
                    .append(out.getID())
                    .append("]");
            } else {
                sb.append("}[")
                    .append(in.getID())
                    .append(in.getIDDetails())
                    .append(",")
                    .append(out.getID())
                    .append(out.getIDDetails())
                    .append("]");
            }
            
            id = sb.toString();
        }
        
        // Allocated before the ops are created, because each op is bound to this buffer at
        // creation.
        transfer = ByteBuffer.allocate(BUFFER_SIZE);
        createReadOp();
        createWriteOp();
    }

    /**
     * A re-created op uses the same buffer, so bytes already in transfer survive a retry.
     */
    private void createReadOp() {
        readOp = this.in.read(
                new Runnable() {
                    public void run() {
                        readComplete();
                    }
                },
                transfer);
    }

    private void createWriteOp() {
        writeOp = this.out.write(
                new Runnable() {
                    public void run() {
                        writeComplete();
                    }
                },
                transfer);
    }

    private void readComplete() {
        // A non-negative status is the byte count of a successful read.
        if (readOp.status() >= 0) {
            if (readOp.status() != 0) {
                if (log.isLoggable(Level.FINER)) {
                    log.log(Level.FINER, "{0}, readComplete: status/Bytes read {1} ", new Object[]{id, readOp.status()});
                }
            }
            if (transfer.position() <= 0) {
                if (log.isLoggable(Level.FINER)) {
                    log.log(Level.FINER, "{0}, assert : read incomplete", id);
                }
            }
            // flip turns the buffer from filling to draining. The limit becomes the bytes held and
            // the position 0, so the write sends exactly those bytes.
            transfer.flip();

            // Data read, now write it out.
            writeOp.start();

        } // Got to the end of the stream.
        else if (readOp.status() == -3) {
            // -3 is the end of the stream, and the pipe ends with status 0.
            complete(0);
        } // Expired, just re-issue
        else if (readOp.status() == -6) {
            // -6 is an expiry. A new read op on the same buffer is created and started.
            createReadOp();
            readOp.start();
        } else {    // For other errors, just return error.
            complete(readOp.status());
        }
    }

    private void writeComplete() {
        if (writeOp.status() >= 0) {
            if (writeOp.status() != 0) {
                if (log.isLoggable(Level.FINER)) {
                    log.log(Level.FINER, "{0}, writeComplete: status/Bytes written {1}", new Object[]{id, writeOp.status()});
                }
            }
            // After a partial write, compact moves the unsent bytes to the front. The next read
            // appends after them, and they are sent with the next write.
            if (transfer.remaining() != 0) {
                if (log.isLoggable(Level.FINER)) {
                    log.log(Level.FINER, "{0}, assert : write incomplete", id);
                }
            }
            transfer.compact();

            // Data written, now read in more.
            readOp.start();
        } else {

            if (log.isLoggable(Level.FINER)) {
                log.log(Level.FINER, "{0}, Status was not >= OK. {1} {2}", new Object[]{id, readOp.status(), writeOp.status()});
            }

            // A EOF was received from the write, which means the output
            // channel has been closed already.
            if (writeOp.status() == -3) {
                complete(0);
            } // Read side expired
            else if (readOp.status() == -6) {
                log.log(Level.FINE, "EXPIRED");

                // If writeOp has also expired, re-issue it,
                // otherwise return the write error.
                if (writeOp.status() == -6) {
                    createWriteOp();
                    writeOp.start();
                } else {
                    complete(writeOp.status());
                }
            } // Expired, just re-issue
            else if (writeOp.status() == -6) {
                createWriteOp();
                writeOp.start();
            } else {    // For other errors, just return error.
                complete(writeOp.status()); 
            }
        }
    }

    /**
     * Starts the pipes.
     */
    @Override
    public final void start() {
        // If there is data in the transfer buffer, then write it out and then 
        // read, if not just start with read.
        if (transfer.position() > 0) {
            writeOp.start();
        } else {
            readOp.start();
        }
    }

    /**
     * Cancel the operation.
     */
    @Override
    public final void cancel() {
        // Both ops are cancelled, whichever one is in progress.
        readOp.cancel();
        writeOp.cancel();
    }

    /**
     * @return The executor for this connection.
     */
    @Override
    public final Executor executor() {
        return executor;
    }
}
