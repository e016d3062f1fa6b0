package async.channel.router;

import async.AsyncOp;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncListenOp;
import async.channel.AsyncReadOp;
import async.channel.AsyncSubChannelService;
import async.channel.AsyncWriteOp;
import async.dispatch.AsyncDispatcher;

import com.sun.ssgd.routingtoken.RoutingToken;
import com.sun.ssgd.routingtoken.RoutingTokenException;
import com.sun.ssgd.routingtoken.RoutingTokenGateway;
import com.sun.ssgd.routingtoken.RoutingTokenGatewayException;

import common.InternalId;
import common.KeyStoreFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * A channel service that sits on top of a sub-service and, for each
 * accepted connection, reads a routing token from the client, decodes
 * and validates it, and writes back a response status. If the token
 * is admitted, the token's route is added to the accepted channel's
 * properties as "connector.address" and the channel is handed on;
 * otherwise the connection is closed.
 * </p>
 * This channel has the following configuration elements:
 * <dl>
 * <dt>timeout</dt>
 * <dd>
 * The time in milliseconds that the channel allows a client to
 * send its routing token and receive the response. The default
 * is 30 seconds.
 * </dd>
 * <dt>issueTolerance</dt>
 * <dd>
 * The issue tolerance passed to the routing token gateway.
 * </dd>
 * <dt>keystore</dt>
 * <dd>
 * The keystore (with a mandatory file attribute) holding the
 * trusted signature certificates and the decryption keys.
 * It may contain <code>signature</code> elements naming trusted
 * certificate entries, otherwise all certificate entries are used;
 * and <code>recipient</code> elements naming private key entries
 * with their passwords, otherwise all key entries that can be
 * loaded with the keystore password are used.
 * </dd>
 * <dt>permittedRoute</dt>
 * <dd>
 * Each element has a subject attribute naming the sender certificate
 * id and lists the <code>route</code> values that sender may use.
 * </dd>
 * </dl>
 */
final class AsyncRouterChannelService extends AsyncSubChannelService
{
    /**
     * A listen op that wraps the sub-service's listener. Each accept
     * waits for an incoming connection from the sub-service, then
     * reads the routing header and token, validates the token with
     * the gateway and writes the response to the client. If the
     * token is admitted the accepted channel is returned.
     */
    private final class ListenOp extends AsyncListenOp implements Runnable
    {
        /**
         * The first step is to listen on the sub-service.
         */
        private ListenOp(Runnable onComplete, String binding)
        {
            super(onComplete);
            // The listen op registers itself as the sub-listener's completion, so run() completes
            // this op with the sub-listener's status.
            subListener = subService.listen(this, binding);
        }

        /**
         * Throw a routing gateway exception if the token is not admitted.
         */
        private void validateToken(RoutingToken token, X509Certificate[] signingCert)
            throws RoutingTokenGatewayException
        {
            AsyncRouterChannelService.this.validateToken(token, signingCert);
        }

        /**
         * An accept op that accepts on the sub-listener and then
         * runs the routing token exchange on the accepted channel.
         */
        private final class AcceptOp extends AsyncAcceptOp
        {
            AcceptOp(Runnable onComplete)
            {
                super(onComplete);

                // get the listen underway
                subOp = subListener.accept(new Runnable()
                    {
                        public void run()
                        {
                            onAcceptComplete();
                        }
                    });
            }
            
            /**
             * The accept op needs to use its parent executor.
             */
            @Override
            public Executor executor()
            {
                // Every stage runs on one executor, because the accept op, the listen op and the
                // service all resolve to the sub-service's executor.
                return ListenOp.this.executor();
            }
            
            /**
             * Start will be re-executable.
             */
            @Override
            public void start()
            {
                // clear any previous result
                accepted = null;

                // Each start runs the sub-accept again, and the routing exchange follows in
                // onAcceptComplete.
                subOp.start();
            }
            
            /**
             * This is a cancellation of the whole deal.
             */
            @Override
            synchronized public final void cancel()
            {
                // Each stage op is cancelled if it exists, so cancellation reaches whichever of
                // accept, read or write is in progress.
                if (subOp != null)
                    subOp.cancel();
                if (readOp != null)
                    readOp.cancel();
                if (writeOp != null)
                    writeOp.cancel();
            }

            /**
             * On timeout, close the accepted channel and complete
             * with the timed-out status.
             */
            private void completeOpAsTimedout()
            {
                closeAccepted();
                complete(-7);
            }       
            
            /**
             * When the first accept has completed, we move to
             * process the data. Currently we just read the header.
             */
            private void onAcceptComplete()
            {
                // A failed sub-accept passes its own status through, and there is no channel to
                // close.
                if (subOp.status() < 0)
                {
                    complete(subOp.status());
                    return;
                }

                // The header is 8 bytes: the 4 magic bytes, then a 4-byte token length.
                readHeader(ByteBuffer.allocate(RoutingProtocol.REQUEST_HEADER_SIZE));
            }

            private void closeAccepted()
            {
                try
                {
                    // A close failure is only logged, and the caller still completes with its own
                    // status.
                    subOp.result().close();
                }
                catch (IOException ioe)
                {
                    log.log(Level.SEVERE, "Failed to close accepted channel: {0}", ioe.toString());
                }
            }

            
            /**
             * At this point, we have an accept, but we also have
             * a timeout that's running. So a timeout can occur
             * between two sub-operations (read and write).
             * Any timeout forces a 'complete'. So our very own
             * timeout-er needs to obey a similar strategy.
             */
            synchronized private void onTimeoutComplete()
            {
                // Clearing timerOp first tells any later read or write completion that time has
                // run out. A pending read or write is cancelled so that its completion handler
                // closes the channel. With neither pending, the result is completed directly.
                timerOp = null;

                if (readOp != null)
                    readOp.cancel();
                else if (writeOp != null)
                    writeOp.cancel();
                else
                    complete(status);
            }

            /**
             * readHeader actually starts the reading op
             * rather than just setting it up and waiting for the caller
             * to issue it.
             */
            synchronized private void readHeader(ByteBuffer buffer)
            {
                // This is reset for each exchange because start() may run again on the same op.
                responseStatus = 0;

                // set up the header read
                readOp = subOp.result().input().read(new Runnable()
                    {
                        public void run()
                        {
                            onReadHeaderComplete();
                        }
                    }, buffer);

                // the token read timer also needs starting
                timerOp = dispatcher.timeout(new Runnable()
                    {
                        public void run()
                        {
                            onTimeoutComplete();
                        }
                    }, tokenReadTimeout);

                readOp.start();
                timerOp.start();
            }
            
            /**
             * Re-issue the header read after an incomplete read.
             */
            private void reissueReadHeader()
            {
                // The new read reuses the old buffer, so its position keeps the bytes already
                // read. The timer is not restarted, so the one timeout covers the whole exchange.
                readOp = subOp.result().input().read(new Runnable()
                    {
                        public void run()
                        {
                            onReadHeaderComplete();
                        }
                    }, readOp.buffer());

                readOp.start();
            }
            
            /**
             * After reading the header, the thing to do is to read the token,
             * which should be next.
             */
            synchronized private void onReadHeaderComplete()
            {
                // onTimeoutComplete clears timerOp under the same lock. A null timer here means
                // the timeout came first, so this completion closes the channel and reports -7.
                if (timerOp == null)
                {
                    // the timer has fired
                    completeOpAsTimedout();
                    return;
                }

                // A status of -6 reissues the read on the same buffer, which keeps the bytes
                // already received. Any other error ends the accept. Clearing readOp before
                // cancelling the timer lets onTimeoutComplete reach complete(status) if it runs.
                if (readOp.status() < 0)
                {
                    if (readOp.status() == -6)
                        reissueReadHeader();
                    else
                    {
                        // just drop back the error status
                        closeAccepted();
                        status(readOp.status());
                        readOp = null;
                        timerOp.cancel();
                    }

                    return;
                }

                // and how full is our buffer?
                if (readOp.buffer().position() < RoutingProtocol.REQUEST_HEADER_SIZE)
                {
                    // need to fill it up
                    readOp.start();
                    return;
                }

                // the request has the header now: obtain its value
                ByteBuffer roBuffer = readOp.buffer().duplicate();
                // Flipping a duplicate leaves readOp's buffer as it is. The flipped copy covers
                // bytes 0 to 8, which is the whole header.
                roBuffer.flip();
                // The byte order is set on the duplicate because duplicate() does not carry over
                // the original's order. The token length is read little-endian.
                roBuffer.order(ByteOrder.LITTLE_ENDIAN);

                RoutingProtocol.RequestHeader header = new RoutingProtocol.RequestHeader();
                try
                {
                    // For example, the magic bytes followed by 00 04 00 00 give a token length of
                    // 1024.
                    header.read(roBuffer);
                }
                catch (RoutingProtocol.RouteProtocolException rpe)
                {
                    log.log(Level.WARNING, "{0}", rpe.toString());
                    readOp = null;
                    // Setting responseStatus to -8 makes onWriteResponseComplete close the channel
                    // once the error reply has been sent.
                    responseStatus = -8;
                    writeResponse(rpe.status());
                    return;
                }

                // The token buffer is sized exactly to the declared length, at most 32768 bytes,
                // so the token read stops at the end of the token.
                readToken(ByteBuffer.allocate(header.length()));
            }
            
            /**
             * We now have the length of the token, which we will read.
             */
            private void readToken(ByteBuffer buffer)
            {
                // set up and start the token read
                readOp = subOp.result().input().read(new Runnable()
                    {
                        public void run()
                        {
                            onReadTokenComplete();
                        }
                    }, buffer);

                readOp.start();
            }

            /**
             * On a successful token read, decode the token and
             * have the gateway decide whether to admit it.
             */
            synchronized private void onReadTokenComplete()
            {
                if (timerOp == null)
                {
                    // the timer has fired
                    completeOpAsTimedout();
                    return;
                }

                if (readOp.status() < 0)
                {
                    log.log(Level.FINER, "Error {0}", readOp.status());
                    if (readOp.status() == -6)
                    {
                        // A status of -6 restarts the token read on the same buffer, keeping the
                        // bytes already received.
                        readToken(readOp.buffer());
                    }
                    else
                    {
                        // Any other read error is sent to the client as ERROR, while
                        // responseStatus keeps the read's own status as the final result.
                        responseStatus = readOp.status();
                        readOp = null;
                        writeResponse(RoutingProtocol.Status.ERROR);
                    }

                    return;
                }

                // and how full is our buffer?
                if (readOp.buffer().remaining() > 0)
                {
                    // need to fill it up
                    readOp.start();
                    return;
                }

                // the request has the token now: obtain its value
                ByteBuffer roBuffer = readOp.buffer().duplicate();
                roBuffer.flip();
                roBuffer.order(ByteOrder.LITTLE_ENDIAN);

                RoutingProtocol.RequestToken token = new RoutingProtocol.RequestToken();
                RoutingToken routingToken;
                X509Certificate[] certificates;
                try
                {
                    token.read(roBuffer);
                    // Both stay null unless decoding succeeds, so a decode failure falls through
                    // to the INVALID_TOKEN reply.
                    routingToken = null;
                    certificates = null;
                }
                catch (RoutingProtocol.RouteProtocolException rpe)
                {
                    log.log(Level.WARNING, "{0}", rpe.toString());
                    readOp = null;
                    responseStatus = -8;
                    writeResponse(rpe.status());
                    return;
                }

                try
                {
                    RoutingToken rt = new RoutingToken();
                    certificates = rt.decode(token.token(),
                                             senderSigningCerts,
                                             receiverDecryptionKeys);
                    routingToken = rt;
                }
                catch (RoutingTokenException rpe)
                {
                    log.log(Level.WARNING, "Failed to decode token: {0}", rpe.toString());
                    // swallow this - the missing token or certificates
                    // lead to an invalid token response below.
                }

                // now if validation fails we return something other than
                // success, but the exceptions can still be swallowed.
                readOp = null;
                if (routingToken != null && certificates != null)
                {
                    try
                    {
                        validateToken(routingToken, certificates);

                        // if no exception then the token has been
                        // validated: so write an ack
                        // and drop back the route.
                        log.log(Level.FINE, "Validated token {0}", routingToken);
                        // The route is added to the channel properties before the ack is written.
                        // If that write fails, the channel is closed rather than handed on.
                        getProperties().add(new String[]{"connector.address",
                                                         routingToken.getRoute()});
                        responseStatus = 0;
                        writeResponse(RoutingProtocol.Status.CONNECTED);
                        return;
                    }
                    catch (RoutingTokenGatewayException rtge)
                    {
                        // that was a routing exception: drop through
                        log.log(Level.WARNING, "Failed to validate token: {0}", rtge.toString());
                    }
                }

                // all exceptions say the same thing
                responseStatus = -8;
                writeResponse(RoutingProtocol.Status.INVALID_TOKEN);
            }
            
            synchronized private void writeResponse(RoutingProtocol.Status status)
            {
                RoutingProtocol.Response response = new RoutingProtocol.Response(status);
                ByteBuffer buffer = ByteBuffer.allocate(RoutingProtocol.RESPONSE_SIZE);

                // set up a write op to send the response status to the client
                writeOp = subOp.result().output().write(new Runnable()
                    {
                        public void run()
                        {
                            onWriteResponseComplete();
                        }
                    },
                                                        buffer);

                // now write the data
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                try
                {
                    // The duplicate takes the puts, so the buffer the write op sends keeps
                    // position 0 and all 8 bytes are written.
                    response.write(buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN));
                    writeOp.start();
                }
                catch (RoutingProtocol.RouteProtocolException rpe)
                {
                    log.log(Level.WARNING, "{0}", rpe.toString());
                    complete(-1);
                }
            }

            /**
             * When the response has been sent, hopefully, we will
             * have achieved our overall result.
             */
            synchronized private void onWriteResponseComplete()
            {
                if (timerOp == null)
                {
                    // the timer has fired
                    completeOpAsTimedout();
                    return;
                }

                // A write failure only replaces a success. An error already recorded keeps its own
                // status.
                if (writeOp.status() < 0 && responseStatus == 0)
                    responseStatus = writeOp.status();

                writeOp = null;
                // Only a zero status hands the channel on through accepted; every other outcome
                // closes it.
                if (responseStatus == 0)
                    accepted = subOp.result();
                else
                    closeAccepted();

                status(responseStatus);
                // With readOp and writeOp already null, cancelling the timer after the status is
                // set means onTimeoutComplete, if it runs, completes with that status.
                timerOp.cancel();
            }

            private final Logger log = Logger.getLogger(AcceptOp.class.getName());
            private AsyncAcceptOp subOp;
            // these ops get set on->off	
            private AsyncReadOp readOp;
            private AsyncWriteOp writeOp;
            private AsyncOp timerOp;
            private int responseStatus;
        }

        /** 
         * We accept by making a routing accept op,
         * which accepts on the sub-listener and then
         * runs the routing token exchange.
         */
        @Override
	public AsyncAcceptOp accept(Runnable onComplete)
	{
            return new AcceptOp(onComplete);
	}

        /**
         * Uses the service's executor.
         */
        @Override
        public Executor executor()
        {
            return AsyncRouterChannelService.this.executor();
	}
	
        /**
         * Start starts the sub-service.
         */
	@Override
	public void start()
	{
            subListener.start();
	}

        /**
         * Cancel will cancel the sub service
         */
	@Override
	public void cancel()
	{
            subListener.cancel();
	}
	
        /**
         * What to do when the sub-service completes - we complete.
         */
	public void run()
	{
            complete(subListener.status());
	}
	
	private AsyncListenOp subListener;
    }

    public AsyncRouterChannelService(Runnable onComplete)
    {
        super(onComplete);
    }

    /**
     * Listen just makes a listener op that wraps
     * the sub-service's listener and remembers the binding.
     */
    @Override
    public AsyncListenOp listen(Runnable onComplete, String binding)
    {
        // Only the most recent binding is kept, and it is used only by toString.
        this.binding = binding;
        return new ListenOp(onComplete, binding);
    }

    /**
     * This is synchronized on the service, so accepts from every listener call the shared gateway
     * one at a time.
     */
    public synchronized void validateToken(RoutingToken token, X509Certificate[] signingCert)
        throws RoutingTokenGatewayException
    {
        // just pass through
        gateway.checkAdmission(token, signingCert);
    }

    /**
     * This one is just like the one in the listen op
     */
    @Override
    public Executor executor()
    {
	return subService.executor();
    }

    /**
     * Start: just pass it through
     */
    @Override
    public void start()
    {
        super.start();
    }

    /**
     * Cancel: complete with the cancelled status
     */
    @Override
    public void cancel()
    {
        // Cancelling the service completes it with -2. Listeners and accepts are not cancelled
        // here.
        complete(-2);
    }
    
    /**
     * Initialize will set itself up with the dispatcher
     * and also then read the underlying
     * xml config to get the remaining information needed
     * to validate routing tokens.
     */
    @Override
    public void initialize(Element e, Map<String, Object> os) throws XMLConfigurationException
    {
        super.initialize(e, os);

        // The dispatcher supplies the per-accept token timer, so initialization fails without it.
        dispatcher = (AsyncDispatcher) os.get(InternalId.DISPATCHER);
        if (dispatcher == null)
            throw new XMLConfigurationException("Internal error: Can't find dispatcher. What have you done?", e);

        String timeout = XMLConfigurationUtils.getUniqueElementText(e, "timeout");
        if (timeout != null)
        {
            try
            {
                // The value is in milliseconds; for example, 5000 gives a client five seconds to
                // send its token and receive the reply.
                tokenReadTimeout = Long.parseLong(timeout);
            }
            catch (NumberFormatException nfe)
            {
                log.log(Level.INFO, "Parse failure, timeout: {0}", timeout);
                throw new XMLConfigurationException("Invalid timeout value: " + timeout, e);
            }
        }

        String tolerance = XMLConfigurationUtils.getUniqueElementText(e, "issueTolerance");
        if (tolerance != null)
        {
            try
            {
                int t = Integer.parseInt(tolerance);
                // This replaces the tolerance of 15 that the gateway was constructed with.
                gateway.setIssueTolerance(t);
            }
            catch (NumberFormatException nfe)
            {
                log.log(Level.INFO, "Parse failure, tolerance: {0}", tolerance);
                throw new XMLConfigurationException("Invalid tolerance value: " + tolerance, e);
            }
        }

        // next up, the keys: these all come from the keystore
        Element ks = XMLConfigurationUtils.getUniqueElement(e, "keystore");
        if (ks == null)
            throw new XMLConfigurationException("Missing keystore element", e);

        // getAttribute returns an empty string, not null, for an absent attribute, so this test
        // catches a missing file.
        if (ks.getAttribute("file").equals(""))
            throw new XMLConfigurationException("Keystore has missing file attribute", ks);

        // and initialize the keystore
        KeyStoreFactory factory = new KeyStoreFactory(ks, os);
        KeyStore store = factory.initializeKeyStore();
        // The keystore password is also used below to load key entries when no recipient elements
        // are given.
        char[] password = factory.getKeyStorePass();

        // next, we get the signature certificates. These might be in
        // elements that refer to entries by alias, or the whole store
        // might be used.
        NodeList sigl = ks.getElementsByTagName("signature");
        ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
        // With no signature elements, every trusted certificate entry becomes a signer, and any
        // entry that fails to load aborts configuration.
        if (sigl.getLength() == 0)
        {
            // use every certificate entry in the alias list
            Enumeration<String> aliases = null;
            try
            {
                aliases = store.aliases();
            }
            catch (KeyStoreException kse)
            {
                log.log(Level.INFO, "keystore failure: {0}", kse.toString());
                throw new XMLConfigurationException("Failed to obtain keystore alias list for signatures:\n" + kse, ks);
            }
               
            while (aliases.hasMoreElements())
            {
                String al = aliases.nextElement();
                try
                {
                    if (store.isCertificateEntry(al))
                    {
                        KeyStore.TrustedCertificateEntry tce = (KeyStore.TrustedCertificateEntry) store.getEntry(al, null);
                        certs.add((X509Certificate) tce.getTrustedCertificate());
                    }
                }
                catch (Exception ex)
                {
                    log.log(Level.INFO, "Certificate failure: {0}", ex.toString());
                    throw new XMLConfigurationException("Can't load trusted signature certificate: " + al, ks);
                }
            }
        }
        else
        {
            // so need to check each <signature> element to see
            // if it lists an alias.
            for (int i  = 0; i  < sigl.getLength(); i ++)
            {
                Element sig = (Element) sigl.item(i);
                String entry = sig.getAttribute("entry");
                if (entry.equals(""))
                    throw new XMLConfigurationException("Signature elment has missing entry attribute", sig);
                
                // ok get the alias entry
                try
                {
                    // A missing alias gives a null entry and a key entry fails the cast. Either
                    // one throws and is reported as a configuration error.
                    KeyStore.TrustedCertificateEntry tce =
                        (KeyStore.TrustedCertificateEntry) store.getEntry(entry, null);
                    certs.add((X509Certificate) tce.getTrustedCertificate());
                }
                catch (Exception ex)
                {
                    log.log(Level.INFO, "Signature failure: {0}", ex.toString());
                    throw new XMLConfigurationException("Failed to load keystore entry for signature certificate'"
						       + entry + "'", ks);
                }
            }
        }

        // so, we essentially end up with a certificate list
        if (certs.isEmpty())
            throw new XMLConfigurationException("No trusted signatures found in keystore. Use "
                + "the \"gateway server add\" command to add a trusted server.", ks);

        senderSigningCerts = certs.toArray(new X509Certificate[0]);

        // ok, now we need to obtain the private keys to
        // decrypt the data.
        // They may or may not be specified by alias:
        // if not then we'll try to grab every private key.
        NodeList rkl = ks.getElementsByTagName("recipient");
        ArrayList<KeyStore.PrivateKeyEntry> ekeys = new ArrayList<KeyStore.PrivateKeyEntry>();
        // With no recipient elements, each key entry is tried with the keystore password. Failures
        // are only logged, so entries with other passwords, or secret-key entries that fail the
        // cast, are skipped.
        if (rkl.getLength() == 0)
        {
            // use every key entry in the alias list
            Enumeration<String> aliases = null;

            try
            {
                aliases = store.aliases();
            }
            catch (KeyStoreException kse)
            {
                log.log(Level.INFO, "Alias failure: {0}", kse.toString());
                throw new XMLConfigurationException("Failed to obtain keystore alias list for recipients:\n" + kse, ks);
            }

            while (aliases.hasMoreElements())
            {
                String al = aliases.nextElement();
                try
                {
                    if (store.isKeyEntry(al))
                        ekeys.add((KeyStore.PrivateKeyEntry) store.getEntry(al, new KeyStore.PasswordProtection(password)));
                }
                catch (Exception ex)
                {
                    log.log(Level.CONFIG, "Can't load private key '{0}' as recipient:\n{1}",
                        new Object[]{al, ex.toString()});
                }
            }
        }
        else
        {
            // so need to check each <recipient> element to see
            // if it lists an alias.
            for (int i  = 0; i  < rkl.getLength(); i ++)
            {
                Element rkey = (Element) rkl.item(i);
                String entry = rkey.getAttribute("entry");
                if (entry.equals(""))
                    throw new XMLConfigurationException("Recipient elment has missing entry attribute", rkey);

                String entryPassword = rkey.getAttribute("password");
                if (entryPassword.equals(""))
                    throw new XMLConfigurationException("Recipient elment has missing password attribute", rkey);
                
                // ok get the alias entry
                try
                {
                    KeyStore.PrivateKeyEntry tce =
                        (KeyStore.PrivateKeyEntry) store.getEntry(entry, new KeyStore.PasswordProtection(entryPassword.toCharArray()));
                    // A missing alias returns null. Throwing here turns it into the same
                    // configuration error as a wrong password.
                    if (tce == null)
                        throw new Exception();
                    ekeys.add(tce);
                }
                catch (Exception ex)
                {
                    log.log(Level.INFO, "Key failure: {0}", ex.toString());
                    throw new XMLConfigurationException("Failed to load keystore entry for recipient private key '"
						       + entry + "'", ks);
                }
            }
        }

        // At least one decryption key is required, whether it was listed or found.
        if (ekeys.isEmpty())
            throw new XMLConfigurationException("No gateway decryption key found in keystore", ks);

        receiverDecryptionKeys = ekeys.toArray(new KeyStore.PrivateKeyEntry[0]);

        // and finally, process the permitted routes
        // for each sender id
        boolean foundPermittedRoute = false;
        // getElementsByTagName matches permittedRoute elements at any depth below the service
        // element.
        NodeList permittedRouteElements = e.getElementsByTagName("permittedRoute");
        for (int j = 0; j < permittedRouteElements.getLength(); ++j)
        {
            Element route = (Element) permittedRouteElements.item(j);
            String subject = route.getAttribute("subject");
            if (subject.equals(""))
                throw new XMLConfigurationException("permittedRoute element has missing subject attribute", route);
            
            String[] routes = XMLConfigurationUtils.getElementTexts(route, "route");
            if (routes != null)
            {
                // register each route for this sender
                for (String r : routes)
                {
                    gateway.addPermittedRouteForSenderCertId(subject, r);
                    foundPermittedRoute = true;
                }
            }

        }

        // Having no routes only logs a warning, so the service still starts.
        if (!foundPermittedRoute)
        {
            log.log(Level.WARNING, "Route service {0} has no permitted routes", e.getAttribute("id"));
        }
    }

    @Override
    public String toString()
    {
      // The result has the form sub-service, then ":" and the binding if one is set, then " <-
      // Router".
      return subService + (binding != null ? ":" + binding : "") + " <- Router";
    }

    private final static Logger log = Logger.getLogger(AsyncRouterChannelService.class.getName());

    // default issue tolerance for the routing token gateway
    private static final int TOKEN_ISSUE_TOLERANCE = 15;
    private static final long DEFAULT_TOKENREAD_TIMEOUT = 30000; // thirty seconds
    private static final int MAX_PASS_LENGTH = 512;

    private RoutingTokenGateway gateway = new RoutingTokenGateway(TOKEN_ISSUE_TOLERANCE);
    private X509Certificate[] senderSigningCerts;
    private KeyStore.PrivateKeyEntry[] receiverDecryptionKeys;
    private AsyncDispatcher dispatcher;
    private long tokenReadTimeout = DEFAULT_TOKENREAD_TIMEOUT;
    private String binding;
}
