/*
 * Writes byte buffers to a non-blocking socket through the dispatcher. write() creates a WriteOp
 * and builds its OP_WRITE select before returning it. start() tries a write at once on the
 * caller's thread; while bytes remain, it re-arms the select so the dispatcher calls run() again.
 * Completion gives the bytes written by the last write call, -3 on error or close, or -2 after
 * cancellation. Each channel also gets a sequential ID and an address string, used only in log
 * messages.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

class AsyncWritableTcpChannel implements AsyncWritableByteChannel {
    private static final Logger
                                log= Logger.getLogger(AsyncWritableTcpChannel.class.getName());

    private AsyncDispatcher     dispatcher;
    
    private SocketChannel       socketChannel;

    /**
     * A static lock shared by all channels, guarding the static ID counter.
     */
    private static final Object monitor = new Object();
    /**
     * Wraps to 0 on reaching Integer.MAX_VALUE even though it is a long: after WTC_2147483647 the
     * next ID is WTC_1.
     */
    private static long id_counter = 0;
    private String id; // unique ID for this channel: WTC_x
    private String idDetails; // address info for this channel: {local:port,remote:port}

    public String getID() {
        return id;
    }

    public String getIDDetails() {
        return idDetails;
    }
    
    /**
     * private class WriteOp
     */
    private class WriteOp extends AsyncWriteOp implements Runnable {
        private AsyncOp selectOp;
        
        WriteOp(final Runnable completeCallback,
                ByteBuffer data) {
            super(completeCallback,data);
            setOpId("WTCWO_" + getOpId());
        }
        
        /**
         * Must run before start(), since run() reads selectOp without a null check; write() calls
         * it before returning the op.
         */
        private void init() {
            selectOp= dispatcher.select(this, socketChannel,
                    SelectionKey.OP_WRITE);
        }
        
        @Override
        public void start() {
            // -4: started
            status(-4);
            // The first attempt runs directly, without waiting for the socket to report that it is
            // writable.
            run();
        }
        @Override
        public void cancel() {
            
            if(selectOp != null) {
                selectOp.cancel();
            }
        }
        @Override
        public Executor executor() {
            return dispatcher.executor();
        }
        public void run() {
            // -2: cancelled
            if (selectOp.status() == -2) {
                complete(-2);
                return;
            }
            // Stays -1 only if write() never returns, and that case is already completed as -3 in
            // the catch.
            int bytesWritten=-1;// Default to error
            try {
                if(log.isLoggable(Level.FINER)) {
                    log.log(Level.FINER,"{0}{1}[{2}], Buffer length is {3}", 
                        new Object[]{id, idDetails, getOpId(), buffer().capacity()});
                }
                // An empty buffer is still written: the call returns 0, nothing remains, and the
                // op completes with 0.
                if(buffer().limit() == 0) {
                    log.log(Level.FINER,"{0}{1}[{2}], Write buffer EMPTY(run) {3}",
                            new Object[]{id, idDetails, getOpId(), buffer().limit()} );
                }
                // A non-blocking write may send only part of the buffer and advances its position
                // by the bytes sent.
                bytesWritten = socketChannel.write(buffer());
                if(log.isLoggable(Level.FINER)) {
                    log.log(Level.FINER,"{0}{1}[{2}], Bytes written(run) {3}",
                        new Object[]{id, idDetails, getOpId(), bytesWritten});
                }
            } catch (IOException exc) {
                log.log(Level.FINE,"{0}{1}[{2}], write() exception, completing as closed:\n {3}",
                        new Object[]{id, idDetails, getOpId(), exc.toString()});
                // -3: closed
                complete(-3);
                return;
            }
            if(bytesWritten  < 0) {
                if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE,"{0}{1}[{2}], write error {3}",
                       new Object[]{id, idDetails, getOpId(), bytesWritten});
                complete(-3);
            } else if(buffer().remaining() > 0) {
                // We need to call ourselves again when the socketChannel
                // becomes free
                selectOp.start();
            } else {
                // Success!
                complete(bytesWritten);
            }
        }
    }
    /**
     * Constructor
     */
     AsyncWritableTcpChannel(AsyncDispatcher dispatcher,
                     SocketChannel socketChannel) {
        this.dispatcher=dispatcher;
        this.socketChannel= socketChannel;
        // The socket's local and remote addresses and ports are formatted into idDetails, such as
        // {local:port,remote:port}.
        synchronized(monitor) {
            if(id_counter == Integer.MAX_VALUE) {
                id_counter = 0;
            }
            id = "WTC_" + (++id_counter);          
            idDetails = "{" + socketChannel.socket().getLocalAddress().toString() + 
                    ":" + socketChannel.socket().getLocalPort() + "," +
                    socketChannel.socket().getInetAddress().toString() +
                    ":" + socketChannel.socket().getPort() + "}";
        }
     }
    /*
     * @see async.channel.AsyncWritableByteChannel#write(java.lang.Runnable, java.nio.ByteBuffer)
     */
    public AsyncWriteOp write(Runnable completeCallback, ByteBuffer data) {
        // init() runs here so the select exists before the caller can start or cancel the op.
        WriteOp op= new WriteOp(completeCallback,data);
        op.init();
        return op;
    }
}
