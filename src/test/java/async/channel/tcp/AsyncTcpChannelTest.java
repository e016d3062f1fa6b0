/*
 * Drives the TCP async channel and the dispatcher directly over loopback sockets, checking the
 * status each operation reports. Success gives 0 or a byte count; negative codes mark failure,
 * cancellation, a full buffer and end of stream. setUp runs the dispatcher on one thread of a
 * three-thread pool. Every operation gets the same signal Runnable, which releases one permit of
 * done, so run starts an op and waits for one completion before reading its status. Operations can
 * be started again after they complete, and several tests rerun the same op.
 */
package async.channel.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncConnectOp;
import async.dispatch.AsyncDispatcher;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The read and write status codes the relay rests on.
 */
public class AsyncTcpChannelTest {
    private ThreadPoolExecutor executor;
    private AsyncDispatcher dispatcher;
    private ServerSocket server;
    /**
     * Each completion adds one permit and each wait takes one, so a completion that nobody waits
     * for would satisfy a later wait.
     */
    private final Semaphore done = new Semaphore(0);
    private final Runnable signal = new Runnable() {
        public void run() {
            done.release();
        }
    };

    @Before
    public void setUp() throws Exception {
        // Three fixed threads, one of them taken by the dispatcher loop. DiscardPolicy drops tasks
        // submitted after shutdownNow in tearDown instead of throwing.
        executor = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadPoolExecutor.DiscardPolicy());
        dispatcher = new AsyncDispatcher(executor);
        dispatcher.init();
        executor.execute(dispatcher);
        // Backlog 5 on the loopback address with a system-chosen port; connects sit in the backlog
        // until a test accepts them.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        executor.shutdownNow();
    }

    private int run(AsyncOp op) throws InterruptedException {
        op.start();
        // Every op here completes through signal, so one permit means this op finished; the 10 s
        // limit keeps a hang from blocking the test.
        assertTrue("op did not complete", done.tryAcquire(10, TimeUnit.SECONDS));
        return op.status();
    }

    private AsyncConnectOp connect(String address) throws InterruptedException {
        // The client factory's channel connects asynchronously; run waits for it, and the op's
        // result then holds the connected channel.
        AsyncConnectOp op = new AsyncTcpChannelClientFactory(dispatcher).newInstance().connect(signal, address);
        run(op);
        return op;
    }

    @Test
    public void connectFailsOnRefusedOrBadAddress() throws Exception {
        int closedPort;
        // The port is bound and released at once, so a later connect to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertEquals(-1, connect("127.0.0.1:" + closedPort).status());
        // An address with no port fails with the same -1 as a refused connection.
        assertEquals(-1, connect("no-port").status());
    }

    @Test
    public void readStatusCodes() throws Exception {
        AsyncConnectOp c = connect("127.0.0.1:" + server.getLocalPort());
        assertEquals(0, c.status());
        AsyncChannel channel = c.result();
        Socket peer = server.accept();

        // a read waits for data, then completes with the byte count
        ByteBuffer buffer = ByteBuffer.allocate(4);
        AsyncOp read = channel.input().read(signal, buffer);
        read.start();
        // No permit after 100 ms shows the read is waiting for data rather than completing at
        // once.
        Thread.sleep(100);
        assertFalse(done.tryAcquire());
        peer.getOutputStream().write("abcdef".getBytes());
        assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
        // The 4-byte buffer fills from the 6 bytes written, leaving 2 unread in the socket.
        assertEquals(4, read.status());
        // no room left: -6
        assertEquals(-6, run(read));
        // Clearing makes room, and rerunning the same op reads the 2 bytes left over from the 6.
        buffer.clear();
        assertEquals(2, run(read));

        // a waiting read that is cancelled: -2
        read.start();
        Thread.sleep(100);
        // Cancelling the waiting read still completes it through signal, which releases a permit.
        read.cancel();
        assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals(-2, read.status());

        // cancelled while no select is armed: -2 at its next start
        read = channel.input().read(signal, buffer);
        // The op is cancelled before any start, and it reports -2 once run starts it.
        read.cancel();
        assertEquals(-2, run(read));

        // end of stream: -3
        peer.close();
        // After the peer closes, a read with room in the buffer sees end of stream, so -6 cannot
        // be what it reports.
        assertEquals(-3, run(channel.input().read(signal, buffer)));
    }

    @Test
    public void aSelectReplacedByANewerOneAndThenCancelledLeavesTheNewerArmed() throws Exception {
        // A raw non-blocking SocketChannel lets two selects for OP_READ be armed on one channel
        // through the dispatcher.
        SocketChannel channel = SocketChannel.open(server.getLocalSocketAddress());
        channel.configureBlocking(false);
        Socket peer = server.accept();
        final Semaphore newerDone = new Semaphore(0);
        AsyncOp older = dispatcher.select(signal, channel, SelectionKey.OP_READ);
        AsyncOp newer = dispatcher.select(new Runnable() {
            public void run() {
                newerDone.release();
            }
        }, channel, SelectionKey.OP_READ);
        older.start();
        newer.start();
        // Cancelling the older select completes it through signal with -2. The newer one, armed on
        // the same channel for the same interest, must stay armed.
        older.cancel();
        assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals(-2, older.status());
        // One byte makes the channel readable, which completes the newer select with 0.
        peer.getOutputStream().write(1);
        assertTrue("the newer select was not notified", newerDone.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals(0, newer.status());
        channel.close();
    }

    @Test
    public void cancellingAListenerThatNeverStartedCompletesCancelled() throws Exception {
        // The listener is cancelled without ever being started, and that alone completes it
        // through signal.
        AsyncOp listen = new AsyncTcpChannelServiceFactory(dispatcher).newInstance(null).listen(signal, "127.0.0.1:0");
        listen.cancel();
        assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals(-2, listen.status());
    }

    @Test
    public void partialWriteCompletesOnceAllIsWritten() throws Exception {
        AsyncChannel channel = connect("127.0.0.1:" + server.getLocalPort()).result();
        Socket peer = server.accept();
        ByteBuffer data = ByteBuffer.allocate(8 * 1024 * 1024);
        AsyncOp write = channel.output().write(signal, data);
        write.start();
        // the peer is not reading, so the socket takes only part of it
        Thread.sleep(200);
        assertFalse(done.tryAcquire());
        // The op moves the buffer position as bytes go out, so a position above zero with bytes
        // remaining marks a partial write that has not completed.
        assertTrue(data.position() > 0 && data.hasRemaining());
        // Reading the whole capacity lets the op finish the rest, and the count received must
        // equal the 8 MiB sent.
        long total = peer.getInputStream().readNBytes(data.capacity()).length;
        assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(write.status() >= 0);
        assertEquals(data.capacity(), total);
        assertFalse(data.hasRemaining());

        // writing to a closed peer: -3
        peer.close();
        ByteBuffer more = ByteBuffer.allocate(1024 * 1024);
        int status = 0;
        // Writes made just after the peer closes may still be taken by the local send buffer. So
        // up to 20 writes of 1 MiB are tried until one reports a negative status, which must be
        // -3.
        for (int i = 0; i < 20 && status >= 0; i++) {
            more.clear();
            status = run(channel.output().write(signal, more));
        }
        assertEquals(-3, status);
    }
}
