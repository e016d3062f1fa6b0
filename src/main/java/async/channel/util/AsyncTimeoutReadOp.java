package async.channel.util;

import async.AsyncOp;
import async.channel.AsyncChannel;
import async.channel.AsyncReadOp;
import async.dispatch.AsyncDispatcher;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This op races a channel read against a dispatcher timeout. parseBuffer must throw
 * BufferUnderflowException while the bytes read so far are not a complete message.
 */
public abstract class AsyncTimeoutReadOp extends AsyncOp {
	static final int DEFAULT_BUFFER_SIZE = 1024;
	private static final Logger log = Logger.getLogger(
			AsyncTimeoutReadOp.class.getName());
	protected AsyncDispatcher dispatcher;
	protected AsyncChannel channel;
	protected AsyncReadOp readOp;
	protected long timeout;
	protected AsyncOp timeoutOp;
	protected boolean reading;
	protected int bufferSize;
	
	protected abstract void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException;

	public AsyncChannel getChannel() {
		return channel;
	}
	
	/**
	 * Creates a new AsyncTimeoutReadOp with the specified timeout and buffer size
	 * @param callback The callback to run when all the data has been read
	 * @param dispatcher The dispatcher used to run the timer
	 * @param timeout milliseconds of how long to wait until stopping the read attempt
	 * @param channel The channel to be read
	 * @param bufferSize The size of the ByteBuffer allocated for the read
	 */
	public AsyncTimeoutReadOp(Runnable callback, AsyncDispatcher dispatcher, 
			long timeout, AsyncChannel channel, int bufferSize) {
		super(callback);
		status = 0;
		this.dispatcher = dispatcher;
		this.timeout = timeout;
		this.channel = channel;
		readOp = null;
		timeoutOp = null;
		reading = false;
		this.bufferSize = bufferSize;
	}

	/**
	 * Creates a new AsyncTimeoutReadOp with the specified timeout and the DEFAULT_BUFFER_SIZE
	 * @param callback The callback to run when all the data has been read
	 * @param dispatcher The dispatcher used to run the timer
	 * @param timeout milliseconds of how long to wait until stopping the read attempt
	 * @param channel The channel to be read
	 */
	public AsyncTimeoutReadOp(Runnable callback, AsyncDispatcher dispatcher, 
			long timeout, AsyncChannel channel) {
		this(callback, dispatcher, timeout, channel, DEFAULT_BUFFER_SIZE);
	}

	@Override
	public final synchronized void start() {
		readOp = channel.input().read(new Runnable() {
			public void run() {
				onReadComplete();
			}
		}, ByteBuffer.allocate(bufferSize));
		timeoutOp = dispatcher.timeout(new Runnable() {
			public void run() {
				onTimeoutComplete();
			}
			
		}, timeout);
		// reading is set before either op starts so that a timeout firing at once still cancels
		// the read.
		reading = true;
		readOp.start();
		timeoutOp.start();
	}

	@Override
	public final synchronized void cancel() {
		log.finest("");
		if (reading)
			readOp.cancel();
	}

	@Override
	public final Executor executor() {
		return readOp.executor();
	}

	protected synchronized void onReadComplete() {
		reading = false;
		// A null timeoutOp means the timeout already fired, so any read completion here is
		// reported as -7.
		if (timeoutOp == null) {
			log.log(Level.FINEST, "timed out after {0}ms.", timeout);
			complete(-7);
		} else if (readOp.status() < 0) {
			// A -6 status is reissued with the same buffer while it has room; a full buffer
			// ends the read with -6, as the message is larger than the buffer.
			if (readOp.status() == -6 && readOp.buffer().hasRemaining()) {
				// Expired: read again into the same buffer
				readOp = channel.input().read(new Runnable() {
					public void run() {
						onReadComplete();
					}
				}, readOp.buffer());
				reading = true;
				readOp.start();
				return;
			} else {
				status(readOp.status());
				timeoutOp.cancel();
			}
		} else {
			try {
				// Parsing works on a flipped duplicate so the read buffer's own position stays at
				// the end of the data, ready for more bytes.
				ByteBuffer buffer = readOp.buffer().duplicate();
				buffer.flip();
				parseBuffer(buffer);
			} catch (BufferUnderflowException ex) {
				// We have a part of the needed message, but there's more to come
				reading = true;
				// The same op is restarted, so new bytes append after those already read.
				readOp.start();
				return;
			}
			// Only the status is recorded here; complete(status) is called from onTimeoutComplete.
			status(0);
			timeoutOp.cancel();
		}
	}

	/**
	 * Clearing timeoutOp makes a later read completion report -7. If no read is pending, the
	 * stored status is completed.
	 */
	private synchronized void onTimeoutComplete() {
		timeoutOp = null;
		if (reading)
			readOp.cancel();
		else
			complete(status);
		
	}
}
