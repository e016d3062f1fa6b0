/*
 * Checked exception carrying only a message; the handshake reader turns it into an error response.
 */
package async.channel.websocket;

public class WebsocketException extends Exception {

    public WebsocketException(String msg) {
        super(msg);
    }
}
