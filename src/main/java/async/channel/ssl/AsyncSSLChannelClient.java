/*
 * Opens client-side SSL connections by first connecting through an underlying client and then
 * wrapping the resulting channel. initialize must run before any connection completes, because it
 * sets the SSL context: from a local keystore element if one is present, otherwise from a context
 * already stored in the properties map. connect returns a ConnectOp whose start launches the
 * underlying connect with the op itself as the completion callback. Its run then creates a
 * client-mode engine and wraps the channel, then completes with the underlying status.
 */
package async.channel.ssl;

import async.channel.AsyncConnectOp;
import async.channel.AsyncSubChannelClient;

import common.InternalId;
import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.w3c.dom.Element;

final class AsyncSSLChannelClient extends AsyncSubChannelClient {
  
  private static final Logger log = Logger.getLogger( AsyncSSLChannelClient.class.getName() );
  
  private SSLContext context;    

  AsyncSSLChannelClient() {
    subClient = null;
    address = null;
  }
   
  @Override
  public AsyncConnectOp connect( Runnable onCompletion, String address ) {
    // A null argument falls back to the configured address, which may itself be null.
    String connectTo = address == null ? this.address : address;
    return new ConnectOp( onCompletion, connectTo );
  }

  @Override
  public void initialize( Element config, Map<String,Object> properties )  throws XMLConfigurationException {
    super.initialize( config, properties );
    Element sslConfig = XMLConfigurationUtils.getUniqueElement
    (  config, "keystore" );
    if( sslConfig != null ) {
      SSLContextFactory factory = new SSLContextFactory( sslConfig, properties );
      context = factory.initializeSSLContext( SSLContextFactory.ContextLevel.LOCAL );
    } else {
      // With no local keystore, a missing shared context fails configuration instead of leaving
      // the context null.
      if( !properties.containsKey( InternalId.SSLCONTEXT ) )
        throw new XMLConfigurationException( "Global or local keyStore required for SSL services", config );
      context = (SSLContext)properties.get( InternalId.SSLCONTEXT );
      log.fine( "No local SSL context found, using global SSL context" );
    }
  }
  
  @Override
  public String toString() {
    // The address part is left out when no address is configured.
    return subClient+(address!=null?":"+address:"")+" -> SSL";
  }

  private final class ConnectOp extends AsyncConnectOp implements Runnable {

    private AsyncConnectOp subOp;
    private String subAddress;

    ConnectOp( Runnable onCompletion, String address ) {
      super( onCompletion );
      this.subAddress = address;
    }
         
    @Override
    public void start() {
      // Passing this op as the callback makes run() execute once the underlying connect finishes.
      subOp = subClient.connect( this, subAddress );
      subOp.start();
    }
    
    @Override
    public void cancel() {
      // subOp stays null until start(), so cancelling an op that was never started does nothing.
      if( subOp != null )
        subOp.cancel();
    }

    @Override
    public Executor executor() {
      // This relies on start() having already set subOp.
      return subOp.executor();
    }

    /** From Runnable */
    public void run() {
      log.finer( "connected" );
      SSLEngine engine = context.createSSLEngine();
      engine.setUseClientMode( true );
      // Only status 0 produces a channel; any other status is passed on unchanged and connected
      // stays unset.
      if( subOp.status() == 0 )
        connected = new AsyncSSLChannel( engine, subOp.result() );
      complete( subOp.status() );
    }
  }
}
