/*
 * Runs a Proxy inside the test process on a real dispatcher and TCP sockets, with one route from a
 * local TCP service to an echo server or to a client that never connects. The tests check when
 * that route accepts, stops and restarts. The route's progress is seen through log records: a
 * handler counts accept requests, cancellations and no-resource stops, while the fake client
 * counts connect calls. Because the route works on dispatcher threads, tests wait on these
 * counters and on the executor going idle before asserting. Connection limits are checked from
 * outside with Jarp helpers that relay one byte or expect a refused connect.
 */
package proxy;

import static org.junit.Assert.assertEquals;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;
import async.channel.AsyncChannelServiceFactory;
import async.channel.AsyncConnectOp;
import async.channel.tcp.AsyncTcpChannelClientFactory;
import async.channel.tcp.AsyncTcpChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import support.EchoServer;
import support.Jarp;

/**
 * The branches of Route.run and Route.setMaxConnections, on a proxy built as
 * JARP builds it, in this process.
 */
public class RouteTest {
    /**
     * Four fixed threads, one held by the dispatcher for the whole test; DiscardPolicy drops tasks
     * submitted after shutdownNow instead of throwing.
     */
    private ThreadPoolExecutor executor;
    private AsyncDispatcher dispatcher;
    private EchoServer echo;
    private int port;
    /**
     * Incremented by the NONE client on each connect call, each of which returns a null operation.
     */
    private final AtomicInteger connects = new AtomicInteger();
    /**
     * Fed by acceptCounter from log message text; each test instance starts them at zero.
     */
    private final AtomicInteger accepts = new AtomicInteger();
    private final AtomicInteger cancels = new AtomicInteger();
    private final AtomicInteger stops = new AtomicInteger();
    /**
     * Kept in static fields so the loggers, whose level and handlers setUp changes, are not
     * garbage collected and recreated without them.
     */
    private static final Logger connectorLog = Logger.getLogger(Connector.class.getName());
    private static final Logger routeLog = Logger.getLogger(Route.class.getName());
    /** Counts the accepts the route asks of its connector, and the cancels and no-resource stops it sees. */
    private final Handler acceptCounter = new Handler() {
        // Matching is on the raw message text, so a changed message in Connector or Route stops
        // the count without any error.
        public void publish(LogRecord record) {
            if ("accepting connection".equals(record.getMessage()))
                accepts.incrementAndGet();
            if ("Route status cancelled".equals(record.getMessage()))
                cancels.incrementAndGet();
            if (record.getMessage().contains("stopped due to no available resource"))
                stops.incrementAndGet();
        }
        public void flush() {
        }
        public void close() {
        }
    };

    @Before
    public void setUp() throws Exception {
        executor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadPoolExecutor.DiscardPolicy());
        // init runs before the dispatcher is executed; once executing, it keeps one of the four
        // threads, which awaitSettled relies on.
        dispatcher = new AsyncDispatcher(executor);
        dispatcher.init();
        executor.execute(dispatcher);
        echo = new EchoServer();
        port = Jarp.freePort();
        // FINER lets connector records down to that level reach the handler; the route logger
        // keeps its default level.
        connectorLog.setLevel(Level.FINER);
        connectorLog.addHandler(acceptCounter);
        routeLog.addHandler(acceptCounter);
    }

    @After
    public void tearDown() throws Exception {
        // The loggers outlive the test instance, so the handler must be removed or it would keep
        // feeding this instance's counters during later tests.
        connectorLog.removeHandler(acceptCounter);
        routeLog.removeHandler(acceptCounter);
        // shutdownNow interrupts the dispatcher and any running tasks before the echo server
        // closes.
        executor.shutdownNow();
        echo.close();
    }

    /** A proxy with one route; the client "none" has no resource for a connection. */
    private Route start(String client, String routeElements) throws Exception {
        // Factories are looked up by the class attribute in the configuration, here TCP and NONE.
        Map<String, AsyncChannelServiceFactory> services = new HashMap<>();
        services.put("TCP", new AsyncTcpChannelServiceFactory(dispatcher));
        Map<String, AsyncChannelClientFactory> clients = new HashMap<>();
        clients.put("TCP", new AsyncTcpChannelClientFactory(dispatcher));
        // A null operation from connect is what the route sees as no resource; connects counts the
        // attempts.
        clients.put("NONE", new AsyncChannelClientFactory() {
            public AsyncChannelClient newInstance() {
                return new AsyncChannelClient() {
                    public AsyncConnectOp connect(Runnable completion, String destination) {
                        connects.incrementAndGet();
                        return null;
                    }
                    public void initialize(org.w3c.dom.Element e, Map<String, Object> m) {
                    }
                };
            }
        });
        String xml = Jarp.config("<service id=\"tcp\" class=\"TCP\"/>",
            "<client id=\"tcpout\" class=\"TCP\"/><client id=\"none\" class=\"NONE\"/>",
            Jarp.route("tcp", "127.0.0.1:" + port, client, echo.address()).replace("</route>", routeElements + "</route>"));
        // The context carries the shared executor and dispatcher, and a false _pwdpromptflag.
        Map<String, Object> context = new HashMap<>();
        context.put("_executor", executor);
        context.put("_dispatcher", dispatcher);
        context.put("_pwdpromptflag", false);
        Proxy proxy = new Proxy(services, clients);
        proxy.initialize(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement(), context);
        proxy.start();
        // The configuration has exactly one route, so the first in the list is it.
        return proxy.getRoutes().get(0);
    }

    /** Waits until the route has asked for its n-th accept and the proxy has settled, so that it is accepting. */
    private void awaitAccepts(final int n) throws Exception {
        // accepts only grows, so >= n also passes if the route has asked more often than n times.
        Jarp.await("the route did not accept again", new Callable<Boolean>() {
            public Boolean call() {
                return accepts.get() >= n;
            }
        });
        awaitSettled();
    }

    /** Waits until only the dispatcher runs, so that the route has handled the last completion. */
    private void awaitSettled() throws Exception {
        Jarp.await("the proxy did not settle", new Callable<Boolean>() {
            public Boolean call() {
                // The one active thread is the dispatcher; with the queue also empty, no
                // completion is left to handle.
                return executor.getActiveCount() == 1 && executor.getQueue().isEmpty();
            }
        });
    }

    @Test
    public void setMaxConnectionsLowersAndRaisesTheLimit() throws Exception {
        Route route = start("tcpout", "<maxConnections>3</maxConnections>");
        Socket a = Jarp.relayed(port);
        // Start asks accept 1; with one of three connections in use, the route asks accept 2.
        awaitAccepts(2);
        route.setMaxConnections(1);     // at the count: stop accepting, keep a
        // The route refuses new connections while a still relays bytes.
        Jarp.assertRefused(port);
        a.getOutputStream().write("y".getBytes());
        assertEquals('y', a.getInputStream().read());
        route.setMaxConnections(3);     // a stopped route restarts
        Socket b = Jarp.relayed(port);
        // The restart is accept 3; after b, with two of three in use, the route asks accept 4.
        awaitAccepts(4);
        route.setMaxConnections(0);     // zero stops a running route
        Jarp.assertRefused(port);
        a.close();                      // and a closing connection does not restart it
        // Waiting on the running list rather than a fixed delay puts the refusal check after the
        // route has handled a's end.
        Jarp.await("a did not end", new Callable<Boolean>() {
            public Boolean call() {
                return route.getRunningConnections().size() == 1;
            }
        });
        Jarp.assertRefused(port);
        // A limit of two allows one connection beside b; the relayed one is closed at once.
        route.setMaxConnections(2);
        Jarp.relayed(port).close();
        b.close();
    }

    @Test
    public void routeStopsAtTheConfiguredLimitAndRestartsBelowIt() throws Exception {
        Route route = start("tcpout", "<maxConnections>2</maxConnections>");
        Socket a = Jarp.relayed(port);
        Socket b = Jarp.relayed(port);
        // a and b fill the limit of 2, so a third connect is refused.
        Jarp.assertRefused(port);
        assertEquals(2, route.getRunningConnections().size());
        b.close();
        // relayedOnceAccepting retries until the route has reacted to b's end and accepts again.
        Jarp.relayedOnceAccepting(port).close();
        a.close();
        // a cancelled route does not accept again
        awaitAccepts(4);
        // The snapshot is taken once the route is accepting and settled, so any later rise could
        // only come from the cancelled route.
        int asked = accepts.get();
        route.cancel();
        Jarp.await("the accept was not cancelled", new Callable<Boolean>() {
            public Boolean call() {
                return cancels.get() == 1;
            }
        });
        // Settling again lets any late completion run before the counts are compared.
        awaitSettled();
        assertEquals(asked, accepts.get());
    }

    @Test
    public void aLimitRaisedFromZeroStartsTheRouteAndOneLoweredBelowTheCountKeepsItStopped() throws Exception {
        final Route route = start("tcpout", "<maxConnections>0</maxConnections>");
        // With a limit of zero the route does not accept at start.
        Jarp.assertRefused(port);
        route.setMaxConnections(2);
        // Raising the limit starts the route, which may take a moment, hence the retrying connect.
        Socket a = Jarp.relayedOnceAccepting(port);
        Socket b = Jarp.relayed(port);
        Jarp.assertRefused(port);
        route.setMaxConnections(1);     // below the count: it stays stopped
        Jarp.assertRefused(port);
        // Once b ends, one connection runs, equal to the lowered limit of 1.
        b.close();
        Jarp.await("b did not end", new Callable<Boolean>() {
            public Boolean call() {
                return route.getRunningConnections().size() == 1;
            }
        });
        Jarp.assertRefused(port);       // at the limit
        a.close();
        // With none running, 0 < 1, so the route accepts again.
        Jarp.relayedOnceAccepting(port).close();
    }

    @Test
    public void routeAcceptsAgainWheneverAConnectionEndsBelowTheLimit() throws Exception {
        Route route = start("tcpout", "<maxConnections>1</maxConnections>");
        // With a limit of 1 each connection must end before the next is accepted, so every
        // iteration waits for a restart.
        for (int i = 0; i < 200; i++)
            Jarp.relayedOnceAccepting(port).close();
        // pairs that close together
        awaitAccepts(201);
        route.setMaxConnections(2);
        for (int i = 0; i < 20; i++) {
            // b is accepted only because the limit is now 2; the two then close back to back, so
            // their ends are handled close together.
            Socket a = Jarp.relayedOnceAccepting(port);
            Socket b = Jarp.relayedOnceAccepting(port);
            a.close();
            b.close();
        }
        // After the last pair the route must still accept.
        Jarp.relayedOnceAccepting(port).close();
    }

    /** Two clients connect to a route whose client has no resource; returns once it was asked n connects and settled. */
    private void twoClients(String routeElements, final int n) throws Exception {
        start("none", routeElements);
        // Both sockets stay open until the expected connects have happened and the proxy has
        // settled, then close.
        try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port)) {
            Jarp.await("connects: " + connects.get(), new Callable<Boolean>() {
                public Boolean call() {
                    return connects.get() >= n;
                }
            });
            awaitSettled();
        }
    }

    @Test
    public void noResourceEndsTheRouteOnlyWhenTold() throws Exception {
        // With continueOnNoResource false, the null connect ends the route: one accept and one
        // connect, and the second client never gets a connect.
        twoClients("<continueOnNoResource>false</continueOnNoResource>", 1);
        assertEquals(1, accepts.get());
        assertEquals(1, connects.get());
    }

    @Test
    public void aPortTakenEndsTheRouteOnlyWhenTold() throws Exception {
        // Holding the port first leaves the service nowhere to listen, which the route reports as
        // no available resource.
        try (ServerSocket taken = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            start("tcpout", "<continueOnNoResource>false</continueOnNoResource>");
            Jarp.await("the route did not stop", new Callable<Boolean>() {
                public Boolean call() {
                    return stops.get() == 1;
                }
            });
            awaitSettled();
            // The route asked one accept and stopped instead of retrying.
            assertEquals(1, accepts.get());
        }
    }

    @Test
    public void noResourceContinuesByDefault() throws Exception {
        // By default the route goes on after the first null connect, so the second client causes a
        // second connect.
        twoClients("", 2);
    }
}
