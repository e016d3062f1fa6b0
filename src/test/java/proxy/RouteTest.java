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
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
    private ThreadPoolExecutor executor;
    private AsyncDispatcher dispatcher;
    private EchoServer echo;
    private int port;
    private final AtomicInteger connects = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        executor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadPoolExecutor.DiscardPolicy());
        dispatcher = new AsyncDispatcher(executor);
        dispatcher.init();
        executor.execute(dispatcher);
        echo = new EchoServer();
        port = Jarp.freePort();
    }

    @After
    public void tearDown() throws Exception {
        executor.shutdownNow();
        echo.close();
    }

    /** A proxy with one route; the client "none" has no resource for a connection. */
    private Route start(String client, String routeElements) throws Exception {
        Map<String, AsyncChannelServiceFactory> services = new HashMap<>();
        services.put("TCP", new AsyncTcpChannelServiceFactory(dispatcher));
        Map<String, AsyncChannelClientFactory> clients = new HashMap<>();
        clients.put("TCP", new AsyncTcpChannelClientFactory(dispatcher));
        clients.put("NONE", () -> new AsyncChannelClient() {
            public AsyncConnectOp connect(Runnable completion, String destination) {
                connects.incrementAndGet();
                return null;
            }
            public void initialize(org.w3c.dom.Element e, Map<String, Object> m) {
            }
        });
        String xml = Jarp.config("<service id=\"tcp\" class=\"TCP\"/>",
            "<client id=\"tcpout\" class=\"TCP\"/><client id=\"none\" class=\"NONE\"/>",
            Jarp.route("tcp", "127.0.0.1:" + port, client, echo.address()).replace("</route>", routeElements + "</route>"));
        Map<String, Object> context = new HashMap<>();
        context.put("_executor", executor);
        context.put("_dispatcher", dispatcher);
        context.put("_pwdpromptflag", false);
        Proxy proxy = new Proxy(services, clients);
        proxy.initialize(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement(), context);
        proxy.start();
        Thread.sleep(200);
        return proxy.getRoutes().get(0);
    }



    @Test
    public void setMaxConnectionsLowersAndRaisesTheLimit() throws Exception {
        Route route = start("tcpout", "<maxConnections>3</maxConnections>");
        Socket a = Jarp.relayed(port);
        route.setMaxConnections(1);     // at the count: stop accepting, keep a
        Jarp.assertRefused(port);
        a.getOutputStream().write("y".getBytes());
        assertEquals('y', a.getInputStream().read());
        route.setMaxConnections(3);     // a stopped route restarts
        Socket b = Jarp.relayed(port);
        route.setMaxConnections(0);     // zero stops a running route
        Jarp.assertRefused(port);
        a.close();                      // and a closing connection does not restart it
        Jarp.assertRefused(port);
        route.setMaxConnections(2);
        Jarp.relayed(port).close();
        b.close();
    }

    @Test
    public void routeStopsAtTheConfiguredLimitAndRestartsBelowIt() throws Exception {
        Route route = start("tcpout", "<maxConnections>2</maxConnections>");
        Socket a = Jarp.relayed(port);
        Socket b = Jarp.relayed(port);
        Jarp.assertRefused(port);
        assertEquals(2, route.getRunningConnections().size());
        b.close();
        Thread.sleep(300);
        Jarp.relayed(port).close();
        a.close();
        Thread.sleep(300);
        // a cancelled accept is restarted
        route.cancel();
        Thread.sleep(200);
        Jarp.relayed(port).close();
    }

    /** The number of connects the route asks of a client with no resource for two clients. */
    private int connectsForTwoClients(String routeElements) throws Exception {
        start("none", routeElements);
        try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port)) {
            Thread.sleep(500);
            return connects.get();
        }
    }

    @Test
    public void noResourceEndsTheRouteOnlyWhenTold() throws Exception {
        assertEquals(1, connectsForTwoClients("<continueOnNoResource>false</continueOnNoResource>"));
    }

    @Test
    public void noResourceContinuesByDefault() throws Exception {
        assertEquals(2, connectsForTwoClients(""));
    }
}
