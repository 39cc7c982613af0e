/*
 * Client side of a line-based certificate-issuing protocol. connect() opens a TCP socket, and
 * authenticateUser() then does the version handshake, fetches the server's SASL mechanism list,
 * switches to STARTTLS for mechanisms that the noplaintext SASL policy excludes, and runs the SASL
 * challenge loop. After that, getCertificate() sends a queued PKCS#10 request and decodes the
 * certificate chain that comes back. run() calls these in the required order and tears the session
 * down in a finally block. refreshCertificate() is a separate path that skips SASL and signs a new
 * request with the old certificate's private key instead. The socket, streams, buffers, SASL
 * wrapper and TLS flag live in the ProtocolHandler superclass and are shared through
 * sendMsg/readMsg.
 */
package edu.raltetro.sasl_ca;

import codec.Base64;
import codec.CorruptedCodeException;
import codec.asn1.ASN1Exception;
import codec.pkcs10.CertificationRequest;
import codec.x501.BadNameException;
import codec.x501.Name;
import codec.x509.AlgorithmIdentifier;

import edu.raltetro.sasl_ca.apps.client.ClientConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.apache.log4j.Logger;

/**
 * Implementing PrivilegedExceptionAction lets run() be executed as a privileged action; its result
 * maps each queued request to its issued chain, or to null when that request failed.
 */
public class ClientProtocolHandler extends ProtocolHandler implements
        PrivilegedExceptionAction<Map<CertificationRequest, X509Certificate[]>>
{

    /**
     * Read timeout in milliseconds (30000 = 30 s), copied onto the socket only inside connect().
     */
    private int timeout = 30 * 1000 /* 30 seconds */;

    /**
     * Created in authenticateUser() and released and nulled by dispose().
     */
    private SaslClient saslclient;

    private String hostname;

    private int port;

    /**
     * Requests sent by run() in iteration order; the add methods never store null entries.
     */
    private Collection<CertificationRequest> csrList = new ArrayList<CertificationRequest>();

    private CertificateFactory certFactory;

    private Map<String, ?> saslProperties;

    /**
     * Per-request round-trip times in milliseconds, indexed in csrList order; allocated only when
     * profiling is on at the start of run().
     */
    private long[] timings;

    private boolean profile = false;

    /**
     * When true, each returned certificate's validity period is checked against the current time
     * via checkValidity(); the chain's signatures are not checked here.
     */
    private boolean verifyCerts = true;

    private static final Logger logger = Logger.getLogger(ClientProtocolHandler.class);

    /**
     * Filled once at class load and consulted by authenticateUser() to decide whether STARTTLS is
     * required.
     */
    private static final Set<String> insecureSaslMechanisms;

    // insecure mechanisms are those that are dropped once plaintext is disallowed
    static
    {
        Map<String, String> props = new HashMap<String, String>();
        // With an empty property map the filter yields every client mechanism the installed
        // providers offer.
        Set<String> allSaslMechanisms = ProtocolHandler.filterSaslClientMechanisms(props);
        props.put("javax.security.sasl.policy.noplaintext", "true");
        Set<String> secureSaslMechanisms = ProtocolHandler.filterSaslClientMechanisms(props);
        // Removing the noplaintext-compliant set leaves the excluded ones; for example, if all =
        // {PLAIN, DIGEST-MD5} and secure = {DIGEST-MD5}, the result is {PLAIN}.
        allSaslMechanisms.removeAll(secureSaslMechanisms);
        insecureSaslMechanisms = allSaslMechanisms;
    }

    /**
     * Builds the handler from the configuration's server, callback and SASL properties, then
     * overrides the STARTTLS protocols and cipher suites only when the configuration supplies
     * non-null arrays.
     */
    public ClientProtocolHandler(ClientConfiguration clientConfig)
            throws IOException, IllegalArgumentException, ClientProtocolHandlerException,
            CertificateException
    {
        this(clientConfig.getServerName(), clientConfig.getServerPort(),
                clientConfig.getCallbackHandler(), clientConfig.getSaslProperties());
        String[] protocols = clientConfig.getTLSProtocols();
        if (protocols != null)
        {
            super.setStartTLSProtocols(protocols);
        }
        String[] cipherSuites = clientConfig.getTLSCipherSuites();
        if (cipherSuites != null)
        {
            super.setStartTLSCipherSuites(cipherSuites);
        }

    }

    /**
     * Stores the connection target without opening a socket, because the superclass gets a null
     * socket until connect() runs. Ports outside 1..65535, e.g. 0 or 70000, are rejected. The
     * X.509 factory is kept for decoding the returned chains.
     */
    public ClientProtocolHandler(String hostname, int port, CallbackHandler cbh,
            Map<String, ?> saslProperties) throws IOException, IllegalArgumentException,
            ClientProtocolHandlerException, CertificateException
    {
        super(null, cbh);
        if (hostname == null)
        {
            throw new IllegalArgumentException("Hostname is null");
        }
        else if ((port < 1) || (port > 65535))
        {
            throw new IllegalArgumentException("Invalid port specified");
        }
        this.hostname = hostname;
        this.port = port;
        this.saslProperties = saslProperties;
        certFactory = CertificateFactory.getInstance("X.509");

        // Prefixes label outgoing and incoming lines in debug output.
        debuggingSendPrefix = "C: ";
        debuggingReadPrefix = "S: ";

    }

    /**
     * Must be called before authenticateUser() or getCertificate(): it sets the superclass socket
     * and the in/out streams that sendMsg and readMsg use, applying the current timeout.
     */
    public void connect() throws UnknownHostException, IOException, SecurityException
    {
        logger.info("Connecting to " + hostname + ":" + port);
        socket = new Socket(hostname, port);
        socket.setSoTimeout(timeout);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /**
     * Any close failure is only logged, including the exception raised when connect() never ran
     * and socket is still null.
     */
    public void disconnect()
    {
        try
        {
            logger.info("closing client socket");
            socket.close();
        }
        catch (Exception ex)
        {
            logger.error("Error while closing socket", ex);
        }
    }

    /**
     * Takes effect only on the next connect(); an open socket keeps its old timeout.
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public void setProfiling(boolean profiling)
    {
        this.profile = profiling;
    }

    /**
     * Controls the validity-period checks in both getCertificate() and refreshCertificate().
     */
    public void setVerifyChains(boolean verify)
    {
        verifyCerts = verify;
    }

    public void addCSR(CertificationRequest csr)
    {
        if (csr != null)
        {
            csrList.add(csr);
        }
    }

    /**
     * The collection itself must be non-null; null elements inside it are skipped.
     */
    public void addCSRs(Collection<CertificationRequest> csrList)
    {
        for (CertificationRequest csr : csrList)
        {
            if (csr != null)
            {
                this.csrList.add(csr);
            }
        }
    }

    /**
     * The bytes are parsed immediately, so a malformed encoding fails here with ASN1Exception
     * rather than during run().
     */
    public void addCSR(byte[] csrBytes) throws ASN1Exception
    {
        if (csrBytes != null)
        {
            csrList.add(new CertificationRequest(csrBytes));
        }
    }

    /**
     * Requires an open connection. The steps run in a fixed order: A01 version handshake, A03
     * mechanism list, SaslClient creation, optional STARTTLS, A05 start, then A08/A09 exchanges
     * until A06 arrives. An IllegalArgumentException from the message layer is rethrown as
     * ClientProtocolHandlerException.
     */
    public void authenticateUser() throws IOException, KeyManagementException,
            NoSuchAlgorithmException, ClientProtocolHandlerException
    {
        try
        {
            doInitialConnect();

            String[] mechlist = getServerSaslMechanisms();
            logger.debug("saslprops: " + saslProperties);
            try
            {
                logger.debug("Sasl.createSaslClient(...)");
                // Sasl.createSaslClient tries the server's mechanisms in list order with no
                // authorization id, protocol "sasl-ca" and the hostname as server name, so the
                // first mechanism the client can satisfy is chosen.
                this.saslclient = Sasl.createSaslClient(mechlist, null, "sasl-ca", hostname,
                        saslProperties, cbh);
                logger.debug("new SaslClientWrapper(...)");
                this.saslWrapper = new SaslClientWrapper(this.saslclient);
            }
            catch (SaslException saslEx)
            {
                // The server is told about the client-side failure before the exception leaves, so
                // it does not keep waiting for A05.
                super.sendMsg("A11 CLIENT_ERROR Unable to initialize SASL");
                throw new ClientProtocolHandlerException("Unable to initialize SASL", saslEx);
            }

            // if we're using an insecure mechanism, try to setup an ssl tunnel
            logger.debug("if we're using an insecure mechanism, try to setup an ssl tunnel");
            String mechanism = this.saslclient.getMechanismName();
            // Only the two exact replies GRANTED and DENIED are accepted; the switch to TLS
            // happens before startAuthenticationLoop(), so the whole SASL exchange runs over the
            // tunnel.
            if (insecureSaslMechanisms.contains(mechanism))
            {
                super.sendMsg("A12 STARTTLS REQUESTED");
                String inString = super.readMsg();
                if (inString.equals("A12 STARTTLS DENIED"))
                {
                    logger
                            .error("Server does not support STARTTLS, but the client mandates it for mechanism "
                                    + this.saslclient.getMechanismName());
                    throw new ClientProtocolHandlerException("Server denied STARTTLS request");
                }
                else if (inString.equals("A12 STARTTLS GRANTED"))
                {
                    super.enableStartTLS(true);
                }
                else
                {
                    throw new ClientProtocolHandlerException(
                            "Unparsable message received during STARTTLS exchange");
                }

            }

            logger.debug("this.startAuthenticationLoop();");
            this.startAuthenticationLoop();

            // the authentication loop:
            logger.debug("// the authentication loop:");
            // The loop ends only on A06; A08 sends an A09 reply and loops again, while A10, A07 or
            // any other line throws.
            boolean receivedOkMessage = false;
            byte[] nextResponse;
            logger.debug("entering authN loop");
            do
            {

                String inString;
                inString = super.readMsg();

                if (inString.startsWith("A06 AUTHENTICATION_OK"))
                {
                    receivedOkMessage = true;

                    // for certain mechanisms, the client needs to process a
                    // final token from the server
                    if (!saslclient.isComplete())
                    {
                        logger.debug("SASL exchange is complete; parsing last token");

                        try
                        {
                            // The argument is everything after the prefix, e.g. "A06
                            // AUTHENTICATION_OK abc=" yields " abc=", and it is fed to the client
                            // as the final challenge so isComplete() can become true.
                            String argument = inString.substring("A06 AUTHENTICATION_OK".length());

                            saslclient.evaluateChallenge(Base64.decode(argument));
                        }
                        catch (CorruptedCodeException ccEx)
                        {
                            throw new ClientProtocolHandlerException(
                                    "Error decoding server response", ccEx);
                        }
                    }
                }
                else if (inString.startsWith("A10 SERVER_ERROR"))
                {
                    throw new ClientProtocolHandlerException(
                            "Received an error message from server: " + inString);
                }
                else if (inString.startsWith("A07 AUTHENTICATON_DENIED"))
                {
                    throw new ClientProtocolHandlerException("Server refused authentication: "
                            + inString);
                }
                else if (inString.startsWith("A08 NEED_MORE_AUTHN_DATA"))
                {
                    // handling of no-initial-response mechanisms
                    nextResponse = null;
                    // An exact match with no argument means an empty challenge, the case for
                    // mechanisms without an initial response, so evaluateChallenge gets a
                    // zero-length array.
                    if ("A08 NEED_MORE_AUTHN_DATA".equals(inString))
                    {
                        nextResponse = saslclient.evaluateChallenge(new byte[0]);
                    }
                    else
                    {
                        try
                        {
                            String argument = inString.substring("A08 NEED_MORE_AUTHN_DATA"
                                    .length());
                            byte[] arg_binary = Base64.decode(argument);
                            nextResponse = this.saslclient.evaluateChallenge(arg_binary);
                        }
                        catch (CorruptedCodeException ex)
                        {
                            throw new ClientProtocolHandlerException(
                                    "Error decoding server response", ex);
                        }
                        catch (SaslException ex)
                        {
                            super.sendMsg("A11 CLIENT_ERROR SASL error during authentication loop");
                            throw new ClientProtocolHandlerException(
                                    "SASL error during authentication loop,", ex);
                        }
                    }

                    // A09 is always sent: bare when the mechanism produced no response, otherwise
                    // followed by a space and the Base64 response.
                    String outString = "A09 MORE_AUTHN_DATA";
                    if (null != nextResponse)
                    {
                        outString += " " + Base64.encode(nextResponse);
                    }

                    this.sendMsg(outString);
                }
                else
                {
                    logger.error("received unknown message: " + inString);
                    throw new ClientProtocolHandlerException("unknown message received: " + inString);
                }

            }
            while (!receivedOkMessage);
            logger.debug("out of authN loop");
            // Runs only after A06, once the SASL exchange has settled on its negotiated
            // properties.
            super.checkForSecurityLayer();
        }
        catch (IllegalArgumentException ex)
        {
            throw new ClientProtocolHandlerException(
                    "An internal method was passed an bad argument", ex);
        }

    }

    /**
     * Only the exact reply "A02 CONNECT_OK" continues; any other line, including an error, throws
     * without sending A11.
     */
    private void doInitialConnect() throws IOException, ClientProtocolHandlerException,
            IllegalArgumentException
    {
        super.sendMsg("A01 CONNECT VERSION_1");

        String inString = super.readMsg();

        if (!inString.equals("A02 CONNECT_OK"))
        {
            throw new ClientProtocolHandlerException("Server does not support protocol version 1");
        }

    }

    /**
     * Returns the names after the A04 prefix, split on single spaces: "A04 SERVER_AUTHN_MECHANISMS
     * PLAIN GSSAPI" gives ["PLAIN", "GSSAPI"]. An empty list gives [""], and doubled spaces
     * produce empty entries. An A10 reply throws with the text after its prefix.
     */
    private String[] getServerSaslMechanisms() throws IllegalArgumentException, IOException,
            ClientProtocolHandlerException
    {
        super.sendMsg("A03 GET_SERVER_AUTHN_MECHANISMS");

        String inString = super.readMsg();

        String[] mechlist;

        if (inString.startsWith("A10 SERVER_ERROR"))
        {
            String errorString = inString.substring("A10 SERVER_ERROR".length());
            throw new ClientProtocolHandlerException("Received error message from server: "
                    + errorString);
        }
        else if (inString.startsWith("A04 SERVER_AUTHN_MECHANISMS"))
        {
            String mech_string = inString.substring("A04 SERVER_AUTHN_MECHANISMS".length(), inString.length());
            mech_string = mech_string.trim();
            mechlist = mech_string.split(" ");
            return mechlist;
        }
        else
        {
            // An unrecognised reply is reported to the server with A11 before throwing.
            super.sendMsg("A11 CLIENT_ERROR Unparsable message received");
            throw new ClientProtocolHandlerException("unparsable message received: " + inString);
        }

    }

    /**
     * Records the chosen mechanism in the superclass field and sends "A05 START_AUTHENTICATION
     * <mech>", appending " <Base64>" when the mechanism has an initial response computed from an
     * empty challenge.
     */
    private void startAuthenticationLoop() throws IllegalArgumentException, IllegalStateException,
            ClientProtocolHandlerException, IOException
    {
        this.saslMechanism = this.saslclient.getMechanismName();
        logger.info("chose SASL mechanism: " + this.saslclient.getMechanismName());

        String outString = "A05 START_AUTHENTICATION " + saslMechanism;

        try
        {
            if (saslclient.hasInitialResponse())
            {
                byte[] initialResponse = saslclient.evaluateChallenge(new byte[0]);
                String encodedResponse = Base64.encode(initialResponse);
                outString = outString + " " + encodedResponse;
            }
        }
        catch (SaslException saslEx)
        {
            super.sendMsg("A11 CLIENT_ERROR Unable to initialize SASL");
            throw new ClientProtocolHandlerException("Unable to initialize SASL", saslEx);
        }

        super.sendMsg(outString);
    }

    /**
     * Sends one C01 request on an already authenticated session and returns the decoded chain in
     * the order the server listed it. Every failure is logged and returned as null rather than
     * thrown, so run() stores null for that request and continues. Replies are checked in order:
     * null, exact C05, C03 prefix, then the required "C02 GRANT_CERTIFICATE " prefix with its
     * trailing space.
     */
    public X509Certificate[] getCertificate(CertificationRequest req)
    {

        String inString;

        if (null == req)
        {
            return null;
        }

        try
        {
            String encodedRequest;

            try
            {
                encodedRequest = Base64.encode(req.getEncoded());
            }
            catch (ASN1Exception asn1Ex)
            {
                logger.error("error decoding CSR", asn1Ex);
                return null;
            }

            super.sendMsg("C01 REQUEST_CERTIFICATE " + encodedRequest);

            inString = super.readMsg();

            if (null == inString)
            {
                logger.error("Error reading data from SASL-CA: null input received.");
                return null;
            }
            else if ("C05 SERVER_ERROR".equals(inString))
            {
                logger.error("SASL-CA: Generic server error.");
                return null;
            }
            else if (inString.startsWith("C03 DENY_CERTIFICATE"))
            {
                // The denial reason is the raw remainder after the prefix, so it keeps any leading
                // space.
                String reason = inString.substring("C03 DENY_CERTIFICATE".length());
                logger.error("Certification request was denied: " + reason);
                return null;
            }
            else if (!inString.startsWith("C02 GRANT_CERTIFICATE "))
            {
                logger.error("Malformed response from SASL-CA");
                return null;
            }

            // we got a good result, possibly a cert chain
            List<X509Certificate> certChain = new ArrayList<X509Certificate>();
            try
            {
                // Certificates follow the prefix as space-separated Base64 DER blocks; "C02
                // GRANT_CERTIFICATE AAA BBB" yields two certificates.
                String encodedCertChainString = inString.substring("C02 GRANT_CERTIFICATE "
                        .length());
                for (String encodedCert : encodedCertChainString.split(" "))
                {
                    byte[] decodedCert = Base64.decode(encodedCert);
                    try
                    {
                        OutputStream fos = Files.newOutputStream(Paths.get("/tmp/foo"),
                                StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                                StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS);
                        try
                        {
                            fos.write(decodedCert);
                        }
                        finally
                        {
                            fos.close();
                        }
                    }
                    catch (Exception ex)
                    {
                        logger.error("Error writing cert bytes to /tmp/foo");
                    }
                    X509Certificate tempCert = (X509Certificate) certFactory
                            .generateCertificate(new ByteArrayInputStream(decodedCert));

                    if (this.verifyCerts)
                    {
                        // Checked while decoding, so the first expired or not-yet-valid
                        // certificate discards the whole chain.
                        tempCert.checkValidity();
                    }

                    boolean result = certChain.add(tempCert);
                    if (!result)
                    {
                        logger.error("Unable to add decoded cert to internal buffer");
                        return null;
                    }
                }
            }
            catch (CorruptedCodeException ccEx)
            {
                logger.error("Error Base64-decoding returned certificate chain", ccEx);
                return null;
            }
            catch (CertificateExpiredException ex)
            {
                logger.error("Certificiate has expired", ex);
                return null;
            }
            catch (CertificateNotYetValidException ex)
            {
                logger.error("Certificate is not yet valid", ex);
                return null;
            }
            catch (CertificateException ex)
            {
                logger.error("Error decoding returned certificate", ex);
                return null;
            }

            X509Certificate[] certArray = new X509Certificate[certChain.size()];
            return certChain.toArray(certArray);

        }
        catch (IllegalArgumentException ex)
        {
            logger.error("an internal method was passed an invalid argument", ex);
            return null;
        }
        catch (IOException ex)
        {
            logger.error("I/O error to the SASL-CA", ex);
            return null;
        }

    }

    /**
     * Sends C04 to close the certificate phase; an IllegalArgumentException from sendMsg is turned
     * into IOException, so callers only deal with I/O failures.
     */
    public void endCertification() throws IOException
    {

        try
        {
            super.sendMsg("C04 DONE");
        }
        catch (IllegalArgumentException ex)
        {
            throw new IOException("an invalid argument was passed to sendMsg:" + ex.toString());
        }

    }

    /**
     * Renews a certificate over its own connection with no SASL step. A fresh request for
     * newPublicKey, with csrType used as the DN string, is signed with the old private key and
     * sent with the old certificate. Unlike getCertificate, failures are thrown. Arguments are
     * checked in order, and the first null found sets the message.
     */
    synchronized public X509Certificate[] refreshCertificate(X509Certificate oldCert,
            String csrType, PrivateKey oldPrivateKey, PublicKey newPublicKey,
            String signingAlgorithm) throws ClientProtocolHandlerException
    {
        if (oldCert == null)
        {
            throw new IllegalArgumentException("must specify an old certificate");
        }
        else if (csrType == null)
        {
            throw new IllegalArgumentException("must specify a csr type");
        }
        else if (oldPrivateKey == null)
        {
            throw new IllegalArgumentException("must specify an old private key");
        }
        else if (newPublicKey == null)
        {
            throw new IllegalArgumentException("must specify a new private key");
        }
        else if (signingAlgorithm == null)
        {
            throw new IllegalArgumentException("must specify a signing algorithm");
        }

        String inString;

        try
        {
            // The request is built before connecting, so a bad DN, key or algorithm fails without
            // any network traffic.
            CertificationRequest csr = generateCSR(csrType, newPublicKey, oldPrivateKey,
                    signingAlgorithm);
            this.connect();

            super.sendMsg("A01 CONNECT VERSION_1");

            inString = super.readMsg();

            if (!inString.equals("A02 CONNECT_OK"))
            {
                throw new ClientProtocolHandlerException(
                        "Server does not support protocol version 1");
            }
            // Single line format: "C06 REQUEST_REFRESH <Base64 old cert> <Base64 new CSR>".
            super.sendMsg("C06 REQUEST_REFRESH " + Base64.encode(oldCert.getEncoded()) + " "
                    + Base64.encode(csr.getEncoded()));

            inString = super.readMsg();

            if (null == inString)
            {
                logger.error("Error reading data from SASL-CA: null input received.");
                throw new ClientProtocolHandlerException(
                        "Error reading data from SASL-CA: null input received");
            }
            else if ("C05 SERVER_ERROR".equals(inString))
            {
                logger.error("SASL-CA: Generic server error.");
                throw new ClientProtocolHandlerException("SASL-CA: Generic server error");
            }
            else if (inString.startsWith("C03 DENY_CERTIFICATE"))
            {
                String reason = inString.substring("C03 DENY_CERTIFICATE".length());
                logger.error("Certification request was denied: " + reason);
                throw new ClientProtocolHandlerException("Certification request was denied: "
                        + reason);
            }
            else if (!inString.startsWith("C02 GRANT_CERTIFICATE "))
            {
                logger.error("Malformed response from SASL-CA");
                throw new ClientProtocolHandlerException("Malformed response from SASL-CA");
            }

            // we got a good result, possibly a cert chain
            ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();

            try
            {
                String encodedCertChainString = inString.substring("C02 GRANT_CERTIFICATE "
                        .length());
                for (String encodedCert : encodedCertChainString.split(" "))
                {
                    byte[] decodedCert = Base64.decode(encodedCert);
                    X509Certificate tempCert = (X509Certificate) certFactory
                            .generateCertificate(new ByteArrayInputStream(decodedCert));
                    boolean result = certChain.add(tempCert);
                    if (!result)
                    {
                        logger.error("Unable to add decoded cert to internal buffer");
                        throw new ClientProtocolHandlerException(
                                "Unable to add decoded cert to internal buffer");
                    }

                }
            }
            catch (CorruptedCodeException ex)
            {
                logger.error("Base64-decoding returned invalid certificate chain", ex);
                throw new ClientProtocolHandlerException(
                        "Base64-decoding returned invalid certificate chain", ex);
            }

            // Unlike getCertificate, validity is checked only after the whole chain decodes; a
            // failure here reaches the generic Exception handler below.
            if (verifyCerts)
            {
                for (X509Certificate cert : certChain)
                {
                    cert.checkValidity();
                }
            }

            X509Certificate[] certArray = new X509Certificate[certChain.size()];
            return certChain.toArray(certArray);

        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new ClientProtocolHandlerException("Unable to find provider for SHA1withRSA", ex);
        }
        catch (UnknownHostException ex)
        {
            throw new ClientProtocolHandlerException("Unable to connect to the SASL-CA", ex);
        }
        catch (IOException ex)
        {
            throw new ClientProtocolHandlerException("Unable to connect to the SASL-CA", ex);
        }
        catch (Exception ex)
        {
            throw new ClientProtocolHandlerException("Error refreshing cert", ex);
        }
        finally
        {
            // Runs on success and failure alike: C04 is attempted even when connect() failed, and
            // every error from closing is discarded.
            try
            {
                this.endCertification();
                this.disconnect();
            }
            catch (Exception ex)
            {
                // squelch further errors
            }
        }
    }

    /**
     * Returns null without connecting when no requests are queued. Otherwise it connects,
     * authenticates, and calls getCertificate for each request in csrList order. If the same
     * request object was added twice it is sent twice but keeps one map entry, the later result.
     * csrList is not cleared, so a second call sends the same requests again.
     */
    public Map<CertificationRequest, X509Certificate[]> run() throws IOException,
            KeyManagementException, NoSuchAlgorithmException, ClientProtocolHandlerException
    {
        Map<CertificationRequest, X509Certificate[]> signedCertificates = new HashMap<CertificationRequest, X509Certificate[]>();

        boolean authenticated = false;

        if (this.csrList.isEmpty())
        {
            logger.error("No CSRs specified. Aborting.");
            return null;
        }

        this.connect();

        if (this.profile)
        {
            // Sized to the request count so index i matches iteration order.
            this.timings = new long[this.csrList.size()];
        }

        try
        {
            this.authenticateUser();
            authenticated = true;

            long startTime = 0;

            int i = 0;
            for (CertificationRequest csr : this.csrList)
            {
                if (this.profile)
                {
                    startTime = System.currentTimeMillis();
                }

                signedCertificates.put(csr, this.getCertificate(csr));

                if (this.profile)
                {
                    this.timings[i++] = System.currentTimeMillis() - startTime;
                }

            }
        }
        catch (IllegalArgumentException ex)
        {
            throw new ClientProtocolHandlerException(
                    "an internal method was passed an invalid argument", ex);
        }
        finally
        {
            // C04 is sent only after a successful authentication; an unauthenticated session is
            // simply closed.
            if (authenticated)
            {
                this.endCertification();
            }
            this.disconnect();
            // Resets SASL and superclass state after the socket is closed.
            dispose();
        }

        return signedCertificates;
    }

    public static CertificationRequest generateCSR(String dnString, KeyPair keyPair,
            String signatureAlgorithm) throws ClientProtocolHandlerException,
            IllegalArgumentException, NoSuchAlgorithmException
    {
        return generateCSR(dnString, keyPair.getPublic(), keyPair.getPrivate(), signatureAlgorithm);
    }

    /**
     * Parses the DN, builds the unsigned request for pubKey, and signs its to-be-signed bytes with
     * signingKey. signingKey need not belong to pubKey, which refreshCertificate relies on.
     * signatureAlgorithm, e.g. "SHA1withRSA", must be understood both by Signature.getInstance and
     * by AlgorithmIdentifier. Null arguments and malformed DNs raise IllegalArgumentException.
     */
    public static CertificationRequest generateCSR(String dnString, PublicKey pubKey,
            PrivateKey signingKey, String signatureAlgorithm) throws ClientProtocolHandlerException,
            IllegalArgumentException, NoSuchAlgorithmException
    {
        if (pubKey == null)
        {
            throw new IllegalArgumentException("KeyPair's public key is null");
        }
        else if (signingKey == null)
        {
            throw new IllegalArgumentException("Signing key is null");
        }
        else if (dnString == null)
        {
            throw new IllegalArgumentException("DN stringe is null");
        }

        Name dn;
        try
        {
            dn = new Name(dnString);
        }
        catch (BadNameException ex)
        {
            throw new IllegalArgumentException("malformed DN", ex);
        }

        CertificationRequest req;
        try
        {
            req = new CertificationRequest(pubKey, dn);

        }
        catch (ASN1Exception asn1Ex)
        {
            throw new ClientProtocolHandlerException("ASN.1 error while building CSR", asn1Ex);
        }
        catch (InvalidKeyException ikEx)
        {
            throw new ClientProtocolHandlerException("Key is invalid while building CSR", ikEx);
        }

        byte[] req_bytestream;
        try
        {
            req_bytestream = req.getTBS();
        }
        catch (CorruptedCodeException ccEx)
        {
            throw new ClientProtocolHandlerException("ASN1 error while parsing CSR", ccEx);
        }

        try
        {
            Signature sig = Signature.getInstance(signatureAlgorithm);
            sig.initSign(signingKey);
            sig.update(req_bytestream);
            AlgorithmIdentifier alg = new AlgorithmIdentifier(signatureAlgorithm);
            byte[] sig_bytestream = sig.sign();
            req.setSignature(sig_bytestream, alg);
        }
        catch (Exception ex)
        {
            throw new ClientProtocolHandlerException("Error while signing CSR", ex);
        }

        return req;
    }

    /**
     * Returns the internal array itself; it is null unless profiling was on during run().
     */
    public long[] getTiming()
    {
        return this.timings;
    }

    /**
     * Releases the SASL client, logging rather than throwing on failure. It then restores the
     * superclass fields to a pre-authentication state: fresh 65535-byte buffers, no wrapping, no
     * wrapper or mechanism, TLS off and no socket.
     */
    public void dispose()
    {
        logger.debug("in dispose()");

        try
        {
            if (saslclient != null)
            {
                saslclient.dispose();
            }
        }
        catch (SaslException ex)
        {
            logger.error("Error while disposing of SASL client", ex);
        }

        this.saslclient = null;

        this.readBuffer = new byte[65535];
        this.writeBuffer = new byte[65535];
        this.wrapData = false;
        this.saslWrapper = null;
        this.saslMechanism = null;
        usingTLS = false;

        this.socket = null;

    }
}
