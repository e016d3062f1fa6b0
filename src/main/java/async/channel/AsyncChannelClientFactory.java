/*
 * Produces an AsyncChannelClient through newInstance, which takes no arguments.
 */
package async.channel;

public interface AsyncChannelClientFactory {
  AsyncChannelClient newInstance();
}
