/*
 * Supplies websocket channel clients through the channel client factory interface, building one
 * new client on each call.
 */
package async.channel.websocket;

import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;

public class AsyncWebsocketChannelClientFactory
  implements AsyncChannelClientFactory {

  // API Methods
  // ///////////////////////////////////////////////////////////////

  public AsyncChannelClient newInstance() {

    // No state is kept here, so every call returns a separate client made with its no-argument
    // constructor.
    return new AsyncWebsocketChannelClient();
  }

}
