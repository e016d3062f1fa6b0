/*
 * Layers TLS over a pair of asynchronous byte channels by driving an SSLEngine. Caller reads take
 * decrypted bytes from inAppData, which is refilled by unwrapping ciphertext that a reusable
 * sub-read op collects in inNetData. Caller writes copy plaintext into outAppData, which wrap
 * encrypts into outNetData for a reusable sub-write op. At most one caller read and one caller
 * write are active at once, and either side may drive the other direction when the handshake
 * requires it, tracked by the transfer* flags. unwrap and wrap each guard against re-entry, and
 * unwrapComplete and wrapComplete route their results to whichever side is waiting. Entry points
 * from callers and from sub-op callbacks are synchronized on the channel, so buffers and flags are
 * only touched under that one lock.
 */
package async.channel.ssl;

import async.channel.AsyncReadOp;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.channel.AsyncWriteOp;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Negative completion statuses used here: -5 rejects a second concurrent op on one side, -1
 * follows an SSLException or a cancel with nothing pending, -2 detaches a cancelled op while the
 * other side keeps the shared work, and -3 reports engine closure; non-negative statuses are byte
 * counts or sub-op statuses passed through.
 */
public class AsyncSSLEngineRWChannel implements AsyncReadableByteChannel, AsyncWritableByteChannel {

    private static final Logger log = Logger.getLogger(AsyncSSLEngineRWChannel.class.getName());
    private static final int HEADER_LENGTH = 5;
    private static final int MAX_EXTRA = 16384;
    private static final int MAX_PLAINTEXT_LENGTH = 16384;
    private static final int MAX_COMPRESSED_LENGTH = 17408;
    private static final int MAX_ENCRYPTED_LENGTH = 18432;
    /**
     * 18437 bytes: the 5-byte header plus the largest encrypted body.
     */
    private static final int MAX_PACKET_SIZE = HEADER_LENGTH + MAX_ENCRYPTED_LENGTH;
    /**
     * Sizes both incoming buffers at construction; unwrap enlarges them when the engine session
     * asks for more.
     */
    private static final int READ_BUFFER_SIZE = 34821;
    /**
     * 18698 bytes (18437 + 261), used for both outgoing buffers at construction.
     */
    private static final int WRITE_BUFFER_SIZE = MAX_PACKET_SIZE + 261;
    private SSLEngine engine;
    private AsyncReadableByteChannel subReadChannel;
    private AsyncWritableByteChannel subWriteChannel;
    /**
     * Sub-ops are created once per buffer and restarted for each transfer; because they are bound
     * to inNetData and outNetData, they are replaced whenever those buffers are reallocated or a
     * sub-op finishes with status -6.
     */
    private AsyncReadOp subReadOp;
    private AsyncWriteOp subWriteOp;
    /**
     * Between calls every buffer stays in fill mode, with position marking how many bytes it
     * holds; each user flips before draining and compacts afterwards.
     */
    private ByteBuffer inAppData;
    private ByteBuffer inNetData;
    private ByteBuffer outAppData;
    private ByteBuffer outNetData;
    /**
     * Null when no caller op of that kind is in progress; a second start while one is set
     * completes with -5.
     */
    private WriteOp activeWriteOp;
    private ReadOp activeReadOp;
    /**
     * Re-entry guards: set while an unwrap or wrap is in flight, including while it waits on a
     * sub-op, and cleared by unwrapComplete or wrapComplete or just before unwrap is re-run after
     * a sub-read.
     */
    private boolean wrapping = false;
    private boolean unwrapping = false;
    /**
     * Record which caller op is waiting on the current unwrap or wrap, so completions and cancels
     * can be routed; a read and a write may both wait on the same engine call.
     */
    private boolean transferReadUnwrapping = false;
    private boolean transferReadWrapping = false;
    private boolean transferWriteWrapping = false;
    private boolean transferWriteUnwrapping = false;
    /**
     * Shared by all instances and only changed while holding monitor.
     */
    private static long id_counter = 0L;
    private static final Object monitor = new Object();
    private String id;
    private String idDetails;

    public String getID() {
        return id;
    }

    public String getIDDetails() {
        return idDetails;
    }

    private final class ReadOp extends AsyncReadOp {

        /**
         * Prefixes the op id with the channel id so logs show which channel owns the op.
         */
        public ReadOp(Runnable runnable, ByteBuffer buffer, String port) {
            super(runnable, buffer);
            setOpId(port + "_" + getOpId());
        }

        @Override
        public void start() {
            // Marks the op with status -4 before the channel's synchronized start runs.
            status(-4);
            syncStart(this);
        }

        @Override
        public void cancel() {
            syncCancel(this);
        }

        /**
         * Uses the executor of the current sub-read op, which is replaced when inNetData is
         * reallocated.
         */
        @Override
        public Executor executor() {
            return subReadOp.executor();
        }

        @Override
        public void complete(int status) {
            super.complete(status);
        }
    }

    private final class WriteOp extends AsyncWriteOp {

        public WriteOp(Runnable runnable, ByteBuffer buffer, String port) {
            super(runnable, buffer);
            setOpId(port + "_" + getOpId());
        }

        @Override
        public void start() {
            status(-4);
            syncStart(this);
        }

        @Override
        public void cancel() {
            syncCancel(this);
        }

        @Override
        public Executor executor() {
            return subWriteOp.executor();
        }
    }

    public AsyncSSLEngineRWChannel(SSLEngine engine, AsyncReadableByteChannel subReadChannel, AsyncWritableByteChannel subWriteChannel) {
        this.engine = engine;
        this.subReadChannel = subReadChannel;
        this.subWriteChannel = subWriteChannel;
        // inNetData and outNetData must exist before the sub-ops below are created with them.
        inNetData = ByteBuffer.allocate(READ_BUFFER_SIZE);
        inAppData = ByteBuffer.allocate(READ_BUFFER_SIZE);
        outNetData = ByteBuffer.allocate(WRITE_BUFFER_SIZE);
        outAppData = ByteBuffer.allocate(WRITE_BUFFER_SIZE);
        activeWriteOp = null;
        activeReadOp = null;
        // The counter goes back to 0 and then increments to 1 after reaching Integer.MAX_VALUE, so
        // ids stay within int range.
        synchronized (monitor) {
            if (id_counter == Integer.MAX_VALUE) {
                id_counter = 0L;
            }
            id = "RWC_" + ++id_counter;
            // Example: sub channels with IDs A and B sharing details D give D[A,B]; differing
            // details Dr and Dw give {[ADr,BDw]}.
            if (subReadChannel.getIDDetails().equals(subWriteChannel.getIDDetails())) {
                idDetails = subReadChannel.getIDDetails() + "[" + subReadChannel.getID() + "," + subWriteChannel.getID() + "]";
            } else {
                idDetails = "{[" + subReadChannel.getID() + subReadChannel.getIDDetails() + "," + subWriteChannel.getID() + subWriteChannel.getIDDetails() + "]}";
            }
        }
        // Sub-op callbacks re-enter the channel through the synchronized completeSubRead and
        // completeSubWrite.
        subReadOp = subReadChannel.read(new Runnable() {
            public void run() {
                completeSubRead();
            }
        }, inNetData);
        subWriteOp = subWriteChannel.write(new Runnable() {
            public void run() {
                completeSubWrite();
            }
        }, outNetData);

    }

    public SSLEngine getEngine() {
        return engine;
    }

    /**
     * Only builds the op; nothing happens until its start() routes into syncStart.
     */
    public AsyncReadOp read(Runnable runnable, ByteBuffer buffer) {
        return new ReadOp(runnable, buffer, id);
    }

    public AsyncWriteOp write(Runnable runnable, ByteBuffer buffer) {
        return new WriteOp(runnable, buffer, id);
    }

    /**
     * Every caller entry point takes the channel lock, so start and cancel never interleave with
     * sub-op completions.
     */
    private synchronized void syncStart(ReadOp aro) {
        start(aro);
    }

    private synchronized void syncStart(WriteOp awo) {
        start(awo);
    }

    private synchronized void syncCancel(ReadOp aro) {
        cancel(aro);
    }

    private synchronized void syncCancel(WriteOp awo) {
        cancel(awo);
    }

    /**
     * A concurrent start is rejected at once with -5 and leaves the active read untouched.
     */
    private void start(ReadOp aro) {
        if (activeReadOp == null) {
            activeReadOp = aro;
            transferRead();
        } else {
            aro.complete(-5);
        }
    }

    /**
     * Cancelling an op that is not the active one is ignored.
     */
    private void cancel(ReadOp aro) {
        if (aro != activeReadOp) {
            return;
        }
        // If a write is also waiting on the same unwrap, only this read is detached with -2 so the
        // write keeps the sub-read; otherwise the sub-read is cancelled and its completion flows
        // back through completeSubRead to finish this read.
        if (transferReadUnwrapping) {
            if (transferWriteUnwrapping) {
                transferReadUnwrapping = false;
                completeRead(-2);
            } else {
                subReadOp.cancel();
            }
        } else if (transferReadWrapping) {
            if (transferWriteWrapping) {
                transferReadWrapping = false;
                completeRead(-2);
            } else {
                subWriteOp.cancel();
            }
        } else {
            // The read is not waiting on the engine or network, so it is finished directly with
            // -1.
            completeRead(-1);
        }
    }

    /**
     * activeReadOp is cleared only after complete() returns, so a read started from within
     * complete() on this thread would still find the slot taken and be rejected with -5.
     */
    private void completeRead(int status) {
        if (status == 0) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "READ ZERO BYTES: {0}{1}(Pos, Limit)\ninAppData {2} {3}\ninNetData {4} {5}\noutAppData {6} {7}\noutNetData {8} {9}",
                        new Object[]{id, idDetails, inAppData.position(), inAppData.limit(), inNetData.position(), inNetData.limit(), outAppData.position(), outAppData.limit(), outNetData.position(), outNetData.limit()});
            }
        }
        activeReadOp.complete(status);
        activeReadOp = null;
    }

    private void start(WriteOp awo) {
        if (activeWriteOp == null) {
            activeWriteOp = awo;
            transferWrite();
        } else {
            awo.complete(-5);
        }
    }

    private void cancel(WriteOp awo) {
        if (awo != activeWriteOp) {
            return;
        }
        // Mirrors read cancellation: a wrap shared with a waiting read detaches only this write
        // with -2, otherwise the sub-op is cancelled and its completion ends the write.
        if (transferWriteWrapping) {
            if (transferReadWrapping) {
                transferWriteWrapping = false;
                completeWrite(-2);
            } else {
                subWriteOp.cancel();
            }
        } else if (transferWriteUnwrapping) {
            if (transferReadUnwrapping) {
                transferWriteUnwrapping = false;
                completeWrite(-2);
            } else {
                log.log(Level.FINE, "Cancelling sub read");
                subReadOp.cancel();
            }
        } else {
            completeWrite(-1);
        }
    }

    /**
     * Same ordering as completeRead: the op is completed before the slot is freed.
     */
    private void completeWrite(int status) {
        activeWriteOp.complete(status);
        activeWriteOp = null;
    }

    /**
     * Serves already decrypted bytes first and asks the engine for more only when none are
     * buffered or the caller buffer has no room.
     */
    private void transferRead() {
        int read;
        ByteBuffer buffer = activeReadOp.buffer();
        int remaining = buffer.remaining();
        // Example: the caller has 100 bytes of room and inAppData holds 250, so read is 100; those
        // bytes are copied, compact moves the other 150 to the front, and the read completes with
        // 100.
        if (remaining > 0 && (read = Math.min(remaining, inAppData.position())) > 0) {
            // The slice limited to read copies exactly read bytes without changing the caller's
            // limit, and setting position to read before compact discards only those bytes.
            inAppData.flip();
            ByteBuffer view = inAppData.slice();
            view.limit(read);
            buffer.put(view);
            inAppData.position(read);
            inAppData.compact();
            completeRead(read);
        } else {
            transferReadUnwrapping = true;
            unwrap();
        }
    }

    /**
     * Negative status ends the read, positive means new plaintext for transferRead to copy, zero
     * with a pending handshake wrap starts a wrap, and zero with an empty caller buffer retries.
     */
    private void completeTransferReadUnwrap(int status, boolean wrapNeeded) {
        transferReadUnwrapping = false;
        if (status < 0) {
            completeRead(status);
        } else if (status > 0) {
            transferRead();
        } else if (wrapNeeded) {
            transferReadWrapping = true;
            wrap();
        } else if (activeReadOp.buffer().position() == 0) {
            transferRead();
        } else {
            completeRead(status);
        }
    }

    /**
     * Once the handshake wrap is done, the read restarts from transferRead, which may unwrap
     * again.
     */
    private void completeTransferReadWrap(int status) {
        transferReadWrapping = false;
        if (status < 0) {
            completeRead(status);
        } else {
            transferRead();
        }
    }

    /**
     * Example: 30000 bytes offered to an empty 18698-byte outAppData moves 18698 and advances the
     * caller's position by that much, leaving 11302 for a later write.
     */
    private void transferWrite() {
        ByteBuffer ab = activeWriteOp.buffer();
        int toWrite = Math.min(ab.remaining(), outAppData.remaining());
        ByteBuffer view = ab.slice();
        view.limit(toWrite);
        outAppData.put(view);
        ab.position(ab.position() + toWrite);
        // outAppData may still hold bytes from an earlier write, so wrapping runs whenever
        // anything is pending, not only when this call added bytes.
        if (outAppData.position() > 0) {
            transferWriteWrapping = true;
            wrap();
        } else {
            completeWrite(0);
        }
    }

    /**
     * status is the plaintext count the wrap consumed, or the sub-write status when ciphertext was
     * sent; wrapping repeats only while bytes remain and the last step reported progress, so a
     * zero status cannot loop.
     */
    private void completeTransferWriteWrap(int status, boolean unwrapNeeded) {
        transferWriteWrapping = false;
        if (status < 0) {
            completeWrite(status);
        } else if (unwrapNeeded) {
            transferWriteUnwrapping = true;
            unwrap();
        } else if (outAppData.position() > 0 && status > 0) {
            transferWriteWrapping = true;
            wrap();
        } else {
            completeWrite(status);
        }
    }

    /**
     * After the handshake unwrap, plaintext still waiting in outAppData is wrapped again.
     */
    private void completeTransferWriteUnwrap(int status) {
        transferWriteUnwrapping = false;
        if (status < 0) {
            completeWrite(status);
        } else if (outAppData.position() > 0) {
            transferWriteWrapping = true;
            wrap();
        } else {
            completeWrite(status);
        }
    }

    /**
     * Runs engine.unwrap over inNetData into inAppData until the engine needs more input, needs to
     * wrap or closes, then either starts a sub-read or reports how many plaintext bytes were
     * produced.
     */
    private void unwrap() {
        boolean closed = false;
        // A caller arriving while an unwrap is running or waiting on a sub-read just returns and
        // learns the result through its transfer flag in unwrapComplete.
        if (unwrapping) {
            return;
        } else {
            unwrapping = true;
        }
        int beginNetPos = inNetData.position();
        int beginAppPos = inAppData.position();
        boolean wrapNeeded = false;
        // loop only while there is network data to unwrap
        boolean repeat = beginNetPos != 0;
        // needed starts true only when no ciphertext is held, so the loop is skipped and a
        // sub-read is started below.
        boolean needed = beginNetPos == 0;
        int loop = 0;
        while (repeat) {
            ++loop;
            // Iterations are only logged past ten; the loop is not capped.
            if (loop > 10) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "{0}{1} callUnwrap loop {2}", new Object[]{id, idDetails, loop});
                }
            }
            repeat = false;
            // Flipping for the engine and compacting right after keeps unconsumed bytes of a
            // partial record at the front for the next call.
            inNetData.flip();
            SSLEngineResult result = null;
            try {
                result = engine.unwrap(inNetData, inAppData);
            } catch (SSLException ex) {
                log.log(Level.SEVERE, "SSL decrypt failed: {0}\n\t", new Object[]{ex.toString(), subReadChannel});
                if (ex instanceof SSLHandshakeException) {
                    log.warning("SSL error: Check the proxy SSL keystore has valid trusted certificates");
                }
                unwrapComplete(-1, false);
                return;
            }
            inNetData.compact();
            switch (result.getHandshakeStatus()) {
                // Delegated tasks run inline on the current thread, then the unwrap is retried.
                case NEED_TASK:
                    int t = 0;
                    for (Runnable task = engine.getDelegatedTask(); null != task; task = engine.getDelegatedTask()) {
                        ++t;
                        log.log(Level.FINEST, "Running delegated task {0} for {1}{2}", new Object[]{t, id, idDetails});
                        task.run();
                        log.log(Level.FINEST, "Run delegated task {0} for {1}{2}", new Object[]{t, id, idDetails});
                    }
                    if (t > 1) {
                        log.log(Level.FINE, "Ran {0} delegated tasks for {1}{2}", new Object[]{t, id, idDetails});
                    }
                    repeat = true;
                    break;
                // NEED_WRAP ends the loop unless a status below sets repeat, and flags a wrap for
                // the read side; NEED_UNWRAP keeps unwrapping but still flags a wrap.
                case NEED_WRAP:
                    wrapNeeded = true;
                    break;
                case NEED_UNWRAP:
                    repeat = true;
                    wrapNeeded = true;
                    break;
                case FINISHED:
                    repeat = true;
                    break;
                case NOT_HANDSHAKING:
                    repeat = true;
                    break;
            }
            switch (result.getStatus()) {
                // Not enough ciphertext for a full record: inNetData grows if the session's packet
                // size exceeds it, and a new sub-read is bound to the new buffer because the old
                // op holds the old one.
                case BUFFER_UNDERFLOW:
                    int requiredSize = engine.getSession().getPacketBufferSize();
                    if (requiredSize > inNetData.capacity()) {
                        ByteBuffer newBuffer = ByteBuffer.allocate(requiredSize);
                        inNetData.flip();
                        newBuffer.put(inNetData);
                        inNetData = newBuffer;
                        subReadOp = subReadChannel.read(new Runnable() {
                            public void run() {
                                completeSubRead();
                            }
                        }, inNetData);
                    }
                    repeat = false;
                    // A sub-read is requested below only if no plaintext is buffered and nothing
                    // was consumed in this call.
                    needed = inAppData.position() == 0;
                    break;
                case BUFFER_OVERFLOW:
                    // inAppData grows to its current content plus one application buffer, keeping
                    // decrypted bytes, and the unwrap is retried; no sub-op holds this buffer, so
                    // none is rebound.
                    ByteBuffer newBuffer = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize() + inAppData.position());
                    inAppData.flip();
                    newBuffer.put(inAppData);
                    inAppData = newBuffer;
                    repeat = true;
                    break;
                // Closure stops the loop; the nested checks only log when ciphertext was consumed,
                // no plaintext came out and plaintext was already buffered.
                case CLOSED:
                    closed = true;
                    repeat = false;
                    if (inNetData.position() != beginNetPos) {
                        if (beginAppPos == inAppData.position()) {
                            if (beginAppPos > 0) {
                                log.log(Level.FINE, "CLOSED: {0}{1} {2}", new Object[]{id, idDetails, beginAppPos});
                            }
                        }
                    }
                    break;
            }
        }
        // used is ciphertext consumed and produced is plaintext added, e.g. starting with 500 net
        // and 0 app bytes and ending with 0 and 480 gives used 500 and produced 480.
        int used = beginNetPos - inNetData.position();
        int produced = inAppData.position() - beginAppPos;
        if (used < 0) {
            log.fine("assert: unwrapped -ve amount of data");
        }
        if (produced < 0) {
            log.fine("assert: unwrap product -ve amount of data");
        }
        // Closure is reported as -3; when there was nothing to consume a sub-read starts and
        // unwrapping stays set until it completes; otherwise produced, possibly 0, goes to the
        // waiters.
        if (closed) {
            log.log(Level.FINER, "CLOSED: {0}{1} {2}", new Object[]{id, idDetails, beginAppPos});
            unwrapComplete(-3, false);
        } else if (needed && used == 0) {
            subRead();
        } else {
            unwrapComplete(produced, wrapNeeded);
        }
    }

    /**
     * Both sides may wait on the same unwrap, so both are notified, read side first.
     */
    private void unwrapComplete(int status, boolean wrapNeeded) {
        unwrapping = false;
        if (transferReadUnwrapping) {
            completeTransferReadUnwrap(status, wrapNeeded);
        }
        if (transferWriteUnwrapping) {
            completeTransferWriteUnwrap(status);
        }
    }

    /**
     * A successful sub-read has appended to inNetData; unwrapping is cleared first so the re-entry
     * guard lets the retry run.
     */
    private void completeUnwrapRead(int status) {
        if (status < 0) {
            unwrapComplete(status, false);
        } else {
            unwrapping = false;
            unwrap();
        }
    }

    /**
     * Encrypts outAppData into outNetData, also emitting handshake records, until plaintext is
     * gone with no handshake running, the engine needs peer data, or it closes.
     */
    private void wrap() {
        boolean closed = false;
        if (wrapping) {
            return;
        } else {
            wrapping = true;
        }
        int beginAppPos = outAppData.position();
        // repeat starts true even with empty outAppData, so a call can emit handshake data with no
        // plaintext.
        boolean repeat = true;
        boolean unwrapNeeded = false;
        int loop = 0;
        while (repeat) {
            ++loop;
            if (loop > 10) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "{0}{1} callWrap loop {2}", new Object[]{id, idDetails, loop});
                }
            }
            repeat = false;
            // Same flip and compact discipline as unwrap: unconsumed plaintext stays at the front
            // of outAppData.
            outAppData.flip();
            SSLEngineResult result = null;
            try {
                result = engine.wrap(outAppData, outNetData);
            } catch (SSLException ex) {
                log.log(Level.SEVERE, "SSL encrypt failed:\n {0}", ex.toString());
                if (ex instanceof SSLHandshakeException) {
                    log.warning("SSL error: Check the proxy SSL keystore has valid trusted certificates");
                }
                wrapComplete(-1, false);
                return;
            }
            outAppData.compact();
            switch (result.getHandshakeStatus()) {
                case NEED_TASK:
                    int t = 0;
                    for (Runnable task = engine.getDelegatedTask(); null != task; task = engine.getDelegatedTask()) {
                        ++t;
                        log.log(Level.FINEST, "Running delegated task {0} for {1}{2}", new Object[]{t, id, idDetails});
                        task.run();
                        log.log(Level.FINEST, "Run delegated task {0} for {1}{2}", new Object[]{t, id, idDetails});
                    }
                    if (t > 1) {
                        log.log(Level.FINE, "Ran {0} delegated tasks for {1}{2}", new Object[]{t, id, idDetails});
                    }
                    repeat = true;
                    break;
                case NEED_WRAP:
                    repeat = true;
                    break;
                // NEED_UNWRAP alone ends the loop and is passed on so the waiting side unwraps.
                case NEED_UNWRAP:
                    unwrapNeeded = true;
                    break;
                case FINISHED:
                    repeat = true;
                    break;
                case NOT_HANDSHAKING:
                    repeat = true;
                    break;
            }
            switch (result.getStatus()) {
                case BUFFER_UNDERFLOW:
                    // this should never happen
                    log.fine("BUFFER_UNDERFLOW -- this is bad!");
                    repeat = false;
                    break;
                case BUFFER_OVERFLOW:
                    // outNetData must hold its pending ciphertext plus one more packet; when it
                    // grows, the sub-write is rebound because it was created with the old buffer.
                    int requiredSize = engine.getSession().getPacketBufferSize();
                    log.fine("BUFFER_OVERFLOW");
                    requiredSize += outNetData.position();
                    if (requiredSize > outNetData.capacity()) {
                        ByteBuffer newBuffer = ByteBuffer.allocate(requiredSize);
                        outNetData.flip();
                        newBuffer.put(outNetData);
                        outNetData = newBuffer;
                        subWriteOp = subWriteChannel.write(new Runnable() {
                            public void run() {
                                completeSubWrite();
                            }
                        }, outNetData);
                    }
                    repeat = true;
                    break;
                case CLOSED:
                    closed = true;
                    repeat = false;
                    // These checks only log; closure is reported after the loop.
                    if (outNetData.position() == 0) {
                        if (beginAppPos == outAppData.position()) {
                            if (beginAppPos > 0) {
                                log.log(Level.FINE, "CLOSED: {0}{1} {2}", new Object[]{id, idDetails, beginAppPos});
                            }
                        }
                    }
                    break;
                case OK:
                    // The loop stops here only when all plaintext is consumed and no handshake is
                    // running; otherwise another wrap follows.
                    if (outAppData.position() == 0) {
                        if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                            repeat = false;
                        }
                    }
                    break;
            }
        }
        // produced counts plaintext consumed, e.g. 18698 bytes at the start and 0 after gives
        // 18698.
        int produced = beginAppPos - outAppData.position();
        if (produced < 0) {
            log.fine("assert: wrapped -ve amount of data");
        }
        // If outNetData holds ciphertext the sub-write is started and wrapping stays set;
        // completeSubWrite then reports the sub-write status instead of produced, without
        // unwrapNeeded.
        if (closed) {
            log.log(Level.FINE, "CLOSED: {0}{1} {2}", new Object[]{id, idDetails, beginAppPos});
            wrapComplete(-3, false);
        } else if (outNetData.position() > 0) {
            subWrite();
        } else {
            wrapComplete(produced, unwrapNeeded);
        }
    }

    /**
     * Notifies whichever side started the wrap, write side first.
     */
    private void wrapComplete(int status, boolean unwrapNeeded) {
        wrapping = false;
        if (transferWriteWrapping) {
            completeTransferWriteWrap(status, unwrapNeeded);
        }
        if (transferReadWrapping) {
            completeTransferReadWrap(status);
        }
    }

    private void completeWrapWrite(int status) {
        wrapComplete(status, false);
    }

    /**
     * Flips outNetData for draining; completeSubWrite compacts it back to fill mode.
     */
    private void subWrite() {
        outNetData.flip();
        subWriteOp.start();
    }

    /**
     * Status -6 creates a fresh sub-write on the same buffer and starts it again; any other status
     * compacts the unsent ciphertext and passes the status to the waiting wrap.
     */
    private synchronized void completeSubWrite() {
        if (-6 == subWriteOp.status()) {
            subWriteOp = subWriteChannel.write(new Runnable() {
                public void run() {
                    completeSubWrite();
                }
            }, outNetData);
            subWriteOp.start();
        } else {
            outNetData.compact();
            completeWrapWrite(subWriteOp.status());
        }
    }

    /**
     * Its completion arrives in completeSubRead with the new ciphertext appended to inNetData.
     */
    private void subRead() {
        subReadOp.start();
    }

    /**
     * Status -6 gets the same replacement and restart as for writes; any other status resumes the
     * waiting unwrap.
     */
    private synchronized void completeSubRead() {
        if (-6 == subReadOp.status()) {
            subReadOp = subReadChannel.read(new Runnable() {
                public void run() {
                    completeSubRead();
                }
            }, inNetData);
            subReadOp.start();
        } else {
            completeUnwrapRead(subReadOp.status());
        }
    }
}
