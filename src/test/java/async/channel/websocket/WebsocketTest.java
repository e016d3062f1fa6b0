/*
 * Drives the handshake reader and the routing token frame reader directly with byte buffers, the
 * way the service feeds them, and checks what they return. Handshake tests append text piece by
 * piece to one buffer. They expect -5 while the head is incomplete, 0 once it is complete, and a
 * WebsocketException for a refusal. Token tests build client frames by hand, masking the payload
 * and optionally deflating it. They pass the first four bytes to readTokenLength and the rest to
 * readTokenBody, first one byte short and then whole, and a refused frame comes back as -8 rather
 * than as an exception.
 */
package async.channel.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * Handshake parsing and the routing token frame, as the service reads them.
 */
public class WebsocketTest {

    /** Appends the text to the read buffer and hands the flipped buffer to the request, as the service does. */
    private static int feed(Websocket.HandshakeRequest request, ByteBuffer buffer, String text) throws WebsocketException {
        // ISO-8859-1 maps each char to exactly one byte, so the header text reaches the reader
        // byte for byte.
        buffer.put(text.getBytes(Charset.forName("ISO-8859-1")));
        // The flip makes everything from index zero up to the end of the newly written text
        // readable.
        buffer.flip();
        return request.read(buffer);
    }

    @Test
    public void handshakeArrivingInPiecesAndRefusals() throws Exception {
        Websocket.HandshakeRequest request = new Websocket.HandshakeRequest();
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        // The request line and Upgrade arrive without the blank line that ends the head, so the
        // reader asks for more.
        assertEquals(-5, feed(request, buffer, "GET / HTTP/1.1\r\nUpgrade: websocket\r\n"));
        assertEquals(-5, feed(request, buffer, "Sec-WebSocket-Key: a2V5\r\nSec-WebSocket-Version: 13\r\n"));
        // The lone CRLF completes the head; with no Sec-WebSocket-Protocol header the protocol
        // comes back as the empty string.
        assertEquals(0, feed(request, buffer, "\r\n"));
        assertEquals("13", request.getVersion());
        assertEquals("", request.getProtocol());

        // One request uses POST instead of GET and one asks for version 8; each must throw rather
        // than return a code.
        String[] refused = {
            "POST / HTTP/1.1\r\nUpgrade: websocket\r\nSec-WebSocket-Key: a\r\nSec-WebSocket-Version: 13\r\n\r\n",
            "GET / HTTP/1.1\r\nUpgrade: websocket\r\nSec-WebSocket-Key: a\r\nSec-WebSocket-Version: 8\r\n\r\n",
        };
        for (String text : refused) {
            try {
                feed(new Websocket.HandshakeRequest(), ByteBuffer.allocate(2048), text);
                fail("accepted " + text);
            } catch (WebsocketException expected) {
            }
        }
        // "GET / HTTP/1.1\r\n" is exactly 16 bytes, so it fills the 16-byte buffer with no end of
        // head, and the reader must refuse instead of waiting for room that never comes.
        try {
            feed(new Websocket.HandshakeRequest(), ByteBuffer.allocate(16), "GET / HTTP/1.1\r\n");
            fail("accepted a handshake longer than the buffer");
        } catch (WebsocketException expected) {
        }
    }

    @Test
    public void version76WaitsForTheKeyBytes() throws Exception {
        Websocket.HandshakeRequest request = new Websocket.HandshakeRequest();
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        // With Key1 and Key2 and no Sec-WebSocket-Version the reader reports version 76; Upgrade
        // is spelled "WebSocket" here.
        String head = "GET / HTTP/1.1\r\nUpgrade: WebSocket\r\nSec-WebSocket-Key1: 1 2\r\nSec-WebSocket-Key2: 3 4\r\n"
            + "Sec-WebSocket-Protocol: AIP, other\r\n\r\n";
        // After the head this handshake carries eight key bytes: with four present the reader
        // still answers -5, and the next four complete it.
        assertEquals(-5, feed(request, buffer, head + "1234"));
        assertEquals(0, feed(request, buffer, "5678"));
        assertEquals("76", request.getVersion());
        // Of the comma-separated protocols only the first, AIP, is kept.
        assertEquals("AIP", request.getProtocol());
    }

    /**
     * Client-side masking XORs byte i with mask[i % 4]; XOR is its own inverse, so the reader
     * recovers the payload with the same four bytes.
     */
    private static byte[] mask(byte[] data, byte[] mask) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            out[i] = (byte) (data[i] ^ mask[i % 4]);
        return out;
    }

    /** Reads a frame as the service does: 4 bytes, then the announced body. */
    private static byte[] readToken(Websocket.RoutingToken token, byte[] frame) {
        // Slicing makes the first four bytes a buffer of their own from index zero: the two frame
        // header bytes plus either the first two mask bytes (short frame) or the two length bytes
        // (126 frame).
        ByteBuffer head = ByteBuffer.wrap(frame, 0, 4).slice().order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, token.readTokenLength(head));
        // Everything after those four bytes is body: for the 17-byte short frame that is 13 bytes,
        // the two remaining mask bytes and the 11 payload bytes.
        assertEquals(frame.length - 4, token.getTokenBodyLength());
        ByteBuffer body = ByteBuffer.wrap(frame, 4, frame.length - 4).slice();
        // The duplicate shares content with body but has its own position and limit, so reading it
        // one byte short leaves body untouched for the full read.
        ByteBuffer partial = body.duplicate();
        partial.limit(body.limit() - 1);
        assertEquals(-5, token.readTokenBody(partial));
        assertEquals(0, token.readTokenBody(body));
        return token.getToken();
    }

    @Test
    public void shortTokenFrameInPieces() throws Exception {
        byte[] mask = {9, 8, 7, 6};
        byte[] small = "short token".getBytes();
        // 0x82 is FIN plus the binary opcode; 0x80 | 11 sets the mask bit with the seven-bit
        // length 11.
        ByteBuffer f7 = ByteBuffer.allocate(2 + 4 + small.length).put((byte) 0x82).put((byte) (0x80 | small.length))
            .put(mask).put(mask(small, mask));
        assertArrayEquals(small, readToken(new Websocket.RoutingToken("13", false), f7.array()));
    }

    @Test
    public void compressedTokenLargerThanTheInflateBuffer() throws Exception {
        byte[] large = new byte[5000];
        for (int i = 0; i < large.length; i++)
            large[i] = (byte) (i % 251);
        // nowrap=true produces raw deflate with no zlib header or checksum, the form a
        // per-message-deflate payload uses.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(large);
        deflater.finish();
        byte[] out = new byte[6000];
        // deflate(out) returns how many bytes it wrote, so the copy holds exactly the compressed
        // stream.
        byte[] deflated = Arrays.copyOf(out, deflater.deflate(out));
        byte[] mask = {9, 8, 7, 6};
        // 0xC2 adds RSV1, the compressed bit, to FIN and binary; length byte 126 announces a
        // two-byte length, which putShort writes big-endian, the buffer's default order.
        ByteBuffer frame = ByteBuffer.allocate(8 + deflated.length).put((byte) 0xC2).put((byte) (0x80 | 126))
            .putShort((short) deflated.length).put(mask).put(mask(deflated, mask));
        // The second argument true lets the token accept the compressed bit; the body must inflate
        // back to all 5000 bytes.
        assertArrayEquals(large, readToken(new Websocket.RoutingToken("13", true), frame.array()));
    }

    @Test
    public void tokenFrameRefusals() throws Exception {
        // extension bits without compression, compressed bit not agreed
        for (byte[] head : new byte[][] {{(byte) 0xA2, (byte) 0x85, 0, 0}, {(byte) 0xC2, (byte) 0x85, 0, 0}})
            assertEquals(-8, new Websocket.RoutingToken("13", false).readTokenLength(ByteBuffer.wrap(head)));
        // A single header byte is too few for the length step, which asks for more with -5.
        assertEquals(-5, new Websocket.RoutingToken("13", false).readTokenLength(ByteBuffer.wrap(new byte[] {(byte) 0x82})));
        Websocket.RoutingToken old = new Websocket.RoutingToken("76", false);
        // The four-byte head {4,0,0,0}, read little-endian, is accepted for version 76; the two
        // four-byte bodies below are then each refused.
        assertEquals(0, old.readTokenLength(ByteBuffer.wrap(new byte[] {4, 0, 0, 0}).order(ByteOrder.LITTLE_ENDIAN)));
        // The first body starts with 1 instead of 0, and the second ends with 0 instead of 0xFF;
        // each gets -8.
        assertEquals(-8, old.readTokenBody(ByteBuffer.wrap(new byte[] {1, 'a', 'b', (byte) 0xFF})));
        assertEquals(-8, old.readTokenBody(ByteBuffer.wrap(new byte[] {0, 'a', 'b', 0})));
    }
}
