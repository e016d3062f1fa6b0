package async.channel.tcp;

import async.AsyncOp;
import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

class AsyncReadableTcpChannel implements AsyncReadableByteChannel {
    private static final Logger
                                log= Logger.getLogger(AsyncReadableTcpChannel.class.getName());

    private AsyncDispatcher     dispatcher;
    
    private SocketChannel       socketChannel;

    /**
     * Static, so the id counter is shared by all read channels.
     */
    private static final Object monitor = new Object();
    private static long id_counter = 0;
    private String id; // unique ID for this channel: RTC_x
    private String idDetails; // address info for this channel: {local:port,remote:port}

    public String getID() {
        return id;
    }

    public String getIDDetails() {
        return idDetails;
    }
    
    /**
     * private class ReadOp
     */
    private class ReadOp extends AsyncReadOp implements Runnable {
        private AsyncOp selectOp;
        // Set by cancel and kept: a cancel that finds no select armed ends the next start
        private volatile boolean cancelled = false;
        
        ReadOp(final Runnable completeCallback,
                ByteBuffer data) {
            super(completeCallback,data);
            setOpId("RTCRO_" + getOpId());
            selectOp= dispatcher.select(this, socketChannel,
                    SelectionKey.OP_READ);
        }
        
        @Override
        public void start() {
            // -4: started
            status(-4);
            if (cancelled) {
                complete(-2);
                return;
            }
            // Tries the read at once; the select is only armed when nothing is ready.
            read();
        }
        @Override
        public void cancel() {
            // An armed select is cancelled, and run reports -2 when it finds it cancelled.
            cancelled = true;
            selectOp.cancel();
        }
        @Override
        public Executor executor() {
            return dispatcher.executor();
        }
        public void run() {
            // -2: cancelled; any other failure of the select means the channel is closed
            if (selectOp.status() == -2) {
                complete(-2);
            } else if (selectOp.status() < 0) {
                complete(-3);
            } else {
                read();
            }
        }
        private void read() {
            // -6: no room in the buffer, the caller re-issues the read
            if (!buffer().hasRemaining()) {
                complete(-6);
                return;
            }
            int bytesRead;
            try {
                bytesRead = socketChannel.read(buffer());
            } catch (IOException exc) {
                log.log(Level.FINE,"{0}{1}[{2}], read() exception, completing as closed:\n {3}",
                        new Object[]{id, idDetails, getOpId(), exc.toString()});
                complete(-3);
                return;
            }
            if (log.isLoggable(Level.FINER)) {
                log.log(Level.FINER,"{0}{1}[{2}], Bytes read {3}",
                    new Object[]{id, idDetails, getOpId(), bytesRead});
            }
            if (bytesRead < 0) {
                // -3: end of stream
                complete(-3);
            } else if (bytesRead == 0) {
                // Nothing ready: wait for the socket to become readable. A cancel that came
                // while the select was not yet armed cancels it again.
                selectOp.start();
                if (cancelled) {
                    selectOp.cancel();
                }
            } else {
                complete(bytesRead);
            }
        }
    }
    /**
     * Constructor
     */
    AsyncReadableTcpChannel(AsyncDispatcher dispatcher,
                     SocketChannel socketChannel) {
        this.dispatcher=dispatcher;
        this.socketChannel= socketChannel;
        synchronized(monitor) {
            if(id_counter == Integer.MAX_VALUE) {
                id_counter = 0;
            }
            id = "RTC_" + (++id_counter);          
            idDetails = "{" + socketChannel.socket().getLocalAddress().toString() + 
                    ":" + socketChannel.socket().getLocalPort() + "," +
                    socketChannel.socket().getInetAddress().toString() +
                    ":" + socketChannel.socket().getPort() + "}";
        }
    }
    /*
     * @see async.channel.AsyncReadableByteChannel#read(java.lang.Runnable, java.nio.ByteBuffer)
     */
    public AsyncReadOp read(Runnable completeCallback, ByteBuffer data) {
        return new ReadOp(completeCallback, data);
    }
}
