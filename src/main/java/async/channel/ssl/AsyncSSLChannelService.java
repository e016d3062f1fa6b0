/*
 * Accepts connections from an underlying service and wraps each one in a server-mode SSL channel.
 * initialize sets the SSL context, either from a local keystore element or from a shared context
 * in the properties map. It can also read a list of enabled cipher suites and a needClientAuth
 * flag. listen builds a ListenOp, which asks the underlying service to listen with itself as the
 * callback. Each accept on it builds an AcceptOp, which chains to the underlying accept and, when
 * that succeeds, creates an engine from the configured settings. The run methods are the
 * callbacks; they pass the underlying status up to the matching outer operation.
 */
package async.channel.ssl;

import async.channel.AsyncAcceptOp;
import async.channel.AsyncListenOp;
import async.channel.AsyncSubChannelService;

import common.CipherSuites;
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

/**
 * <p>This class provides a service which listens for connections and authenticates 
 * and encrypts them through SSL.</p>
 * 
 *@see             AsyncListenOp
 *@see             AsyncAcceptOp
 * 
 */
final class AsyncSSLChannelService extends AsyncSubChannelService {   

  private static final Logger log = Logger.getLogger( AsyncSSLChannelService.class.getName() );
  private static final boolean debugLogging = false;
  
  private SSLContext context;
  
  /**
   * Stays false unless a needClientAuth element is present.
   */
  private boolean needClientAuth = false;

  /**
   * While this is null, engines keep the context's default cipher suites.
   */
  private String[] enabledCipherSuites;

  /** Package access */
  AsyncSSLChannelService( Runnable onComplete ) {
    super( onComplete );
  }

  @Override
  public AsyncListenOp listen( Runnable onCompletion, String binding ) {  
    // A null binding falls back to the configured sub-binding.
    String bindTo = binding == null ? subBinding : binding;
    return new ListenOp( onCompletion, bindTo );
  }

  @Override
  public void start() {
    super.start();
  }

  @Override
  public void cancel() {
  }

  @Override
  public Executor executor() {
    return subService.executor();
  }
  
  @Override
  public void initialize( Element config, Map<String,Object> properties ) throws XMLConfigurationException {
    super.initialize( config, properties );
    Element sslConfig = XMLConfigurationUtils.getUniqueElement
    (  config, "keystore" );
    if( sslConfig != null ) {
      SSLContextFactory factory = new SSLContextFactory( sslConfig, properties );
      context = factory.initializeSSLContext( SSLContextFactory.ContextLevel.LOCAL );
    } else {
      if( !properties.containsKey( InternalId.SSLCONTEXT ) )
        throw new XMLConfigurationException( "Global or local keyStore required for SSL services", config );
      context = (SSLContext)properties.get( InternalId.SSLCONTEXT );
      log.fine( "No local SSL context found, using global SSL context" );
    }

    Element cipherSuitesNode = XMLConfigurationUtils.getUniqueElement( config, "ciphersuites" );
    if( cipherSuitesNode != null ) 
      enabledCipherSuites = CipherSuites.getEnabled( cipherSuitesNode );

    String clientAuthText = XMLConfigurationUtils.getUniqueElementText( config, "needClientAuth" );
    // parseBoolean returns true only for "true" in any letter case, so text such as "yes" or "1"
    // sets the flag to false.
    if( clientAuthText != null ) 
      needClientAuth = Boolean.parseBoolean( clientAuthText );
  }
  
  @Override
  public String toString() {
    return subService+(subBinding!=null?":"+subBinding:"")+" <- SSL";
  }
  
  private final class ListenOp extends AsyncListenOp implements Runnable {
    
    /**
     * The underlying listen op is created in the constructor, before start(), and start() and
     * cancel() just forward to it.
     */
    AsyncListenOp subListener;
    
    ListenOp( Runnable onCompletion, String binding ) {
      super( onCompletion );
      subListener = subService.listen( this, binding );
    }
            
    @Override
    public AsyncAcceptOp accept( Runnable onCompletion ) {
      // Each call builds a new AcceptOp over the same sub-listener, so several accepts can come
      // from one listen.
      return new AcceptOp( onCompletion );
    }
    
    @Override
    public void start() {
      subListener.start();
    }
    
    @Override
    public void cancel() {
      subListener.cancel();
    }
    
    @Override
    public Executor executor() {
      return subListener.executor();
    }

    /** Ready */
    public void run() {
      // The outer listen completes with whatever status the underlying listen reported.
      complete( subListener.status() );
    } 

    private final class AcceptOp extends AsyncAcceptOp implements Runnable {

      private AsyncAcceptOp subOp;

      AcceptOp( Runnable onCompletion ) {
        super( onCompletion );
      }

      /** Start the accept. */
      @Override
      public void start() {
        status( -4 );
        // This AcceptOp is the callback for the underlying accept, so its run() fires when that
        // accept finishes.
        subOp = subListener.accept( this );
        subOp.start();
      }

      @Override
      public void cancel() {
        if( subOp != null )
          subOp.cancel();
      }

      @Override
      public Executor executor() {
        // This uses the listener's executor, which itself comes from the sub-listener.
        return ListenOp.this.executor();
      }
      
      /** Ready */
      public void run() {
        int status = subOp.status();
        // A negative status is a failure and is passed on unchanged. Any non-negative status
        // counts as success and becomes 0, so for example a sub-status of 2 completes with 0.
        if( status < 0 ) {
          log.fine( "failed "+status );
        } else {
          log.finer( "accepted");
          SSLEngine engine = context.createSSLEngine();
          if( enabledCipherSuites != null )
            engine.setEnabledCipherSuites( enabledCipherSuites );
          else
            log.fine( "No cipher suites defined. Using the default set." );
          // Server mode is set explicitly, and client certificates are required only when
          // needClientAuth was configured true.
          engine.setUseClientMode( false );
          engine.setNeedClientAuth( needClientAuth );
          accepted = new AsyncSSLChannel( engine, subOp.result() );
          status = 0;
        }
        // subOp is cleared before completing, so a later cancel() does nothing and the finished
        // underlying op is not kept.
        subOp = null;
        complete( status );
      }
    }
  }
}
