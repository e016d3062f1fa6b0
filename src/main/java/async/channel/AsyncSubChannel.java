package async.channel;

/**
 * A channel layered over another channel.
 */
public abstract class AsyncSubChannel implements AsyncChannel {

  protected AsyncChannel subChannel;

  public AsyncSubChannel(AsyncChannel subChannel) {
    this.subChannel = subChannel;
  }
}
