import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.EchoServer;
import support.Jarp;
import support.Keys;

/**
 * HTTPFilter, SSLFilter, RDPToken and Reflection through one JARP started as
 * a user starts it; each backend answers with its name before the echo.
 */
public class FilterServicesTest {
    private static EchoServer http, websocket, other, cookie, tls;
    private static Jarp jarp;
    private static int httpPort, strictHttpPort, patientHttpPort, sslPort, rdpPort, lenientRdpPort, limitedRdpPort, reflectionPort;
    private static File server;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Jarp.tempDir();
        server = Keys.keyPair(new File(dir, "server.jks"), "server", "CN=proxy");
        File pw = new File(dir, "pw");
        Files.writeString(pw.toPath(), Keys.PASSWORD);
        http = new EchoServer(0, "HTTP:");
        websocket = new EchoServer(0, "WS:");
        other = new EchoServer(0, "OTHER:");
        cookie = new EchoServer(0, "COOKIE:");
        tls = new EchoServer(0, "TLS:");
        httpPort = Jarp.freePort();
        strictHttpPort = Jarp.freePort();
        patientHttpPort = Jarp.freePort();
        sslPort = Jarp.freePort();
        rdpPort = Jarp.freePort();
        lenientRdpPort = Jarp.freePort();
        limitedRdpPort = Jarp.freePort();
        reflectionPort = Jarp.freePort();
        String services = "<service id=\"tcp\" class=\"TCP\"/>"
            + sub("http", "HTTPFilter", httpPort, "<timeout>1000</timeout>")
            + sub("strict", "HTTPFilter", strictHttpPort, "<minBytes>8</minBytes>")
            + sub("patient", "HTTPFilter", patientHttpPort, "<timeout>60000</timeout>")
            + sub("sslfilter", "SSLFilter", sslPort, "")
            + "<service id=\"ssl\" class=\"SSL\"><subService id=\"sslfilter\"><binding>ssl</binding></subService>"
            + "<keystore file=\"" + server + "\" password=\"" + pw + "\"/></service>"
            + sub("rdp", "RDPToken", rdpPort, "<timeout>1000</timeout>")
            + sub("lenient", "RDPToken", lenientRdpPort, "<requireToken>false</requireToken>")
            + sub("limited", "RDPToken", limitedRdpPort, "")
            + sub("reflection", "Reflection", reflectionPort, "");
        String routes = Jarp.route("http", "*", "out", http.address())
            + Jarp.route("http", "websocket", "out", websocket.address())
            + Jarp.route("http", null, "out", other.address())
            + Jarp.route("strict", "http", "out", http.address())
            + Jarp.route("patient", null, "out", other.address())
            + Jarp.route("ssl", null, "out", tls.address())
            + Jarp.route("sslfilter", null, "out", other.address())
            + Jarp.route("rdp", null, "out", other.address())
            + Jarp.route("lenient", null, "out", other.address())
            + Jarp.route("limited", null, "out", other.address()).replace("</route>", "<maxConnections>1</maxConnections></route>");
        jarp = Jarp.start(Jarp.config(services, "<client id=\"out\" class=\"TCP\"/>", routes)).awaitRunning();
    }

    private static String sub(String id, String type, int port, String inner) {
        return "<service id=\"" + id + "\" class=\"" + type + "\"><subService id=\"tcp\"><binding>127.0.0.1:" + port
            + "</binding></subService>" + inner + "</service>";
    }

    @AfterClass
    public static void stop() throws Exception {
        jarp.close();
        for (EchoServer e : new EchoServer[] {http, websocket, other, cookie, tls})
            e.close();
    }

    /** Sends the parts with a pause between them and reads everything until the connection closes or n bytes. */
    private static String send(int port, int n, String... parts) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            for (String part : parts) {
                s.getOutputStream().write(part.getBytes(Charset.forName("ISO-8859-1")));
                Thread.sleep(200);
            }
            return read(s.getInputStream(), n);
        }
    }

    private static String read(InputStream in, int n) throws IOException {
        return new String(in.readNBytes(n), Charset.forName("ISO-8859-1"));
    }

    @Test
    public void httpFilterDispatchesByFirstBytes() throws Exception {
        String get = "GET /index.html HTTP/1.1\r\nHost: x\r\nUser-Agent: test\r\n\r\n";
        assertEquals("HTTP:" + get + "more", send(httpPort, 5 + get.length() + 4, get, "more"));
        String upgrade = "GET /ws HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nSec-WebSocket-Key: a2V5\r\n\r\n";
        assertEquals("WS:" + upgrade, send(httpPort, 3 + upgrade.length(), upgrade));
        assertEquals("OTHER:\u0001binary\n", send(httpPort, 14, "\u0001binary\n"));
    }

    @Test
    public void httpFilterBranches() throws Exception {
        // a request line split over two reads
        String get = "GET / HTTP/1.0\r\nAccept: */*\r\n\r\n";
        assertEquals("HTTP:" + get, send(httpPort, 5 + get.length(), get.substring(0, 8), get.substring(8)));
        // a header that never completes times out and goes to the route with no binding
        assertEquals("OTHER:GET", send(httpPort, 9, "GET"));
        // a request line longer than the read buffer is handed on once, as soon as the buffer is full, whole
        int before = other.connections.size();
        String longLine = "GET /" + "a".repeat(1100) + " HTTP/1.1\r\nUser-Agent: test\r\n\r\n";
        assertEquals("OTHER:" + longLine, send(patientHttpPort, 6 + longLine.length(), longLine));
        assertEquals(before + 1, other.connections.size());
        // no HTTP after minBytes: there is no route with no binding, so the connection is closed
        assertEquals("", send(strictHttpPort, 1, "not http at all"));
    }

    @Test
    public void sslFilterSendsTlsToTheSslRouteAndTheRestElsewhere() throws Exception {
        try (SSLSocket s = (SSLSocket) Keys.context(null, server).getSocketFactory().createSocket("127.0.0.1", sslPort)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write("secret".getBytes());
            assertEquals("TLS:secret", read(s.getInputStream(), 10));
        }
        assertEquals("OTHER:plain", send(sslPort, 11, "plain"));
    }

    /** An X.224 connection request with the cookie line, in a TPKT. */
    private static String connectionRequest(String cookieLine) {
        String x224 = (char) (6 + cookieLine.length()) + "\u00e0\0\0\0\0\0";
        ByteBuffer tpkt = ByteBuffer.allocate(4).put((byte) 3).put((byte) 0).putShort((short) (4 + x224.length() + cookieLine.length()));
        return new String(tpkt.array(), Charset.forName("ISO-8859-1")) + x224 + cookieLine;
    }

    private static String msts(int port) {
        long ip = 127 + (1L << 24); // 127.0.0.1, least significant octet first
        int swapped = ((port & 0xff) << 8) | (port >> 8);
        return "Cookie: msts=" + ip + "." + swapped + "\r\n";
    }

    @Test
    public void rdpTokenConnectsToTheCookiesAddress() throws Exception {
        String request = connectionRequest(msts(cookie.port()));
        assertEquals("COOKIE:" + request, send(rdpPort, 7 + request.length(), request));
        String hash = connectionRequest("Cookie: mstshash=user\r\n");
        assertEquals("OTHER:" + hash, send(rdpPort, 6 + hash.length(), hash));
    }

    @Test
    public void rdpTokenBranches() throws Exception {
        String bad = connectionRequest("Cookie: msts=bad\r\n");
        String none = connectionRequest("no token\r\n");
        String good = connectionRequest(msts(cookie.port()));
        // with a token required, an unparsable cookie is dropped
        assertEquals("", send(rdpPort, 1, bad));
        // without, it goes to the default address
        assertEquals("OTHER:" + none, send(lenientRdpPort, 6 + none.length(), none));
        // each connection is routed by its own token: one that sends nothing is dropped
        try (Socket silent = new Socket("127.0.0.1", rdpPort)) {
            silent.setSoTimeout(10000);
            assertEquals("COOKIE:" + good, send(rdpPort, 7 + good.length(), good));
            assertEquals(-1, silent.getInputStream().read());
        }
        // a request whose first read is one byte
        assertEquals("COOKIE:" + good, send(rdpPort, 7 + good.length(), good.substring(0, 1), good.substring(1)));
    }

    @Test
    public void rdpTokenDropsAConnectionWhoseRouteStoppedWhileItsTokenWasRead() throws Exception {
        final String good = connectionRequest(msts(cookie.port()));
        try (Socket waiting = new Socket("127.0.0.1", limitedRdpPort); Socket first = new Socket("127.0.0.1", limitedRdpPort)) {
            waiting.setSoTimeout(10000);
            first.setSoTimeout(10000);
            first.getOutputStream().write(good.getBytes(Charset.forName("ISO-8859-1")));
            assertEquals("COOKIE:" + good, read(first.getInputStream(), 7 + good.length()));
            // the route is at its limit of one now
            waiting.getOutputStream().write(good.getBytes(Charset.forName("ISO-8859-1")));
            assertEquals(-1, waiting.getInputStream().read());
        }
        // below the limit again, the route is served
        Jarp.await("the limited route was not served again", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                try {
                    return send(limitedRdpPort, 7 + good.length(), good).equals("COOKIE:" + good);
                } catch (IOException dropped) {
                    return false;
                }
            }
        });
    }

    @Test
    public void aServiceWhoseSubServiceGivesNoListenerStopsAndTheProxyRunsOn() throws Exception {
        int port = Jarp.freePort();
        String services = "<service id=\"tcp\" class=\"TCP\"/><service id=\"nobinding\" class=\"HTTPFilter\"><subService id=\"tcp\"/></service>";
        try (final Jarp j = Jarp.start(Jarp.config(services, "<client id=\"out\" class=\"TCP\"/>",
                Jarp.route("tcp", "127.0.0.1:" + port, "out", other.address()))).awaitRunning()) {
            Jarp.await("the service did not stop", new Callable<Boolean>() {
                public Boolean call() {
                    return j.output().contains("stopped with status");
                }
            });
            assertEquals("OTHER:x", send(port, 7, "x"));
        }
    }

    @Test
    public void reflectionSendsEachClientItsOwnBytes() throws Exception {
        Socket[] clients = new Socket[3];
        for (int i = 0; i < clients.length; i++) {
            clients[i] = new Socket("127.0.0.1", reflectionPort);
            clients[i].setSoTimeout(10000);
            clients[i].getOutputStream().write(("client " + i).getBytes());
        }
        for (int i = 0; i < clients.length; i++) {
            assertEquals("client " + i, read(clients[i].getInputStream(), 8));
            clients[i].getOutputStream().write("again".getBytes());
            assertEquals("again", read(clients[i].getInputStream(), 5));
            clients[i].close();
        }
    }
}
