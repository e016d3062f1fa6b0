package async.dispatch;

import async.AsyncOp;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a nio dispatcher used to handle asynchronous
 * tasks, using Javas nio and concurrency libraries.
 *
 * To start a dispatcher, call the dispatchers init method,
 * then add the dispatcher.run() to an executor. Any
 * asynchronous tasks that have been set up will automatically
 * be executed once the dispatchers run method has been called.
 *
 */
public class AsyncDispatcher implements Runnable {
    private static final Logger log = Logger.getLogger(AsyncDispatcher.class.getName());

    protected Executor executor;
    protected final Object pendingQLock = new Object();
    protected LinkedList<Runnable> pendingQ = new LinkedList<Runnable>();
    protected PriorityQueue timerQ = new PriorityQueue<TimerOp>(32, new Comparator<TimerOp>() {
        public int compare(TimerOp op1, TimerOp op2) {
            return (int)(op1.expiry - op2.expiry);
        }
    });
    protected Selector selector;

    private class SelectOp extends AsyncOp {

        private static final int INDEX_COUNT = 4;      // 0->Read 1->Write 2->Connect 3->Accept
        private final SelectableChannel mSelectableChannel;
        private final int mInterestOp;
        private SelectionKey mSelectionKey;
        private final Runnable runStartNow, runCancelNow;

        SelectOp(Runnable r, SelectableChannel ch, int op) {
            super(r);
            mSelectableChannel = ch;
            mInterestOp = op;

            runStartNow = new Runnable() {

                public String toString() {
                    return "run:startNow:" + mInterestOp + ", sk " + mSelectionKey;
                }

                //start this SelectOp immediately if running in dispatch
                public void run() {
                    startNow();
                }
            };

            runCancelNow = new Runnable() {

                public String toString() {
                    return "run:cancelNow:" + mInterestOp + ", sk " + mSelectionKey;
                }

                //cancel this SelectOp immediately if running in dispatch
                public void run() {
                    cancelNow();
                }
            };
        }

        public final void startNow() {
            SelectionKey sk = null;

            //register the channel with selector
            try {
                sk = channel().keyFor(selector);
                int sidx = indexFor(interestOp());

                if (sk == null) {
                    SelectOp[] sela = new SelectOp[INDEX_COUNT];
                    sela[sidx] = this;
                    sk = channel().register(selector, mInterestOp, sela);
                }

                //selection key has been cancelled, retry registration
                else if (!sk.isValid()) {
                    selector.selectNow();
                    if (channel().keyFor(selector) == null) {
                        startNow();
                    }
                    
                    else {
                        complete(-3);
                    }
                    
                    return;
                }

                //allow only one SelectOp active per interestOp per channel
                else {
                    SelectOp[] sela = (SelectOp[]) sk.attachment();
                    assert sela != null : "Failed to find SelectOps attachment";
                    
                    if ((sk.interestOps() & mInterestOp) != 0 && sela[sidx] != null) {
                        sela[sidx].complete(-2);
                    }
                    
                    sela[sidx] = this;
                    sk.interestOps(sk.interestOps() | interestOp());
                }
            }
            
            catch(Exception e) {
                log.log(Level.FINER, "register() exception: {0}", e.toString());
                complete(-3);
                return;
            }
            if(sk == null) {
                log.fine("assert: failed to get selection key");
            }
            selectionKey(sk);
        }

        public final void cancelNow() {

            //get the selection key for this channel
            SelectionKey sk = selectionKey();
            selectionKey(null);
            if (sk == null) {
                return;
            }
            try {
                //a newer SelectOp has taken this one's slot: it was completed then, leave the newer one
                if (((SelectOp[]) sk.attachment())[indexFor(interestOp())] != this) {
                    return;
                }
                //this SelectOp has not yet been notified, cancel it now
                boolean haventNotified = (sk.interestOps() & interestOp()) != 0;
                if (haventNotified) {
                    complete(-2);
                }
                sk.interestOps(sk.interestOps() & ~interestOp());

                //set this SelectOp as inactive
                SelectOp[] sela = (SelectOp[]) sk.attachment();
                assert sela != null : "dispatch array not set for SelectionKey";
                sela[indexFor(interestOp())] = null;

                //no active SelectOps in this channel, cancel registration of key
                if (sela[0] == null && sela[1] == null
                        && sela[2] == null && sela[3] == null) {
                    assert sk.interestOps() == 0 : "No registered SelectOps but interestOps not 0";
                    sk.cancel();
                }
            } catch (CancelledKeyException e) {
            }           //this will be detected by the run method
        }

        public SelectableChannel channel() {
            return mSelectableChannel;
        }

        public int interestOp() {
            return mInterestOp;
        }

        public SelectionKey selectionKey() {
            return mSelectionKey;
        }

        public void selectionKey(SelectionKey selectionKey) {
            mSelectionKey = selectionKey;
        }

        @Override
        public final void start() {
            invokeLater(runStartNow);
        }

        @Override
        public final void cancel() {
            invokeLater(runCancelNow);
        }

        @Override
        public final Executor executor() {
            return AsyncDispatcher.this.executor;
        }
    }

    public class TimerOp extends AsyncOp {

        private final long timeout;
        private long expiry;
        private final Runnable runStartNow, runCancelNow;

        public TimerOp(Runnable r, long timeout) {
            super(r);
            this.timeout = timeout;
            this.expiry = 0;

            runStartNow = new Runnable() {

                public void run() {
                    startNow();
                }
            };

            runCancelNow = new Runnable() {

                public void run() {
                    cancelNow();
                }
            };
        }

        private long expiry() {
            return expiry;
        }

        private void startNow() {
            expiry = (new Date()).getTime() + timeout;
            timerQ.add(this);
        }

        private void cancelNow() {
            expiry = 0;
            if (timerQ.remove(this)) {
                complete(-2);
            }
        }

        @Override
        public Executor executor() {
            return AsyncDispatcher.this.executor;
        }

        @Override
        public void start() {
            invokeLater(runStartNow);
        }

        @Override
        public void cancel() {
            invokeLater(runCancelNow);
        }
    }

    public AsyncDispatcher(Executor executor) {
        this.executor = executor;
    }

    public void init() throws IOException {
        log.finest("");
        selector = Selector.open();     // open a new selector
    }

    public final Executor executor() {
        return executor;
    }

    private static int indexFor(int interestOp) {
        if (interestOp == SelectionKey.OP_READ) {
            return 0;
        } else if (interestOp == SelectionKey.OP_WRITE) {
            return 1;
        } else if (interestOp == SelectionKey.OP_CONNECT) {
            return 2;
        } else {
            return 3;
        }
    }

    private void invokeLater(Runnable r) {
        synchronized (pendingQLock) {
            pendingQ.add(r);
        }
        selector.wakeup();
    }

    private void invokeAllPending() {
        LinkedList<Runnable> toRun;
        synchronized (pendingQLock) {
            toRun = pendingQ;
            pendingQ = new LinkedList<Runnable>();
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }

    public AsyncOp select(Runnable r, SelectableChannel ch, int op) {
        log.log(Level.FINER, "New SelectOp of {0} on {1}", new Object[]{op, ch});
        return new SelectOp(r, ch, op);
    }

    public AsyncOp timeout(Runnable r, long timeout) {
        return new TimerOp(r, timeout);
    }

    /**
     * Wakes the select, so that channels closed while registered are released by the next one.
     */
    public void wakeup() {
        selector.wakeup();
    }

    public void run() {
        invokeAllPending();

        // wait until selection or timeout
        long timeoutMillis = 0;

        // find first non-cancelled timeout
        TimerOp timeout = (TimerOp) timerQ.peek();
        if (timeout != null) {
            long now = (new Date()).getTime();
            timeoutMillis = timeout.expiry() - now;

            // adjust timeout to prevent indefinite blocking
            if (timeoutMillis <= 0) {
                timeoutMillis = 1;
            }
        }

        int ready = 0;
        try {
            // wait for selection of key or timeout
            ready = selector.select(timeoutMillis);
        } catch (IOException e) {
            log.log(Level.SEVERE, "select() exception:\n {0}", e.toString());
        }

        log.log(Level.FINEST, "run, ready: {0}", ready);
        if (ready > 0) {
            // iterate over the selected keys
            Iterator i = selector.selectedKeys().iterator();
            while (i.hasNext()) {
                try {
                    SelectionKey sk = (SelectionKey) i.next();
                    SelectOp sela[] = (SelectOp[]) sk.attachment();

                    // determine which operation is ready
                    int ops = sk.readyOps();

                    i.remove();

                    // turn off the same interestOps bits on the key, so
                    // that it will not be returned on the next select() call
                    sk.interestOps(sk.interestOps() & ~ops);
                    // notify each SelectOp in turn.
                    if ((ops & SelectionKey.OP_ACCEPT) != 0) {
                        sela[indexFor(SelectionKey.OP_ACCEPT)].complete(0);
                    }
                    if ((ops & SelectionKey.OP_CONNECT) != 0) {
                        sela[indexFor(SelectionKey.OP_CONNECT)].complete(0);
                    }
                    if ((ops & SelectionKey.OP_READ) != 0) {
                        sela[indexFor(SelectionKey.OP_READ)].complete(0);
                    }
                    if ((ops & SelectionKey.OP_WRITE) != 0) {
                        sela[indexFor(SelectionKey.OP_WRITE)].complete(0);
                    }
                } catch (CancelledKeyException e) {
                    log.log(Level.FINE, "selection key has already been cancelled. {0}", e.toString());
                }
            }
        }

        long now = (new Date()).getTime();
        // expire all timeouts in the Queue since that time.
        for (timeout = (TimerOp) timerQ.peek();
                timeout != null && timeout.expiry() <= now;
                timeout = (TimerOp) timerQ.peek()) {

            timeout.complete(0);
            timerQ.remove(timeout);
        }
        executor.execute(this);
    }
}
