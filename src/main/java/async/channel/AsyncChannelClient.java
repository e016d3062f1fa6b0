/*
 * Abstract base, configured from XML, for clients whose connect() begins an asynchronous
 * connection to a destination string and reports through the given completion.
 */
package async.channel;

import config.xml.XMLConfiguredObject;

import java.util.Vector;

public abstract class AsyncChannelClient implements XMLConfiguredObject {
  
  // Default properties to set on the connect() channel.
  private Vector<String[]> properties;
  
  public abstract AsyncConnectOp connect(Runnable completion, String destination);
  
  public void setProperties(Vector<String[]> p) { properties = p; }
  public Vector<String[]> getProperties() { return properties; }
}
