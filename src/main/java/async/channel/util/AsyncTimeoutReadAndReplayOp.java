package async.channel.util;

import async.channel.AsyncChannel;
import async.dispatch.AsyncDispatcher;

import java.nio.ByteBuffer;

/**
 * A timed read of the start of a channel, after which the channel can be
 * handed on with the bytes already read put back in front of it.
 */
public abstract class AsyncTimeoutReadAndReplayOp extends AsyncTimeoutReadOp {

	public AsyncTimeoutReadAndReplayOp(Runnable callback, AsyncDispatcher dispatcher,
			long timeout, AsyncChannel channel) {
		super(callback, dispatcher, timeout, channel);
	}

	/**
	 * @return the channel, replaying the bytes read so far before its own
	 */
	public AsyncChannel getReplayChannel() {
		ByteBuffer read = readOp.buffer().duplicate();
		read.flip();
		return new AsyncInsertChannel(dispatcher.executor(), channel, read);
	}
}
