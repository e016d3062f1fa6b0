/*
 * Runs the server side of a websocket opening and then reads the client's routing token.
 * HandshakeRequest.read is called until it returns 0: it scans everything buffered so far for the
 * blank line, parses the request line and headers into a map with lowercased keys, picks version
 * 76 or 13, and for 76 also waits for the 8 key bytes that follow. HandshakeResponse then builds
 * the 101 reply from that parsed request, or a fixed 400 reply through error, and the caller
 * copies it out with getLength and writeResponse. RoutingToken reads the first frame in two steps,
 * length and then body, with WebsocketFrame doing the frame parsing; each step returns -5 until
 * enough bytes are present.
 */
package async.channel.websocket;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The opening handshake of a websocket connection (RFC 6455, version 13, and
 * the older draft with Sec-WebSocket-Key1/Key2, version 76) and the frame in
 * which the client then sends its routing token.
 */
public class Websocket {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /**
     * RFC 6455 appends this fixed GUID to the client's key before taking the SHA-1 for
     * Sec-WebSocket-Accept.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * A version 76 client sends 8 raw key bytes right after the blank line that ends its headers.
     */
    private static final int KEY3_LENGTH = 8;
    // upper limit on the token frame length
    private static final int MAX_TOKEN_LENGTH = 32 * 1024;

    /**
     * The client's opening handshake.
     */
    public static class HandshakeRequest {
        /**
         * This is "76" or "13" once parseHeaders succeeds, and null before that.
         */
        private String version;
        /**
         * An empty string means the client asked for no subprotocol.
         */
        private String protocol = "";
        private boolean deflateOffered = false;
        /**
         * Keys are lowercased and values trimmed; a repeated header keeps its last value.
         */
        private Map<String, String> headers = new HashMap<String, String>();
        private String path;
        private byte[] key3;

        /**
         * Reads the handshake from a flipped buffer. Returns 0 once the whole
         * handshake is in, or -5 when more is needed, with the buffer put back
         * so that the same read appends to it.
         */
        public int read(ByteBuffer buffer) throws WebsocketException {
            // Latin-1 maps each byte to one char, so string indexes equal array indexes, which the
            // key3 copy relies on. The scan always starts at array index 0 and ignores position,
            // so each call re-reads the whole handshake and needs an array-backed buffer.
            String text = new String(buffer.array(), 0, buffer.limit(), LATIN1);
            int end = text.indexOf("\r\n\r\n");
            // When the headers are complete but version 76's key bytes are not yet in, control
            // falls through to -5. The headers are then parsed again on the next call, and the map
            // is simply overwritten.
            if (end >= 0) {
                parseHeaders(text.substring(0, end));
                if (!version.equals("76")) {
                    return 0;
                }
                // For example, if the blank line starts at index 100, the key bytes occupy 104 to
                // 111, so the limit must be at least 112.
                if (buffer.limit() >= end + 4 + KEY3_LENGTH) {
                    key3 = new byte[KEY3_LENGTH];
                    System.arraycopy(buffer.array(), end + 4, key3, 0, KEY3_LENGTH);
                    return 0;
                }
            }
            // A full buffer with no complete handshake can never finish, so it fails instead of
            // asking for more.
            if (buffer.limit() == buffer.capacity()) {
                throw new WebsocketException("The handshake is too long");
            }
            // For example, with limit 50 and capacity 1024, position becomes 50 and limit becomes
            // 1024, so the next read appends after the bytes already held.
            buffer.position(buffer.limit());
            buffer.limit(buffer.capacity());
            return -5;
        }

        private void parseHeaders(String text) throws WebsocketException {
            String[] lines = text.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            // A request line such as "GET /path HTTP/1.1" splits into exactly three parts.
            if (requestLine.length != 3 || !requestLine[0].equals("GET")) {
                throw new WebsocketException("Not a websocket request: " + lines[0]);
            }
            path = requestLine[1];
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // Lines without a colon, or that start with one, are skipped.
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(),
                                lines[i].substring(colon + 1).trim());
                }
            }
            if (!"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                throw new WebsocketException("Not a websocket upgrade");
            }
            // The two draft-76 keys take precedence over the version 13 headers when both kinds
            // are present.
            if (headers.containsKey("sec-websocket-key1") && headers.containsKey("sec-websocket-key2")) {
                version = "76";
            } else if (headers.containsKey("sec-websocket-key")
                       && "13".equals(headers.get("sec-websocket-version"))) {
                version = "13";
            } else {
                throw new WebsocketException("Unsupported websocket handshake");
            }
            String protocols = headers.get("sec-websocket-protocol");
            if (protocols != null) {
                // Only the first offered protocol is taken, so "chat, superchat" gives "chat".
                protocol = protocols.split(",")[0].trim();
            }
            String extensions = headers.get("sec-websocket-extensions");
            // This is a plain substring test on the whole header value.
            deflateOffered = extensions != null && extensions.contains("permessage-deflate");
        }

        public String getVersion() {
            return version;
        }

        public String getProtocol() {
            return protocol;
        }
    }

    /**
     * The server's answer to a handshake request.
     */
    public static class HandshakeResponse {
        private final HandshakeRequest request;
        private final boolean compressionAllowed;
        private boolean compression = false;
        private byte[] response;

        public HandshakeResponse(HandshakeRequest request, boolean compressionAllowed) {
            this.request = request;
            this.compressionAllowed = compressionAllowed;
        }

        /**
         * This must run only after HandshakeRequest.read has returned 0, since it reads the
         * request's parsed fields and key3 directly.
         */
        public void generateResponse() throws Exception {
            StringBuilder sb = new StringBuilder();
            byte[] challenge = new byte[0];
            if (request.version.equals("76")) {
                sb.append("HTTP/1.1 101 WebSocket Protocol Handshake\r\n")
                  .append("Upgrade: WebSocket\r\nConnection: Upgrade\r\n")
                  .append("Sec-WebSocket-Origin: ").append(request.headers.get("origin")).append("\r\n")
                  .append("Sec-WebSocket-Location: ws://").append(request.headers.get("host"))
                  .append(request.path).append("\r\n");
                // The 16 bytes are two 4-byte key numbers in ByteBuffer's default big-endian
                // order, followed by the 8 key3 bytes; their MD5 is sent after the headers.
                ByteBuffer key = ByteBuffer.allocate(16);
                key.putInt(keyNumber(request.headers.get("sec-websocket-key1")));
                key.putInt(keyNumber(request.headers.get("sec-websocket-key2")));
                key.put(request.key3);
                challenge = MessageDigest.getInstance("MD5").digest(key.array());
            } else {
                // The accept value is Base64(SHA-1(key + GUID)).
                byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(
                    (request.headers.get("sec-websocket-key") + ACCEPT_GUID).getBytes(LATIN1));
                sb.append("HTTP/1.1 101 Switching Protocols\r\n")
                  .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                  .append("Sec-WebSocket-Accept: ").append(Base64.getEncoder().encodeToString(sha1)).append("\r\n");
                // Compression is used only when the configuration allows it and the client offered
                // permessage-deflate; getCompression reports the outcome.
                compression = compressionAllowed && request.deflateOffered;
                if (compression) {
                    sb.append("Sec-WebSocket-Extensions: permessage-deflate\r\n");
                }
            }
            // The chosen subprotocol is echoed back for both versions.
            if (!request.protocol.isEmpty()) {
                sb.append("Sec-WebSocket-Protocol: ").append(request.protocol).append("\r\n");
            }
            sb.append("\r\n");
            byte[] head = sb.toString().getBytes(LATIN1);
            // The response is the header block followed by the challenge, which stays empty for
            // version 13.
            response = new byte[head.length + challenge.length];
            System.arraycopy(head, 0, response, 0, head.length);
            System.arraycopy(challenge, 0, response, head.length, challenge.length);
        }

        /**
         * The digits of a version 76 key, divided by the number of its spaces.
         */
        private static int keyNumber(String key) {
            // For example, "12 3 a4" has the digits 1234 and 2 spaces, so 1234 / 2 = 617. A key
            // with no spaces makes the division throw an ArithmeticException, and a key with no
            // digits makes parseLong throw.
            int spaces = key.length() - key.replace(" ", "").length();
            return (int) (Long.parseLong(key.replaceAll("[^0-9]", "")) / spaces);
        }

        public void error(int status) {
            // This replaces any response already built with a fixed 400 reply that closes the
            // connection.
            response = "HTTP/1.1 400 Bad Request\r\nConnection: close\r\nContent-Length: 0\r\n\r\n"
                .getBytes(LATIN1);
        }

        public boolean getCompression() {
            return compression;
        }

        public int getLength() {
            // This is valid only after generateResponse or error has set the response.
            return response.length;
        }

        public void writeResponse(ByteBuffer buffer) {
            // The buffer needs getLength bytes free, or put throws a BufferOverflowException.
            buffer.put(response);
        }
    }

    /**
     * The frame in which the client sends its routing token after the
     * handshake: a masked client frame for version 13, and for version 76 a
     * little-endian length followed by a 0x00 .. 0xFF frame.
     */
    public static class RoutingToken {
        private final String version;
        private final WebsocketFrame frame;
        /**
         * These are bytes that arrived together with the version 13 length. The initial empty
         * array means nothing is prepended on the version 76 path.
         */
        private byte[] maskRead = new byte[0];
        private int bodyLength;
        private byte[] token;

        public RoutingToken(String version, boolean compression) {
            this.version = version;
            this.frame = new WebsocketFrame(compression);
        }

        /**
         * Reads the first 4 bytes of the frame: 0 once the body length is
         * known, -5 when more is needed and -8 on a framing error.
         */
        public int readTokenLength(ByteBuffer buffer) {
            // Both versions need 4 bytes before the length can be known.
            if (buffer.remaining() < 4) {
                return -5;
            }
            if (version.equals("76")) {
                // getInt uses whatever byte order the caller has set on the buffer. The accepted
                // range is 2 to MAX_TOKEN_LENGTH + 2, for example 32770, leaving room for the two
                // framing bytes.
                bodyLength = buffer.getInt();
                return bodyLength < 2 || bodyLength > MAX_TOKEN_LENGTH + 2 ? -8 : 0;
            }
            // A non-zero result from the frame parser is returned unchanged.
            int ret = frame.parseVersion13Length(buffer);
            if (ret != 0) {
                return ret;
            }
            // mask bytes read with the length belong to the body
            maskRead = new byte[buffer.remaining()];
            // All remaining bytes are kept and count toward the body. For example, a body of 20
            // with 6 bytes already here leaves 14 still to wait for.
            buffer.get(maskRead);
            bodyLength = frame.getBodyLength() - maskRead.length;
            // The allowance of 4 over MAX_TOKEN_LENGTH leaves room for the 4 mask bytes.
            return bodyLength > MAX_TOKEN_LENGTH + 4 ? -8 : 0;
        }

        public int getTokenBodyLength() {
            return bodyLength;
        }

        /**
         * Reads the rest of the frame: 0 with the token read, -5 when more is
         * needed and -8 on a framing error.
         */
        public int readTokenBody(ByteBuffer buffer) {
            // The whole rest of the frame must be buffered before parsing.
            if (buffer.remaining() < bodyLength) {
                return -5;
            }
            if (version.equals("76")) {
                int ret = frame.parseHixie76(buffer);
                token = frame.getData();
                return ret;
            }
            // This re-joins the saved bytes with the new ones, so the frame parser sees the
            // remainder as one contiguous body; the put consumes the caller's buffer.
            ByteBuffer body = ByteBuffer.allocate(maskRead.length + buffer.remaining());
            body.put(maskRead).put(buffer).flip();
            int ret = frame.parseVersion13Remainder(body);
            token = frame.getData();
            return ret;
        }

        public byte[] getToken() {
            return token;
        }
    }
}
