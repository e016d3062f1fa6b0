/*
 * Produces an AsyncChannelService, passing it the completion runnable the caller supplies.
 */
package async.channel;

public interface AsyncChannelServiceFactory {
  AsyncChannelService newInstance(Runnable completion);
}
