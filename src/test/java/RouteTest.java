/*
 * Starts one JARP with a ROUTE service, built from Tokens, that admits tokens for the first and
 * second echo backends and relays the rest of the connection to the address a token carries. A
 * request is the magic, a little-endian token length and the token; the answer is the magic and a
 * little-endian status. The tests cover admitted tokens reaching their backends, refusals with
 * status 1 (wrong magic, truncated token) or 2 (address not admitted, oversized length) followed
 * by a close, the idle timeout, a header that arrives in pieces, and a ROUTE client reaching a
 * backend through a TCP sub-client.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.EchoServer;
import support.Jarp;
import support.Tokens;

/**
 * The ROUTE service and client through JARP as a user starts it.
 */
public class RouteTest {
    /**
     * The same four bytes open each request and each response.
     */
    private static final byte[] MAGIC = {'S', 'g', 'd', 'G'};
    private static Tokens tokens;
    private static EchoServer first, second, forbidden;
    private static Jarp jarp;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        tokens = new Tokens(Jarp.tempDir());
        first = new EchoServer(0, "FIRST:");
        second = new EchoServer(0, "SECOND:");
        forbidden = new EchoServer(0, "FORBIDDEN:");
        port = Jarp.freePort();
        // The forbidden backend is left out of serviceElements, so a token for its address is
        // refused with status 2. The 1500 timeout is what closes a silent client.
        String service = "<service id=\"tcp\" class=\"TCP\"/><service id=\"route\" class=\"ROUTE\">"
            + "<subService id=\"tcp\"/>"
            + tokens.serviceElements(first.address(), second.address())
            + "<timeout>1500</timeout><issueTolerance>60</issueTolerance></service>";
        // The route has no target address, since each admitted token names its own.
        jarp = Jarp.start(Jarp.config(service, "<client id=\"out\" class=\"TCP\"/>",
                Jarp.route("route", "127.0.0.1:" + port, "out", null))).awaitRunning();
    }

    @AfterClass
    public static void stop() throws Exception {
        jarp.close();
        first.close();
        second.close();
        forbidden.close();
    }

    private static byte[] header(byte[] magic, int length) {
        // Eight bytes: the four magic bytes followed by the length as a little-endian int.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(magic).putInt(length).array();
    }

    /** Sends the header and token; returns the response status, or -1 when closed without one. */
    private static int request(Socket s, byte[] magic, byte[] token) throws IOException {
        s.setSoTimeout(10000);
        s.getOutputStream().write(header(magic, token.length));
        s.getOutputStream().write(token);
        return response(s);
    }

    private static int response(Socket s) throws IOException {
        // readNBytes returns an empty array when the connection closes before any byte, which maps
        // to -1. A partial answer fails the magic check instead.
        byte[] answer = s.getInputStream().readNBytes(8);
        if (answer.length == 0)
            return -1;
        assertArrayEquals(MAGIC, java.util.Arrays.copyOf(answer, 4));
        return ByteBuffer.wrap(answer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static void assertRefused(int status, byte[] magic, byte[] token) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            assertEquals(status, request(s, magic, token));
            // Every refusal must be followed by the server closing the connection.
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void admittedTokensReachTheirOwnRoutes() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // Status 0 admits the token, and from then on the connection is a plain relay to the
            // echo server, whose prefix shows which backend answered.
            assertEquals(0, request(s, MAGIC, tokens.token(first.address())));
            s.getOutputStream().write("hello".getBytes());
            assertEquals("FIRST:hello", new String(s.getInputStream().readNBytes(11)));
        }
        try (Socket s = new Socket("127.0.0.1", port)) {
            assertEquals(0, request(s, MAGIC, tokens.token(second.address())));
            s.getOutputStream().write("there".getBytes());
            assertEquals("SECOND:there", new String(s.getInputStream().readNBytes(12)));
        }
    }

    @Test
    public void refusalsCloseTheConnectionAndTheNextClientIsServed() throws Exception {
        byte[] good = tokens.token(first.address());
        // wrong magic: answered once the header is in
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            // Status 1 comes as soon as the eight header bytes are in, without any token having
            // been sent.
            s.getOutputStream().write(header("XXXX".getBytes(), good.length));
            assertEquals(1, response(s));
            assertEquals(-1, s.getInputStream().read());
        }
        assertRefused(2, MAGIC, tokens.token(forbidden.address()));
        // a token that ends early is answered ERROR and closed
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(header(MAGIC, good.length));
            // Only 10 bytes of the token are sent before output is shut down, so the token ends
            // early and is answered with 1.
            s.getOutputStream().write(good, 0, 10);
            s.shutdownOutput();
            assertEquals(1, response(s));
            assertEquals(-1, s.getInputStream().read());
        }
        // a client that sends nothing is closed after the timeout
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = new Socket("127.0.0.1", port)) {
            // After all these refusals, the service still admits a good token.
            assertEquals(0, request(s, MAGIC, tokens.token(first.address())));
        }
    }

    @Test
    public void headerRules() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            // 32 * 1024 + 1 = 32769 is one above 32768. That length alone, with no token sent, is
            // answered with status 2.
            s.getOutputStream().write(header(MAGIC, 32 * 1024 + 1));
            assertEquals(2, response(s));
        }
        // a short header from a client that then stops sending is closed without an answer
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            // Four of the eight header bytes are sent, then output is shut down, so the server
            // closes without sending any bytes.
            s.getOutputStream().write(MAGIC);
            s.shutdownOutput();
            assertEquals(-1, response(s));
        }
        // a header arriving in pieces is still read
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            byte[] token = tokens.token(second.address());
            byte[] header = header(MAGIC, token.length);
            // The header is split 3 and 5 with a pause, so the server must put it together from
            // more than one read.
            s.getOutputStream().write(header, 0, 3);
            Thread.sleep(100);
            s.getOutputStream().write(header, 3, 5);
            s.getOutputStream().write(token);
            assertEquals(0, response(s));
        }
    }

    @Test
    public void routeClientConnectsThroughItsSubClient() throws Exception {
        int clientPort = Jarp.freePort();
        // The ROUTE client wraps the TCP client as its sub-client. The SECOND: prefix in the reply
        // shows that the connection reached the second backend's address.
        String clients = "<client id=\"tcp\" class=\"TCP\"/><client id=\"routed\" class=\"ROUTE\"><subClient id=\"tcp\"/></client>";
        try (Jarp other = Jarp.start(Jarp.config("<service id=\"in\" class=\"TCP\"/>", clients,
                Jarp.route("in", "127.0.0.1:" + clientPort, "routed", second.address()))).awaitRunning()) {
            try (Socket s = new Socket("127.0.0.1", clientPort)) {
                s.setSoTimeout(10000);
                s.getOutputStream().write("via".getBytes());
                assertEquals("SECOND:via", new String(s.getInputStream().readNBytes(10)));
            }
        }
    }
}
