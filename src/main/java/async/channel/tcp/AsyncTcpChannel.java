/*
 * Wraps one connected SocketChannel as an AsyncChannel. The constructor builds the readable and
 * writable sides over the same socket and dispatcher. close and isOpen act on the socket itself,
 * so closing the channel closes both sides at once. toString borrows the address details of the
 * readable side.
 */
package async.channel.tcp;

import async.channel.AsyncChannel;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * A connected, non-blocking socket with one readable and one writable side.
 */
public class AsyncTcpChannel implements AsyncChannel {
    /**
     * This is shared with both sides; it is owned here and closed only through close.
     */
    private SocketChannel               socketChannel;
    private AsyncReadableTcpChannel     input;
    private AsyncWritableTcpChannel     output;

    public AsyncTcpChannel(AsyncDispatcher dispatcher, SocketChannel socketChannel) {
        this.socketChannel= socketChannel;
        // The readable side reads the socket's local and remote addresses for its details, so the
        // socket must already be connected when this runs.
        input= new AsyncReadableTcpChannel(dispatcher, socketChannel);
        output= new AsyncWritableTcpChannel(dispatcher, socketChannel);
    }
    public AsyncReadableByteChannel input() {
        return input;
    }
    public AsyncWritableByteChannel output() {
        return output;
    }
    public void close() throws IOException {
        socketChannel.close();
    }
    public boolean isOpen() {
        return socketChannel.isOpen();
    }
    @Override
    public String toString() {
        // The result looks like "TCP{local:port,remote:port}".
        return "TCP" + input.getIDDetails();
    }
}
