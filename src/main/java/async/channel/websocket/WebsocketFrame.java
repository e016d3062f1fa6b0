/*
 * Parses a single websocket frame from a ByteBuffer, in either the version 13 format or the older
 * hixie-76 format. A version 13 frame is read in two calls. parseVersion13Length reads the header
 * into the opcode, length, masked and isCompressed fields. parseVersion13Remainder then uses those
 * fields to unmask the payload, inflate it when needed and set the ping and closed flags. Each
 * parse method returns 0 on success, -5 when more bytes are needed, or -8 on a framing error.
 */
package async.channel.websocket;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Inflater;

/**
 * An instance of this class represents a single websocket frame
 *
 */
public class WebsocketFrame {
    private static final Logger log = Logger.getLogger(WebsocketFrame.class.getName());

    /**
     * In the 7-bit length field, 126 means a 2-byte extended length follows and 127 means an
     * 8-byte one follows.
     */
    private static final int LENGTH_PLUS2 = 126;
    private static final int LENGTH_PLUS8 = 127;

    /**
     * Opcode values compared against the low four bits of the first header byte.
     */
    private static final int OPCODE_TEXT = 1;
    private static final int OPCODE_CONT = 0;
    private static final int OPCODE_BIN = 2;
    private static final int OPCODE_CLOSE = 8;
    private static final int OPCODE_PING = 9;
    private static final int OPCODE_PONG = 10;

    /**
     * Masked frames carry a 4-byte key between the length header and the payload.
     */
    private static final int MASK_LENGTH = 4;

    private boolean supportCompression = false;

    /**
     * Set from the RSV1 bit of the first byte, and only when supportCompression is true.
     */
    private boolean isCompressed = false;
    private int opcode = -1;
    /**
     * Payload size from the header, not counting the mask key.
     */
    private int length = 0;
    private boolean finalFragment = false;
    private boolean masked = false;
    private boolean closed = false;
    private boolean ping = false;
    private byte[] data;
    private byte[] response;

    /**
     * Constructor. The boolean parameter indicates whether or not the
     * incoming frame should support compression.
     */
    public WebsocketFrame(boolean supportCompression) {
        this.supportCompression = supportCompression;
    }

    /**
     * Parses the initial length parameters of a version 13 websocket client
     * frame. Returns 0 on success, -5 if more data is needed and -8 on a
     * framing error.
     */
    public int parseVersion13Length(ByteBuffer buffer) {
        try {
            // The first byte has to be read before the length byte because the length byte follows
            // it in the buffer.
            opcode = parse13FirstByte(buffer);
            // parse13Length caps the value at Integer.MAX_VALUE - MASK_LENGTH, so this cast keeps
            // the value and the addition in getBodyLength cannot overflow.
            length = (int) parse13Length(buffer);
            return 0;
        } catch (BufferUnderflowException e) {
            return -5;
        } catch (WebsocketException e) {
            log.log(Level.WARNING, "{0}", e);
        }
        return -8;
    }

    /**
     * Parses the body of a version 13 websocket frame. Returns 0 on success,
     * -5 if more data is needed and -8 on a framing error.
     */
    public int parseVersion13Remainder(ByteBuffer buffer) {
        try {
            // Relies on the length and masked fields set by parseVersion13Length for the same
            // frame, so that call must come first.
            parse13Remaining(length, buffer);
        } catch (BufferUnderflowException e) {
            return -5;
        } catch (WebsocketException e) {
            log.log(Level.WARNING, "{0}", e);
            return -8;
        }

        switch (opcode) {
            case OPCODE_TEXT:
            case OPCODE_BIN:
                break;
            case OPCODE_CLOSE:
                handleClose();
                break;
            case OPCODE_PING:
                handlePing();
                break;
            case OPCODE_PONG:
                break;
            default:
                // Unlisted opcodes, OPCODE_CONT among them, are only logged and still return 0.
                log.log(Level.FINE, "Unrecognised control code {0}.", opcode);
        }
        return 0;
    }

    /**
     * Parses a version 76 style websocket data frame. Returns 0 on success
     * and -8 on a framing error.
     */
    public int parseHixie76(ByteBuffer buffer) {
        try {
            // A hixie-76 frame is 0x00, then the payload, then 0xFF. For example, a limit of 7
            // gives 5 payload bytes, taken from indices 1 to 5.
            if (buffer.get() != 0x00) {
                throw new WebsocketException("Invalid data framing. The first byte is not 0x00");
            }
            if (buffer.get(buffer.limit() - 1) != (byte) 0xFF) {
                throw new WebsocketException("Invalid data framing. The last byte is not 0xFF");
            }

            this.data = new byte[buffer.limit() - 2];
            for (int i = 1; i < buffer.limit() - 1; i++) {
                this.data[i - 1] = buffer.get(i);
            }
            return 0;
        } catch (WebsocketException e) {
            log.log(Level.WARNING, "{0}", e);
            return -8;
        }
    }

    public int getBodyLength() {
        // For example, a masked frame with length 10 reports 14, which counts the key as well.
        if (masked) {
            return length + MASK_LENGTH;
        } else {
            return length;
        }
    }

    public byte[] getData() {
        return data;
    }

    public boolean ping() {
        return ping;
    }

    public boolean closed() {
        return closed;
    }

    public byte[] getResponse() {
        return response;
    }

    private int parse13FirstByte(ByteBuffer buffer) throws WebsocketException {
        byte b = buffer.get();
        // 0x80 is the FIN bit.
        if ((b & 0x80) != 0) {
            finalFragment = true; // nothing special with this atm
        }
        // Parse extension bytes
        if (!supportCompression) {
            // No compression
            if ((b & 0x70) != 0) {
                throw new WebsocketException("Extension bytes are incorrectly set.");
            }
        } else {
            // Compression is enabled
            if ((b & 0x30) != 0) {
                throw new WebsocketException("Extension bytes are incorrectly set.");
            }
            if ((b & 0x40) != 0) {
                isCompressed = true;
            }
        }
        // The low nibble is the opcode.
        return b & 15;
    }

    private long parse13Length(ByteBuffer buffer) throws WebsocketException {
        byte b = buffer.get();
        long len;

        // Client frames must set the mask bit, so an unmasked frame is a framing error.
        if ((b & 0x80) != 0) {
            masked = true;
            // Values 0 to 125 are the length itself. A byte of 0xFE, for example, gives 126, so
            // two more length bytes are read.
            len = b & 0x7F;

            if (len >= LENGTH_PLUS2) {
                if (len == LENGTH_PLUS2) {
                    len = getLength(buffer, 2);
                } else if (len == LENGTH_PLUS8) {
                    len = getLength(buffer, 8);
                } else {
                    throw new WebsocketException("Invalid length parameter: " + len);
                }
                // An 8-byte length with its top bit set comes out negative from longValue, and the
                // len < 0 check catches it.
                if (len < 0 || len > Integer.MAX_VALUE - MASK_LENGTH) {
                    throw new WebsocketException("Invalid length parameter: " + len);
                }
            }
        } else {
            throw new WebsocketException("The client data is not masked.");
        }

        return len;
    }

    private void parse13Remaining(long length, ByteBuffer buffer) throws WebsocketException {
        byte[] mask = new byte[MASK_LENGTH];
        if (masked) {
            buffer.get(mask);
        }

        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new WebsocketException("Invalid length parameter: " + length);
        }
        // The size is checked before reading the payload, so a partial payload returns -5 instead
        // of reading past the buffer.
        if (buffer.remaining() < length) {
            throw new BufferUnderflowException();
        }

        data = new byte[(int) length];
        buffer.get(data);

        if (masked) {
            for (int i = 0; i < data.length; i++) {
                // Reverse the mask
                data[i] = (byte) (data[i] ^ mask[i % MASK_LENGTH]);
            }
        }

        if (isCompressed) {
            decompressData();
        }
    }

    private long getLength(ByteBuffer buffer, int byteCount) {
        byte[] bytes = new byte[byteCount];
        buffer.get(bytes);
        // Signum 1 reads the bytes as an unsigned big-endian number. For example, 0x01 0x00 gives
        // 256.
        return new BigInteger(1, bytes).longValue();
    }

    private void handlePing() {
        ping = true;
    }

    private void handleClose() {
        closed = true;
    }

    private void decompressData() throws WebsocketException {
        try {
            // nowrap mode expects raw deflate data with no zlib header or trailer.
            Inflater inflater = new Inflater(true); // nowrap==true for raw deflate data

            // inflate
            inflater.setInput(this.data, 0, this.data.length);

            byte[] buffer = new byte[4 * 1024];
            int offset = 0;

            // Each time the buffer fills it doubles in size, from 4096 to 8192 bytes and so on.
            // The loop also stops when inflate returns 0, which happens when it needs more input
            // or a dictionary.
            while (!inflater.finished()) {
                // a full buffer grows, so a larger payload is not cut
                if (offset == buffer.length) {
                    buffer = Arrays.copyOf(buffer, buffer.length * 2);
                }
                int nRead = inflater.inflate(buffer, offset, buffer.length - offset);
                if (nRead <= 0) {
                    break;
                }
                offset += nRead;
            }
            inflater.end();

            //destroy data reference so original data can be cleaned up
            this.data = Arrays.copyOfRange(buffer, 0, offset);

        } catch (Exception ex) {
            // Any inflate failure becomes a WebsocketException, which parseVersion13Remainder
            // turns into -8.
            throw new WebsocketException("Unable to decompress the routing token");
        }
    }
}
