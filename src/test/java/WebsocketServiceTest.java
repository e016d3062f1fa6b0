/*
 * Starts one proxy process for the whole class, with two WEBSOCKET services and two
 * WEBSOCKET-CLIENT clients, then plays hand-built WebSocket clients against it over plain sockets.
 * A client upgrades over HTTP, then sends a token frame that Tokens builds for the EchoServer
 * backend. The proxy relays to the token's destination, and the WEBSOCKET-CLIENT writes its marker
 * ahead of the data, which the echo returns. answer reads the upgrade reply and frame builds
 * masked binary frames, deflated on request. The tests cover version 13 with and without
 * compression, the version 76 handshake, the bare marker, and refusals that must close the
 * connection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.zip.Deflater;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import support.EchoServer;
import support.Jarp;
import support.Tokens;

/**
 * The WEBSOCKET service and WEBSOCKET-CLIENT through JARP as a user starts it.
 */
public class WebsocketServiceTest {
    /**
     * One proxy and one backend serve every test, so a test that left the proxy unable to serve
     * would break later ones.
     */
    private static Tokens tokens;
    private static EchoServer backend;
    private static Jarp jarp;
    /**
     * port serves the compressing ws service and plainPort the same service with compression off.
     * tcpPort is a plain TCP route whose client is a WEBSOCKET-CLIENT without a protocol.
     */
    private static int port, plainPort, tcpPort;

    @BeforeClass
    public static void start() throws Exception {
        tokens = new Tokens(Jarp.tempDir());
        backend = new EchoServer();
        port = Jarp.freePort();
        plainPort = Jarp.freePort();
        tcpPort = Jarp.freePort();
        // The 1500 ms timeout is what closes the clients that stall halfway in the refusal test.
        // It is well inside the 10 s socket read timeout.
        String elements = tokens.serviceElements(backend.address()) + "<timeout>1500</timeout><issueTolerance>60</issueTolerance>";
        String services = "<service id=\"tcp\" class=\"TCP\"/>"
            + "<service id=\"ws\" class=\"WEBSOCKET\"><subService id=\"tcp\"/>" + elements + "</service>"
            + "<service id=\"plain\" class=\"WEBSOCKET\"><subService id=\"tcp\"/>" + elements
            + "<websocketCompression>off</websocketCompression></service>";
        String clients = "<client id=\"out\" class=\"TCP\"/><client id=\"wsout\" class=\"WEBSOCKET-CLIENT\"><subClient id=\"out\"/></client>"
            + "<client id=\"wsbare\" class=\"WEBSOCKET-CLIENT\"><subClient id=\"out\"/></client>";
        // The two websocket routes name no destination address, so the destination comes from the
        // token. The tcp route goes straight to the backend through wsbare.
        jarp = Jarp.start(Jarp.config(services, clients, Jarp.route("ws", "127.0.0.1:" + port, "wsout", null)
                + Jarp.route("plain", "127.0.0.1:" + plainPort, "wsout", null)
                + Jarp.route("tcp", "127.0.0.1:" + tcpPort, "wsbare", backend.address()))).awaitRunning();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The proxy is closed before the backend it relays to.
        jarp.close();
        backend.close();
    }

    private static Socket connect(int port) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(10000);
        return s;
    }

    /**
     * Builds a version 13 upgrade request for the AIP subprotocol. extensions is either empty or a
     * full header line ending in CRLF, and the last CRLF ends the headers. The key is fixed, so
     * the Sec-WebSocket-Accept the server derives from it is fixed too.
     */
    private static String handshake13(String extensions) {
        return "GET /gateway HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n"
            + "Sec-WebSocket-Protocol: AIP\r\n" + extensions + "\r\n";
    }

    /** Reads up to the blank line that ends the answer's headers. */
    private static String answer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time so that nothing past the blank line is consumed: the version 76
        // digest and any later frames stay in the stream for the caller. ISO-8859-1 maps each byte
        // to one character, so the text is exact.
        while (!out.toString(Charset.forName("ISO-8859-1")).endsWith("\r\n\r\n")) {
            int b = in.read();
            // At end of stream the partial text is returned, so a closed connection gives whatever
            // arrived before the close.
            if (b < 0)
                break;
            out.write(b);
        }
        return out.toString(Charset.forName("ISO-8859-1"));
    }

    /** A masked client frame, deflated when asked. */
    private static byte[] frame(byte[] payload, boolean deflate) {
        if (deflate) {
            // Raw deflate with no zlib header or trailer. finish ends the stream so that one
            // deflate call emits it all into a buffer 64 bytes longer than the payload, and the
            // result is cut to the count deflate returns.
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            deflater.setInput(payload);
            deflater.finish();
            byte[] out = new byte[payload.length + 64];
            payload = java.util.Arrays.copyOf(out, deflater.deflate(out));
        }
        // The 8 extra bytes cover two header bytes, up to two extended length bytes and four mask
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(payload.length + 8);
        // 0x82 is a final binary frame; 0xC2 also sets the first reserved bit, which
        // permessage-deflate uses to mark a compressed message.
        b.put((byte) (deflate ? 0xC2 : 0x82));
        // Below 126, the length fits in the second byte beside the mask bit; otherwise 126 goes
        // there and the length follows as 16 bits. A 10-byte payload gives 0x82, 0x8A, four mask
        // bytes and the 10 bytes, 16 in all.
        if (payload.length < 126)
            b.put((byte) (0x80 | payload.length));
        else
            b.put((byte) (0x80 | 126)).putShort((short) payload.length);
        byte[] mask = {1, 2, 3, 4};
        b.put(mask);
        // Each byte is XORed with mask[i % 4]; for example, byte 5 is XORed with mask[1], which is
        // 2.
        for (int i = 0; i < payload.length; i++)
            b.put((byte) (payload[i] ^ mask[i % 4]));
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    private static void assertRelayed(Socket s) throws IOException {
        s.getOutputStream().write("data".getBytes());
        // The backend echoes everything the proxy sent it. So the 12 bytes are what the
        // WEBSOCKET-CLIENT wrote before relaying, then the four data bytes.
        assertEquals("WEBSAIP data", new String(s.getInputStream().readNBytes(12)));
    }

    @Test
    public void version13ClientIsAdmittedAndRelayed() throws Exception {
        try (Socket s = connect(port)) {
            s.getOutputStream().write(handshake13("Sec-WebSocket-Extensions: permessage-deflate\r\n").getBytes());
            String answer = answer(s.getInputStream());
            // A 101 answer means the upgrade was accepted; the accept value must match the fixed
            // request key, and the AIP subprotocol is confirmed.
            assertTrue(answer, answer.startsWith("HTTP/1.1 101"));
            assertTrue(answer, answer.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
            assertTrue(answer, answer.contains("Sec-WebSocket-Protocol: AIP\r\n"));
            assertTrue(answer, answer.contains("permessage-deflate"));
            // With compression agreed, the token frame is deflated and carries the compressed bit.
            s.getOutputStream().write(frame(tokens.token(backend.address()), true));
            assertRelayed(s);
        }
        // compression off: not agreed, and the token frame is plain
        try (Socket s = connect(plainPort)) {
            s.getOutputStream().write(handshake13("Sec-WebSocket-Extensions: permessage-deflate\r\n").getBytes());
            String answer = answer(s.getInputStream());
            assertTrue(answer, answer.startsWith("HTTP/1.1 101"));
            assertFalse(answer, answer.contains("permessage-deflate"));
            s.getOutputStream().write(frame(tokens.token(backend.address()), false));
            assertRelayed(s);
        }
    }

    @Test
    public void version76ClientGetsTheChallengeAnswer() throws Exception {
        // Version 76 carries two keys in headers and eight more bytes after the blank line. The
        // expected reply is the MD5 digest of a 16-byte challenge: two big-endian ints followed by
        // those eight bytes.
        String key1 = "4 @1  46546xW%0l 1 5", key2 = "12998 5 Y3 1  .P00";
        byte[] key3 = "^n:ds[4U".getBytes(Charset.forName("ISO-8859-1"));
        ByteBuffer challenge = ByteBuffer.allocate(16).putInt(829309203).putInt(259970620).put(key3);
        byte[] expected = MessageDigest.getInstance("MD5").digest(challenge.array());
        try (Socket s = connect(port)) {
            s.getOutputStream().write(("GET /demo HTTP/1.1\r\nHost: example.com\r\nConnection: Upgrade\r\nUpgrade: WebSocket\r\n"
                + "Origin: http://example.com\r\nSec-WebSocket-Protocol: AIP\r\nSec-WebSocket-Key1: " + key1
                + "\r\nSec-WebSocket-Key2: " + key2 + "\r\n\r\n").getBytes(Charset.forName("ISO-8859-1")));
            // key3 is sent only after the headers' blank line, as the request body.
            s.getOutputStream().write(key3);
            String answer = answer(s.getInputStream());
            assertTrue(answer, answer.startsWith("HTTP/1.1 101"));
            // The version 76 answer carries a location built from the Host header and the request
            // path.
            assertTrue(answer, answer.contains("Sec-WebSocket-Location: ws://example.com/demo\r\n"));
            // The digest follows the headers directly, which is why answer stops at the blank
            // line.
            assertArrayEquals(expected, s.getInputStream().readNBytes(16));
            byte[] token = tokens.token(backend.address());
            // The token goes as a little-endian 4-byte count, then a 0x00 byte, the token and
            // 0xFF. The count covers the token plus those two marker bytes.
            ByteBuffer frame = ByteBuffer.allocate(token.length + 6).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(token.length + 2).put((byte) 0).put(token).put((byte) 0xFF);
            s.getOutputStream().write(frame.array());
            assertRelayed(s);
        }
    }

    @Test
    public void websocketClientWithNoProtocolWritesTheMarkerAlone() throws Exception {
        try (Socket s = connect(tcpPort)) {
            s.getOutputStream().write("data".getBytes());
            // Without a protocol, the client writes only its four-byte marker before relaying, so
            // 8 bytes come back instead of 12.
            assertEquals("WEBSdata", new String(s.getInputStream().readNBytes(8)));
        }
    }

    @Test
    public void refusalsAreClosedAndTheNextClientIsServed() throws Exception {
        try (Socket s = connect(port)) {
            // A GET without upgrade headers gets a 400, and read returning -1 shows the connection
            // was then closed.
            s.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
            assertTrue(answer(s.getInputStream()).startsWith("HTTP/1.1 400"));
            assertEquals(-1, s.getInputStream().read());
        }
        for (byte[] token : new byte[][] {"not a token".getBytes(), tokens.token("127.0.0.1:1")}) {
            try (Socket s = connect(plainPort)) {
                s.getOutputStream().write(handshake13("").getBytes());
                assertTrue(answer(s.getInputStream()).startsWith("HTTP/1.1 101"));
                s.getOutputStream().write(frame(token, false));
                assertEquals(-1, s.getInputStream().read());
            }
        }
        // an unmasked frame is a framing error
        try (Socket s = connect(plainPort)) {
            s.getOutputStream().write(handshake13("").getBytes());
            answer(s.getInputStream());
            // The second byte, 5, has the mask bit clear, so this header declares an unmasked
            // five-byte payload.
            s.getOutputStream().write(new byte[] {(byte) 0x82, 5, 0, 0});
            assertEquals(-1, s.getInputStream().read());
        }
        // a compressed token that does not inflate
        try (Socket s = connect(port)) {
            s.getOutputStream().write(handshake13("Sec-WebSocket-Extensions: permessage-deflate\r\n").getBytes());
            answer(s.getInputStream());
            // The header declares a compressed, masked frame with a two-byte payload.
            s.getOutputStream().write(new byte[] {(byte) 0xC2, (byte) 0x82, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF});
            assertEquals(-1, s.getInputStream().read());
        }
        // dropping out in the handshake
        try (Socket s = connect(port)) {
            s.getOutputStream().write("GET / HTTP/1.1\r\n".getBytes());
            // Closing the write side ends the request mid-handshake, and the proxy closes its side
            // too.
            s.shutdownOutput();
            assertEquals(-1, s.getInputStream().read());
        }
        // stopping halfway, in the handshake and in the token: timed out
        try (Socket s = connect(port)) {
            s.getOutputStream().write("GET / HTTP/1.1\r\n".getBytes());
            // Here the socket stays open, so only the proxy's 1500 ms timeout can end the
            // handshake.
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = connect(port)) {
            s.getOutputStream().write(handshake13("").getBytes());
            answer(s.getInputStream());
            // Only the first 10 bytes of the frame are sent, leaving the token incomplete until
            // the timeout.
            s.getOutputStream().write(frame(tokens.token(backend.address()), false), 0, 10);
            assertEquals(-1, s.getInputStream().read());
        }
        // After all these refusals, a well-formed client is still relayed, so none of them
        // disturbed the shared proxy.
        try (Socket s = connect(port)) {
            s.getOutputStream().write(handshake13("").getBytes());
            answer(s.getInputStream());
            s.getOutputStream().write(frame(tokens.token(backend.address()), false));
            assertRelayed(s);
        }
    }
}
