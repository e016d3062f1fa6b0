/*
 * Echoes each channel accepted from the sub-service. subChannelAccepted starts a PipeOp that
 * copies the channel's input back to its own output, and the pipe's completion closes the channel.
 * listen returns plain ListenOps, while startListener and cancelListener both return false and
 * keep no listeners.
 */
package async.channel.reflection;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import proxy.PipeOp;

/**
 * Sends every connection accepted on its sub-service back its own bytes
 * until it closes. Nothing is handed on to listeners.
 */
public class AsyncReflectionChannelService extends AsyncConcurrentSubChannelService {
  private static final Logger log = Logger.getLogger(AsyncReflectionChannelService.class.getName());

  /**
   * A running count of reflected channels; the pre-increment gives the first pipe the number 1.
   */
  private long reflected = 0;

  public AsyncReflectionChannelService(Runnable completion) {
    super(completion);
  }

  @Override
  protected boolean subChannelAccepted(final AsyncChannel subChannel) {
    new PipeOp(executor(), new Runnable() {
      public void run() {
        try {
          // Runs once the pipe is done, so that the socket does not outlive the echo.
          subChannel.close();
        } catch (IOException e) {
          // A failure to close is only logged at FINER, because nothing further can be done with
          // the channel.
          log.log(Level.FINER, "{0}", e.toString());
        }
      }
    }, subChannel.input(), subChannel.output(), ++reflected).start();
    // true is returned at once; the pipe carries on by itself after this point.
    return true;
  }

  @Override
  public AsyncListenOp listen(Runnable completion, String binding) {
    return new ListenOp(completion, binding);
  }

  @Override
  protected boolean startListener(ListenOp listener) {
    return false;
  }

  @Override
  protected boolean cancelListener(ListenOp listener) {
    return false;
  }

  public String toString() {
    return subService + (subBinding != null ? ":" + subBinding : "") + " <- Reflection";
  }
}
