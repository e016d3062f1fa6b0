package common;

import config.xml.XMLConfigurationException;

import java.security.KeyStore;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;

/**
 * 
 * Factory class to initialise an SSLContext
 *
 */
public class SSLContextFactory 
{
	private static final Logger log = Logger.getLogger(SSLContextFactory.class.getName());
	private Element keyStoreElement;
	private KeyStoreFactory ksFactory;
	
	public enum ContextLevel { LOCAL, GLOBAL };
	/**
	 * Create a new factory to initialise an SSL context.
	 * 
	 * @param ksElement The keystore top level element
	 * @param idMap HashMap of c-level objects                  
	 */
	public SSLContextFactory(Element ksElement, Map<String, Object> idMap)
	{
		this.keyStoreElement = ksElement;
		ksFactory = new KeyStoreFactory(ksElement, idMap);
	}

	/**
	 * Initialise and return an SSL context.
	 * 
	 * @return The initialised SSLContext
	 * @throws XMLConfigurationException On initialisation errors.
	 */
	public SSLContext initializeSSLContext(ContextLevel level) 
		throws XMLConfigurationException
	{
		try
		{
			// The level only changes the log message; both levels build the context the same way.
			if (level == ContextLevel.LOCAL)
			{
				log.fine("Initializing local SSL context");
			}
			else if (level == ContextLevel.GLOBAL)
			{
				log.fine("Initializing global SSL context");
			}
			// Initialise JKS - could be global or local
			KeyStore keyHandler = ksFactory.initializeKeyStore();
			
			// Set up SSL context - could be global or local
			TrustManagerFactory trustManager = TrustManagerFactory.getInstance("PKIX");
			// The same keystore supplies both the trust anchors and the key material.
			trustManager.init(keyHandler);
			KeyManagerFactory keyManager = KeyManagerFactory.getInstance("SunX509");
			// The store password is also used to recover private keys, so every key entry must
			// share that password.
			keyManager.init(keyHandler, ksFactory.getKeyStorePass());
			SSLContext result = SSLContext.getInstance("TLS");

			// initialise the SSL context
			result.init(
					keyManager.getKeyManagers(), 
					trustManager.getTrustManagers(), 
					null);
			return result;
			
			
		}
		catch (Exception e)
		{
			// Every failure, including an XMLConfigurationException from the keystore, is wrapped
			// again against the keystore element with the original stack trace.
			XMLConfigurationException savedException =
				new XMLConfigurationException(e.getMessage(), keyStoreElement);
			savedException.setStackTrace(e.getStackTrace());
			throw savedException;
		}
	}

}
