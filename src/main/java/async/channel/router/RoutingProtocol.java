/*
 * Defines the byte layout of the routing exchange and reads or writes it on buffers supplied by
 * the caller. A request is an 8-byte header, made of the four MAGIC bytes and a 4-byte int token
 * length, followed by that many token bytes. A response is the same four bytes followed by a
 * 4-byte status int. Parse failures throw RouteProtocolException carrying the Status to send back,
 * so the caller can turn any failure into a response. Ints follow the buffer's byte order, which
 * the caller sets.
 */
package async.channel.router;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

/**
 * The wire format of the routing exchange: the client sends a
 * header (magic bytes and token length) followed by the token,
 * and the router replies with the magic bytes and a status code.
 */
class RoutingProtocol
{
    /**
     * Status codes sent to the client; toInteger gives the wire value, e.g. INVALID_TOKEN goes out
     * as the int 2.
     */
    public enum Status
    {
        CONNECTED(0),
        ERROR(1),
        INVALID_TOKEN(2);
        private Status(int status)
        {
            this.status = status;
        }

        public int toInteger()
        {
            return status;
        }
        private int status;
    }

    public static class RequestHeader
    {
        /**
         * Consumes 8 bytes from the buffer's position. A wrong magic or too few bytes gives ERROR.
         * A length below 0 or above 32768 gives INVALID_TOKEN, so a length of 40000 is refused
         * before any token buffer is sized from it.
         */
        public void read(ByteBuffer buffer) throws RouteProtocolException
        {
            try
            {
                byte[] magic = new byte[MAGIC.length];
                buffer.get(magic);

                if (!Arrays.equals(magic, MAGIC))
                    throw new RouteProtocolException("Invalid routing protocol header", Status.ERROR);

                length = buffer.getInt();
                if (length < 0 || length > MAX_VALID_TOKEN_LENGTH)
                    throw new RouteProtocolException("Invalid routing protocol token", Status.INVALID_TOKEN);
            }
            catch (BufferUnderflowException bue)
            {
                throw new RouteProtocolException("Invalid routing protocol header", Status.ERROR);
            }
        }

        public int length()
        {
            return length;
        }
        private int length;
    }

    public static class RequestToken
    {
        /**
         * Copies every remaining byte, so the caller must limit the buffer to the token alone. An
         * empty buffer yields a zero-length array rather than an error.
         */
        public void read(ByteBuffer buffer) throws RouteProtocolException
        {
            // the token is now whatever remains - up to the token
            // decoding to decide what length is appropriate
            try
            {
                token = new byte[buffer.remaining()];
                buffer.get(token);
            }
            catch (BufferUnderflowException bue)
            {
                throw new RouteProtocolException("Invalid routing protocol token", Status.INVALID_TOKEN);
            }
        }

        public byte[] token()
        {
            return token;
        }

        private byte[] token;
    }

    public static class Response
    {
        Response(Status status)
        {
            this.status = status;
        }

        /**
         * Puts the 4 magic bytes and then the status int, filling exactly RESPONSE_SIZE bytes from
         * the buffer's position.
         */
        public void write(ByteBuffer buffer) throws RouteProtocolException
        {
            try
            {
                buffer.put(MAGIC);

                buffer.putInt(status.toInteger());
            }
            catch (BufferUnderflowException | ReadOnlyBufferException bue)
            {
                throw new RouteProtocolException("Failed to write routing protocol response", Status.ERROR);
            }
        }
        private Status status;
    }

    public static class RouteProtocolException extends Exception
    {
        RouteProtocolException(String message, Status status)
        {
            super(message);
            this.status = status;
        }

        Status status()
        {
            return status;
        }

        private Status status;
    }

    private final static byte[] MAGIC = {'S','g','d','G'};
    /**
     * Four magic bytes plus a 4-byte length int.
     */
    public final static int REQUEST_HEADER_SIZE = 8;
    public final static int RESPONSE_SIZE = 8;
    // upper limit on the token length
    private final static int MAX_VALID_TOKEN_LENGTH = 32 * 1024;
}
