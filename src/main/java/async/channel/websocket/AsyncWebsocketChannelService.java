/*
 * Wraps another channel service so that an accepted connection is handed on only after it
 * completes a websocket handshake and presents a routing token that decodes and passes admission.
 * ListenOp opens the listener on subService and creates one AcceptOp per accept. Each AcceptOp
 * chains asynchronous steps through completion Runnables: the sub accept, reading the handshake
 * request, writing the response, reading a 4-byte little-endian token length, reading the token
 * body, then decoding and admitting it through the RoutingTokenGateway shared by the service.
 * Dispatcher timers bound each read and write stage, and a timer field cleared to null tells the
 * next completion handler that time ran out. On success the channel gains "connector.address" and
 * "websocket-protocol" properties; on failure it is closed and a negative status is reported.
 * initialize must run before accepts start, since it sets the dispatcher, keys, certificates,
 * timeout and permitted routes that each AcceptOp reads.
 */
package async.channel.websocket;

import async.AsyncOp;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncListenOp;
import async.channel.AsyncReadOp;
import async.channel.AsyncSubChannelService;
import async.channel.AsyncWriteOp;
import async.dispatch.AsyncDispatcher;

import com.sun.ssgd.routingtoken.RoutingToken;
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

public final class AsyncWebsocketChannelService extends AsyncSubChannelService
{
    private final static Logger log =
        Logger.getLogger(AsyncWebsocketChannelService.class.getName());
    
    /**
     * Given to the RoutingTokenGateway constructor as its issue tolerance; an issueTolerance
     * element in initialize replaces it.
     */
    private static final int TOKEN_ISSUE_TOLERANCE = 15;

    /**
     * Default for tokenReadTimeout, which is used for the handshake timer, the token-length timer
     * and the token-body timer alike, unless a timeout element overrides it.
     */
    private static final long DEFAULT_TOKENREAD_TIMEOUT = 30_000;
    
    private final static int MAX_PASS_LENGTH = 512;

    public AsyncWebsocketChannelService(Runnable notifier)
    {
        super(notifier);
    }

    /**
     * Listen operation that opens the underlying listener on subService and hands out AcceptOps;
     * it registers itself as that listener's notifier, so run() fires when the sub listener
     * finishes.
     */
    private final class ListenOp
        extends AsyncListenOp
        implements Runnable
    {
        private AsyncListenOp subListener;

        /**
         * One accept attempt carried through the handshake and token stages; the read, write and
         * token op fields are set when their stage starts and cleared when it ends, and the
         * synchronized handlers and cancel() use that to decide what is still pending.
         */
        private final class AcceptOp
            extends AsyncAcceptOp
        {
            private AsyncAcceptOp  subOp;
            private AsyncReadOp    readOp;
            private AsyncWriteOp   writeOp;
            private AsyncOp        timerOp;
            private AsyncReadOp    tokenReadOp;
            private AsyncOp        tokenTimerOp;
            private AsyncReadOp    tokenBodyReadOp;
            private AsyncOp        tokenBodyTimerOp;
            /**
             * Status to report once the handshake response is written: 0 for a parsed request, -8
             * for an unparseable one, or the write's own negative status.
             */
            private int            responseStatus;

            /**
             * The sub accept is created here but begins only when start() is called.
             */
            AcceptOp(Runnable subNotifier)
            {
                super(subNotifier);
                subOp = subListener.accept(new Runnable() {public void run() {
                    onAcceptComplete();
                }});
            }
            
            public Executor executor()
            {
                return ListenOp.this.executor();
            }
            
            public void start()
            {
                // accepted is cleared so the op reports no channel until the token stage has
                // succeeded.
                accepted = null;
                subOp.start();
            }
            
            /**
             * Cancels each read, write or accept op still outstanding; synchronized so it cannot
             * interleave with a handler swapping these fields.
             */
            public final synchronized void cancel()
            {
                if (subOp != null) subOp.cancel();
                if (readOp != null) readOp.cancel();
                if (writeOp != null) writeOp.cancel();
                if (tokenReadOp != null) tokenReadOp.cancel();
                if (tokenBodyReadOp != null) tokenBodyReadOp.cancel();
            }

            /**
             * Used by every completion handler that finds its timer field cleared: closes the
             * accepted channel and completes with -7.
             */
            private void completeOpAsTimedout()
            {
                closeAccepted();
                complete(-7);
            }

            private void onAcceptComplete()
            {
                // A failed sub accept passes its negative status through unchanged; there is no
                // channel to close yet.
                if (subOp.status() < 0)
                {
                    complete(subOp.status());
                    return;
                }
                // The whole handshake request must fit in this 2048-byte buffer, which every
                // header read reuses.
                readHandshake(ByteBuffer.allocate(2048));
            }

            /**
             * Close errors are logged rather than thrown so each failure path still reaches its
             * status and completion.
             */
            private void closeAccepted()
            {
                try
                {
                    subOp.result().close();
                }
                catch (IOException e)
                {
                    log.log(Level.SEVERE, "Failed to close accepted channel: {0}", e);
                }
            }

            /**
             * Handshake timer handler: clearing timerOp is the signal onReadHeaderComplete and
             * onWriteResponseComplete check, then whichever of readOp or writeOp is pending is
             * cancelled.
             */
            private synchronized void onTimeoutComplete()
            {
                timerOp = null;
                if (readOp != null) readOp.cancel();
                else if (writeOp != null)
                {
                    writeOp.cancel();
                }
            }

            /**
             * Token-length timer handler; clears tokenTimerOp, which
             * onReadRoutingTokenLengthComplete treats as a timeout, and cancels the pending length
             * read.
             */
            private synchronized void onTokenTimeoutComplete()
            {
                tokenTimerOp = null;
                if (tokenReadOp != null)
                {
                    tokenReadOp.cancel();
                }
            }

            /**
             * Unlike the other timer handlers, this one can end the op: when no body read is
             * pending, the body handler has already recorded a status, and complete(status)
             * reports it.
             */
            private synchronized void onTokenBodyTimeoutComplete()
            {
                tokenBodyTimerOp = null;
                if (tokenBodyReadOp != null)
                {
                    tokenBodyReadOp.cancel();
                }
                else 
                {
                    complete(status);
                }
            }

            /**
             * Both ops are stored before either starts, and the method holds the lock, so
             * onReadHeaderComplete cannot see a null timerOp unless the timer has really fired.
             */
            private synchronized void readHandshake(ByteBuffer buffer)
            {
                responseStatus = 0;
                readOp =
                    subOp.result().input().read(new Runnable() {public void run() {
                        onReadHeaderComplete();
                    }}, buffer);
                timerOp =
                    dispatcher.timeout(new Runnable() {public void run() {
                        onTimeoutComplete();
                    }}, tokenReadTimeout);
                readOp.start();
                timerOp.start();
            }

            /**
             * Starts a fresh read on the same buffer, so bytes already received are kept; the
             * running handshake timer is left as it is.
             */
            private void reissueReadHeader()
            {
                readOp =
                    subOp.result().input().read(new Runnable() {public void run() {
                        onReadHeaderComplete();
                    }}, readOp.buffer());
                readOp.start();
            }

            /**
             * version, protocol and compression are carried by closures into the later stages
             * rather than stored in fields.
             */
            private synchronized void readRoutingToken(String version, String protocol, boolean compression)
            {
                ByteBuffer buffer = ByteBuffer.allocate(4); // Sized for the length field
                tokenReadOp = subOp.result().input().read(new Runnable() {public void run() {
                        onReadRoutingTokenLengthComplete(version, protocol, compression);
                    }}, buffer);
                tokenTimerOp =
                    dispatcher.timeout(new Runnable() {public void run() {
                        onTokenTimeoutComplete();
                    }}, tokenReadTimeout);
                tokenReadOp.start();
                tokenTimerOp.start();
            }

            private synchronized void onReadHeaderComplete()
            {
                // A cleared timerOp means onTimeoutComplete ran first, so the op ends as timed
                // out.
                if (timerOp == null)
                {
                    completeOpAsTimedout();
                    return;
                }
                if (readOp.status() < 0)
                {
                    // Status -6 gets a fresh read op on the same buffer instead of failing the
                    // accept.
                    if (readOp.status() == -6)
                    {
                        reissueReadHeader();
                    }
                    else
                    {
                        // Any other negative read status closes the channel, stops the timer and
                        // becomes the op's status.
                        closeAccepted();
                        status(readOp.status());
                        readOp = null;
                        timerOp.cancel();
                        complete(status);
                    }
                    return;
                }
                Websocket.HandshakeRequest request = new Websocket.HandshakeRequest();
                try
                {
                    // flip() exposes the bytes received so far to the parser; buffer and
                    // readOp.buffer() are the same object.
                    ByteBuffer buffer = readOp.buffer().flip();
                    // -5 from the parser means the request is incomplete, so the same read op is
                    // restarted to collect more bytes under the same timer.
                    if (request.read(readOp.buffer()) == -5)
                    {
                        log.log(Level.INFO, "read {0} bytes. Failed to receive the full handshake.",
                                buffer.position());
                        readOp.start();
                        return;
                    }
                    // readOp is cleared so a timeout from here on cancels the write instead.
                    readOp = null;
                    writeResponse(0, request);
                }
                catch (WebsocketException e)
                {
                    // An unparseable request still gets an answer: an error response built with
                    // status -8 and no request, after which the op fails.
                    readOp = null;
                    writeResponse(-8, null);
                }
            }

            /**
             * The buffer is exactly getLength() bytes and is filled through a duplicate, so the
             * write op's own buffer stays at position 0 and covers the whole response when it
             * starts.
             */
            private synchronized void writeResponse(int result, Websocket.HandshakeRequest in)
            {
                responseStatus = result;
                try
                {
                    Websocket.HandshakeResponse response = 
                        new Websocket.HandshakeResponse(in, websocketCompression);
                    if (result < 0)
                    {
                        response.error(result);
                    }
                    else
                    {
                        response.generateResponse();
                    }
                    // Compression as decided by the response, captured for the token stage.
                    boolean isCompressed = response.getCompression();
                    ByteBuffer buffer = ByteBuffer.allocate(response.getLength());
                    writeOp = subOp.result().output().write(new Runnable() {
                            public void run() {
                                onWriteResponseComplete(in, isCompressed);
                            }}, buffer);
                    response.writeResponse(buffer.duplicate());
                    writeOp.start();
                }
                catch(Exception e)
                {
                    log.log(Level.WARNING, "{0}", e);
                    closeAccepted();
                    complete(-1);
                }
            }

            private synchronized void onWriteResponseComplete(Websocket.HandshakeRequest in, boolean compression)
            {
                if (timerOp == null)
                {
                    completeOpAsTimedout();
                    return;
                }

                // A write failure overrides responseStatus, so a bad request (-8) and a failed
                // write both end at the next check.
                if (writeOp.status() < 0) responseStatus = writeOp.status();
                writeOp = null;
                // The handshake timer stops here; the token stage starts its own.
                timerOp.cancel();
                if (responseStatus < 0)
                {
                    closeAccepted();
                    complete(responseStatus);
                    return;
                }
                // in is non-null here, because only writeResponse(0, request) leaves
                // responseStatus at 0.
                readRoutingToken(in.getVersion(), in.getProtocol(), compression);
            }

            private synchronized void onReadRoutingTokenLengthComplete(String version,
                                                                      String protocol,
                                                                      boolean compression)
            {
                if (tokenTimerOp == null)
                {
                    completeOpAsTimedout();
                    return;
                }

                // A failed length read closes the channel and reports that read's status.
                if (tokenReadOp.status() < 0)
                {
                    closeAccepted();
                    status(tokenReadOp.status());
                    tokenReadOp = null;
                    tokenTimerOp.cancel();
                    complete(status);
                    return;
                }
                // Duplicate then flip reads what has arrived without moving the op's own buffer,
                // so a restarted read appends after those bytes; the length field is read
                // little-endian.
                ByteBuffer  buffer = tokenReadOp.buffer().duplicate().flip();
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                Websocket.RoutingToken  wrt = 
                    new Websocket.RoutingToken(version, compression);
                int ret = wrt.readTokenLength(buffer);
                // -5 means the length is not complete yet; the same read continues under the same
                // timer.
                if(ret == -5)
                {
                    tokenReadOp.start();
                    return;
                }
                else if (ret != 0)
                {
                    closeAccepted();
                    tokenReadOp = null;
                    status(ret);
                    tokenTimerOp.cancel();
                    complete(status);
                    return;
                }
                tokenReadOp = null;
                // The length timer is stopped; the body gets its own timer of the same
                // tokenReadTimeout.
                tokenTimerOp.cancel();

                // We got the token length: now get the body
                final int tokenBodyLength = wrt.getTokenBodyLength();
                log.log(Level.FINEST, "Routing token body length is {0}", tokenBodyLength);
                
                responseStatus = 0;

                // Buffer sized exactly to the announced body length.
                buffer = ByteBuffer.allocate(tokenBodyLength);
                tokenBodyReadOp = subOp.result().input().read(new Runnable() {public void run() {
                            onReadRoutingTokenBodyComplete(wrt, protocol);
                    }}, buffer);
                tokenBodyTimerOp = dispatcher.timeout(new Runnable() {public void run() {
                        onTokenBodyTimeoutComplete();
                    }}, tokenReadTimeout);
                tokenBodyReadOp.start();
                tokenBodyTimerOp.start();
            }

            private synchronized void onReadRoutingTokenBodyComplete(Websocket.RoutingToken wrt,
                                                                     String protocol)
            {
                // A cleared tokenBodyTimerOp means the body timer fired before the read finished.
                if (tokenBodyTimerOp == null)
                {
                    completeOpAsTimedout();
                    return;
                }
                
                // The status is recorded and the timer cancelled but complete is not called here;
                // onTokenBodyTimeoutComplete calls complete(status) when it runs with
                // tokenBodyReadOp already cleared.
                if (tokenBodyReadOp.status() < 0)
                {
                    closeAccepted();
                    status(tokenBodyReadOp.status());
                    tokenBodyReadOp = null;
                    tokenBodyTimerOp.cancel();
                    return;
                }

                ByteBuffer  buffer = tokenBodyReadOp.buffer().duplicate().flip();
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int ret = wrt.readTokenBody(buffer);
                // -5 means more body bytes are needed; the read restarts on the same buffer.
                if(ret == -5)
                {
                    tokenBodyReadOp.start();
                    return;
                }
                else if (ret != 0)
                {
                    // Any other nonzero parse result refuses the token with that value.
                    refuseToken(ret);
                    return;
                }

                RoutingToken token = null;
                X509Certificate[] chain = null;
                try 
                {
                    // The token is decoded against the configured signing certificates and
                    // decryption keys and yields a certificate chain for the admission check; any
                    // exception refuses with -8.
                    token = new RoutingToken();
                    chain =
                        token.decode(
                            wrt.getToken(),
                            senderSigningCerts,
                            receiverDecryptionKeys);
                }
                catch (Exception e)
                {
                    log.log(Level.WARNING, "Failed to decode token: {0}", e);
                    refuseToken(-8);
                    return;
                }
                if (token != null && chain != null)
                {
                    try
                    {
                        // Admission goes through the service's synchronized validateToken, which
                        // runs the gateway check; an admitted token's route becomes the
                        // connector.address property.
                        validateToken(token,chain);
                        log.log(Level.FINE, "Validated token {0}", token);
                        getProperties().add(new String[]{"connector.address",
                                                         token.getRoute()});
                    }
                    catch (RoutingTokenGatewayException e)
                    {
                        log.log(Level.WARNING, "Failed to validate token: {0}", e);
                        refuseToken(-8);
                        return;
                    }
                }
                // The protocol from the handshake request is added as websocket-protocol for the
                // accepted channel.
                getProperties().add(new String[]{"websocket-protocol",
                                                 protocol});
                log.log(Level.FINEST, "Added {0}={1}",
                        new Object[] {"websocket-protocol",protocol});
                // tokenBodyReadOp is cleared before the timer is cancelled so
                // onTokenBodyTimeoutComplete takes its complete(status) branch with status 0;
                // accepted is set only on this path.
                tokenBodyReadOp = null;
                accepted = subOp.result();
                status(0);
                tokenBodyTimerOp.cancel();
            }

            /**
             * Same order as the success path: close, clear the body read, record the refusal
             * status, cancel the timer; onTokenBodyTimeoutComplete then completes with that
             * status.
             */
            private void refuseToken(int result)
            {
                closeAccepted();
                tokenBodyReadOp = null;
                status(result);
                tokenBodyTimerOp.cancel();
            }
        }
        /**
         * Lets AcceptOp reach the service-level validateToken.
         */
        private final void validateToken(RoutingToken token, X509Certificate[] chain)
            throws RoutingTokenGatewayException
        {
            AsyncWebsocketChannelService.this.validateToken(token, chain);
        }

        private ListenOp(Runnable subNotifier, String binding)
        {
            super(subNotifier);
            // this is passed as the notifier, so the sub listener's completion arrives in run().
            subListener = subService.listen(this, binding);
        }

        public AsyncAcceptOp accept(Runnable subNotifier)
        {
            // Each call builds a new AcceptOp that accepts through subListener.
            return new AcceptOp(subNotifier);
        }

        public Executor executor()
        {
            return AsyncWebsocketChannelService.this.executor();
        }

        public void start()
        {
            subListener.start();
        }

        public void cancel()
        {
            subListener.cancel();
        }

        /**
         * Completes this listen op with the sub listener's status.
         */
        public void run()
        {
            complete(subListener.status());
        }   
    }

    /**
     * Shared by every accept op of this service; initialize adds its permitted routes and may
     * reset its issue tolerance.
     */
    private RoutingTokenGateway gateway =
        new RoutingTokenGateway(TOKEN_ISSUE_TOLERANCE);

    /**
     * Decryption keys and signing certificates handed to RoutingToken.decode; both are filled by
     * initialize and never left empty when it succeeds.
     */
    private KeyStore.PrivateKeyEntry[]  receiverDecryptionKeys;
    private X509Certificate[]           senderSigningCerts;

    /**
     * Supplies the timers for all three timed stages; taken from the options passed to initialize.
     */
    private AsyncDispatcher             dispatcher;

    private long                        tokenReadTimeout = DEFAULT_TOKENREAD_TIMEOUT;
    /**
     * Last binding passed to listen; only toString reads it.
     */
    private String                      binding;

    private boolean                     websocketCompression;

    /**
     * The binding is kept for toString before the listen op is created.
     */
    public AsyncListenOp listen(Runnable subNotifier, String binding)
    {
        this.binding = binding;
        return new ListenOp(subNotifier, binding);
    }

    /**
     * Synchronized on the service, so admission checks from concurrent accept ops run one at a
     * time on the shared gateway.
     */
    public synchronized void validateToken(RoutingToken  token,
                              X509Certificate[]     chain)
        throws RoutingTokenGatewayException
    {        
        gateway.checkAdmission(token, chain);
    }

    public Executor executor()
    {
        return subService.executor();
    }

    public void start()
    {
        super.start();
    }

    public void cancel()
    {
        // Cancelling the service completes it with -2.
        complete(-2);
    }

    public void initialize(Element                    serviceElement,
            Map<String,Object>    options)
            throws XMLConfigurationException
    {
        super.initialize(serviceElement, options);

        KeyStore initializedKeyStore = null;

        // The dispatcher must be in the options; without it no timer could be created, so
        // initialize fails.
        dispatcher = (AsyncDispatcher) options.get(InternalId.DISPATCHER);
        if (dispatcher == null)
        {
            throw new XMLConfigurationException("Internal error: " +
                    "Can't find dispatcher. What have you done?", serviceElement);
        }
        // A timeout text must parse as a long and replaces the default for all three timers; for
        // example "45000" gives 45000, while "45s" throws.
        String timeoutStr = XMLConfigurationUtils.getUniqueElementText(serviceElement,
                "timeout");
        if (timeoutStr != null)
        {
            try
            {
                tokenReadTimeout = Long.parseLong(timeoutStr);
            }
            catch (NumberFormatException e)
            {
                log.log(Level.INFO, "Parse failure, timeout: {0}", timeoutStr);
                throw new XMLConfigurationException("Invalid timeout value: "
                        + timeoutStr,
                        serviceElement);
            }
        }
        
        // An issueTolerance text must parse as an int and is passed to the gateway; a bad value
        // throws.
        String toleranceStr = XMLConfigurationUtils.getUniqueElementText(serviceElement,
                "issueTolerance");
        if (toleranceStr != null)
        {
            try
            {
                int tolerance = Integer.parseInt(toleranceStr);
                gateway.setIssueTolerance(tolerance);
            }
            catch (NumberFormatException e)
            {
                log.log(Level.INFO, "Parse failure, tolerance: {0}", toleranceStr);
                throw new XMLConfigurationException("Invalid tolerance value: "
                        + toleranceStr,
                        serviceElement);
            }
        }

        // Compression defaults to on when the element is absent; "on" and "off" match
        // case-insensitively, and any other value turns it off with a FINE log.
        String compressionStr = XMLConfigurationUtils.getUniqueElementText(serviceElement,
                "websocketCompression");
        if (compressionStr == null)
        {
            websocketCompression = true;
        }
        else
        {
            if (compressionStr.equalsIgnoreCase("on"))
            {
                websocketCompression = true;
            }
            else if (compressionStr.equalsIgnoreCase("off"))
            {
                websocketCompression = false;
            }
            else 
            {
                websocketCompression = false;
                log.log(Level.FINE, "Invalid value for the websocket compression: {0}", compressionStr);
            }
        }
        
        // A keystore element with a non-empty file attribute is required before the
        // KeyStoreFactory opens it.
        Element keyStoreElement = 
            XMLConfigurationUtils.getUniqueElement(serviceElement, "keystore");
        Element    currentElement;
        
        if (keyStoreElement == null)
        {
            throw new XMLConfigurationException("Missing keystore element",
                    serviceElement);
        }
        if (keyStoreElement.getAttribute("file").equals(""))
        {
            throw new XMLConfigurationException("Keystore has missing file attribute",
                    keyStoreElement);
        }

        KeyStoreFactory keyStoreFactory = new KeyStoreFactory(keyStoreElement,options);
        initializedKeyStore = keyStoreFactory.initializeKeyStore();
        char[] keyStorePass = keyStoreFactory.getKeyStorePass();

        // getElementsByTagName finds signature elements anywhere below the keystore element.
        NodeList trustedServerElements =
                keyStoreElement.getElementsByTagName("signature");
        ArrayList<X509Certificate>  tc = new ArrayList<X509Certificate>();
        X509Certificate nextTC;

        // With no signature elements, every trusted certificate entry in the keystore becomes a
        // signing certificate.
        if (trustedServerElements.getLength() == 0)
        {
            Enumeration<String>   aliases;

            try
            {
                aliases = initializedKeyStore.aliases();
            }
            catch (KeyStoreException e)
            {
                log.log(Level.INFO, "keystore failure: {0}", e);
                throw new XMLConfigurationException("Failed to obtain keystore alias list " +
                        "for signatures:\n" + e, keyStoreElement);
            }
            while (aliases.hasMoreElements())
            {
                String alias = aliases.nextElement();
                try
                {
                    // Key entries are skipped here; only certificate entries are taken.
                    if (initializedKeyStore.isCertificateEntry(alias))
                    {
                        nextTC = (X509Certificate)
                            ((KeyStore.TrustedCertificateEntry) initializedKeyStore.getEntry(alias,null)).
                            getTrustedCertificate();
                        tc.add(nextTC);
                    }
                }
                catch (Exception e)
                {
                    log.log(Level.INFO, "Certificate failure: {0}", e);
                    throw new XMLConfigurationException("Can't load trusted signature certificate: " +
                            alias,
                            keyStoreElement);
                }
            }
        }
        
        else
        {
            // Each named entry must be a trusted certificate entry: a missing alias (getEntry
            // returns null) or another entry type lands in the catch and throws.
            for (int ind=0; ind<trustedServerElements.getLength(); ind++)
            {
                currentElement = (Element)trustedServerElements.item(ind);
                String keyName = currentElement.getAttribute("entry");
                if (keyName.equals(""))
                {
                    throw new XMLConfigurationException("Signature elment has missing entry attribute",
                            currentElement);
                }
                try
                {
                    nextTC = (X509Certificate)
                        ((KeyStore.TrustedCertificateEntry) initializedKeyStore.getEntry(keyName,null)).
                        getTrustedCertificate();
                    tc.add(nextTC);
                }
                catch(Exception e)
                {
                    log.log(Level.INFO, "Signature failure: {0}", e);
                    throw new XMLConfigurationException("Failed to load keystore entry for signature certificate'" +
                            currentElement + "'",
                            keyStoreElement);
                }
            }
        }

        // At least one signing certificate is required.
        if (tc.isEmpty())
        {
            throw new XMLConfigurationException("No trusted signatures found in keystore. " +
                    "Use the \"gateway server add\" command " +
                    "to add a trusted server.",
                    keyStoreElement);
        }
        senderSigningCerts = tc.toArray(new X509Certificate[0]);

        NodeList recipientElements =
                keyStoreElement.getElementsByTagName("recipient");
        ArrayList<KeyStore.PrivateKeyEntry>  recipientEntries = new ArrayList<KeyStore.PrivateKeyEntry>();
        KeyStore.PrivateKeyEntry            pke;

        // With no recipient elements, every key entry is opened with the keystore password;
        // entries that fail are logged at CONFIG and skipped, unlike the named case.
        if (recipientElements.getLength() == 0)
        {
            Enumeration<String>   aliases;

            try
            {
                aliases = initializedKeyStore.aliases();
            }
            catch(KeyStoreException e)
            {
                log.log(Level.INFO, "Alias failure: {0}", e);
                throw new XMLConfigurationException("Failed to obtain keystore alias list " +
                        "for recipients:\n" + e,
                        keyStoreElement);
            }
            while (aliases.hasMoreElements())
            {
                String alias = aliases.nextElement();
                try
                {
                    if (initializedKeyStore.isKeyEntry(alias))
                    {
                        pke = (KeyStore.PrivateKeyEntry)
                                initializedKeyStore.getEntry(alias,
                                                             new KeyStore.PasswordProtection(keyStorePass));
                        recipientEntries.add(pke);
                    }
                }
                catch (Exception ee)
                {
                    log.log(Level.CONFIG, "Can't load private key '{0}' as recipient:\n{1}",
                            new Object[]{alias, ee});
                }
            }
        }
        else
        {
            // Named recipients need both entry and password attributes, and each is opened with
            // its own password; a missing or non-private-key entry throws.
            for (int ind=0; ind<recipientElements.getLength(); ind++)
            {
                currentElement = (Element)recipientElements.item(ind);
                String keyName = currentElement.getAttribute("entry");
                if (keyName.equals(""))
                {
                    throw new XMLConfigurationException("Recipient elment has missing entry attribute",
                            currentElement);
                }
                String keyPassword = currentElement.getAttribute("password");
                if (keyPassword.equals(""))
                {
                    throw new XMLConfigurationException("Recipient elment has missing password attribute",
                            currentElement);
                }
                try
                {
                    KeyStore.Entry nextRecipientEntry =
                            initializedKeyStore.getEntry(keyName,
                                                         new KeyStore.PasswordProtection(keyPassword.toCharArray()));
                    if (nextRecipientEntry == null)
                    {
                        throw new Exception();
                    }
                    recipientEntries.add((KeyStore.PrivateKeyEntry)nextRecipientEntry);
                }
                catch(Exception e)
                {
                    log.log(Level.INFO, "Key failure: {0}", e);
                    throw new XMLConfigurationException("Failed to load keystore entry for recipient private key '" +
                            keyName + "'",
                            keyStoreElement);
                }
            }
        }
        // At least one decryption key is required.
        if (recipientEntries.isEmpty())
        {
            throw new XMLConfigurationException("No gateway decryption key found in keystore",
                    keyStoreElement);
        }
        receiverDecryptionKeys =
                recipientEntries.toArray(new KeyStore.PrivateKeyEntry[0]);
        // permittedRoute elements are searched under the service element; each needs a subject,
        // and each of its route texts is registered for that subject.
        NodeList   permittedRouteElements =
                serviceElement.getElementsByTagName("permittedRoute");

        boolean havePermittedRoutes = false;
        for (int ind=0; ind<permittedRouteElements.getLength(); ind++)
        {
            currentElement = (Element)permittedRouteElements.item(ind);
            String subjectLabel = currentElement.getAttribute("subject");
            if (subjectLabel.equals(""))
            {
                throw new XMLConfigurationException("permittedRoute element has missing " +
                        "subject attribute",
                        currentElement);
            }

            String[] permittedRoutes =
                    XMLConfigurationUtils.getElementTexts(currentElement, "route");
            if (permittedRoutes != null)
            {
                for (String r : permittedRoutes)
                {
                    gateway.addPermittedRouteForSenderCertId(subjectLabel,r);
                    havePermittedRoutes = true;
                }
            }
        }
        // Missing routes only produce a warning; initialize still succeeds.
        if (! havePermittedRoutes)
        {
            log.log(Level.WARNING, "Route service {0} has no permitted routes",
                    serviceElement.getAttribute("id"));
        }
    }

    @Override
    public String toString()
    {
        return subService + (binding != null ? ":" + binding : "") + " <- Router";
    }
}
