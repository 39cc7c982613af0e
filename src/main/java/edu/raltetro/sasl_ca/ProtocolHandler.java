package edu.raltetro.sasl_ca;

import edu.raltetro.sasl_ca.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServerFactory;

import org.apache.log4j.Logger;

/**
 * Line-based protocol: each message ends with the delimiter. Once an integrity or confidentiality
 * layer is in place, the message body is a run of chunks, each a 4-byte length followed by wrapped
 * bytes, and the delimiter itself stays unwrapped.
 */
class ProtocolHandler {
	protected Socket socket;
	protected InputStream in;
	protected OutputStream out;
	protected CallbackHandler cbh;  // used to initialize SaslClientFactories and SaslServerFactories
	protected String saslMechanism;
	protected boolean wrapData = false;
	protected byte[] readBuffer = new byte[65535];   // default size, may change after authentication
	protected byte[] writeBuffer = new byte[65535];  // default size, may change after authentication
	protected SaslWrapper saslWrapper;
	protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	protected byte delimiter = 0x0A;  // newline
	
	protected final static String protocolName = "sasl-ca";
	protected final static String encoding = "US-ASCII";
	
    protected KeyManager[] sslKeyManagers=null;
    protected TrustManager[] sslTrustManagers=null;
    protected SSLContext sslContext;
    /**
     * Tried in order when creating the SSLContext; the first available one is used, but all are
     * enabled on the socket.
     */
    private String[] sslProtocols = {"TLSv1.2"}; // The protocols to be enabled for StartTLS
    private String[] sslEnabledCipherSuites = null;
    protected boolean usingTLS = false;
	
	protected String debuggingReadPrefix;
	protected String debuggingSendPrefix;

    private final static Logger logger = Logger.getLogger(ProtocolHandler.class);

    protected final static String A01 = "A01 CONNECT VERSION_1"; // initial server welcome; denotes version
    protected final static String A02 = "A02 CONNECT_OK";        // acknowledgement of version by client
    protected final static String A03 = "A03 GET_SERVER_AUTHN_MECHANISMS"; // request for list of SASL mechanisms from server
    protected final static String A04 = "A04 SERVER_AUTHN_MECHANISMS";     // server's response with list of mechanisms
    /**
     * Codes ending in a space are prefixes that the message data follows.
     */
    protected final static String A05 = "A05 START_AUTHENTICATION ";        // client starts SASL negotiation, A05 mechanism data
    protected final static String A06 = "A06 AUTHENTICATION_OK";            // negotiation succeeds
    protected final static String A07 = "A07 AUTHENTICATON_DENIED";         // negotiation fails
    protected final static String A08 = "A08 NEED_MORE_AUTHN_DATA";         // requesting more data in negotiation
    protected final static String A09 = "A09 MORE_AUTHN_DATA";              // sending more data in negotiation
    protected final static String A10 = "A10 SERVER_ERROR";                 // more severe problem during handshake
    protected final static String A11 = "A11 CLIENT_ERROR";                 // more severe problem during handshake
    protected final static String A12 = "A12 STARTTLS ";                    // requesting StartTLS for confidentiality and integrity, A12 data
    protected final static String C01 = "C01 REQUEST_CERTIFICATE ";         // requesting a certificate to use, C01 data
    protected final static String C02 = "C02 GRANT_CERTIFICATE ";           // server's response with certificate, C02 data
    protected final static String C03 = "C03 DENY_CERTIFICATE";             // server's response denying the request
    protected final static String C04 = "C04 DONE";                         // client acknowledgement it has received the cert
    protected final static String C05 = "C05 SERVER_ERROR";                 // server error
    protected final static String C06 = "C06 REQUEST_REFRESH ";             // client requests an updated cert, C06 data
    
    /**
     * These share the "A12 STARTTLS " prefix with A12.
     */
    protected final static String STARTTLS_REQUEST = "A12 STARTTLS REQUESTED";       // client requests negotiation
    protected final static String STARTTLS_GRANTED = "A12 STARTTLS GRANTED";         // server sends this if it approves negotiation
    protected final static String STARTTLS_DENIED = "A12 STARTTLS DENIED";           // server sends this if it denies negotiation

	/**
	 * Creates an object that will handle the protocol.
	 * @param socket the socket to use for sending and receiving bytes
	 * @param cbh the callback handler passed to SaslClientFactory and SaslServerFactory
	 * @throws IOException if an I/O error occurs while creating the streams from the Socket
	 * @throws IllegalArgumentException if cbh is null
	 */
	protected ProtocolHandler(Socket socket, CallbackHandler cbh) throws IOException, IllegalArgumentException {
		if (cbh == null) throw new IllegalArgumentException("cbh is null");
		
		this.cbh = cbh;
		this.socket = socket;		
		if (this.socket != null) {  // socket may be null; streams are then left unset
			this.in = this.socket.getInputStream();
			this.out = this.socket.getOutputStream();
		}
	}

	/**
	 * Adjusts a read or write buffer size if security layer negotiation was requested
	 * by taking the properties "javax.security.sasl.maxbuffer" or "javax.security.sasl.rawsendsize"
	 * into account.  Must not be called before saslWrapper is initialized.
	 * 
	 * @param saslParameter  Either "javax.security.sasl.maxbuffer" or "javax.security.sasl.rawsendsize"
	 * @param description    if saslParameter is "javax.security.sasl.maxbuffer" then "max buffer size" else "raw send size"
	 * @return the adjusted size, or 0 if the default should be kept
	 */
	protected int adjustBufferSize(String saslParameter, String description) {
		String maxBufSizeString = null;
		// Fails with a NullPointerException if saslWrapper is not set yet.
		maxBufSizeString = (String)saslWrapper.getNegotiatedProperty(saslParameter);
		logger.debug("SASL " + description + ": " + maxBufSizeString);
		
		int newSize = 0;
		if (maxBufSizeString != null) {
			// NumberFormatException extends IllegalArgumentException, so its catch must stay
			// first. The negative-size throw lands in the second catch. A value of 0 also keeps
			// the default.
			try {
				int maxBufSize = Integer.parseInt(maxBufSizeString);
				if (maxBufSize < 0) throw new IllegalArgumentException ("size is negative");
				newSize = maxBufSize;
			}
			catch (NumberFormatException ex) {
				logger.debug("SASL negotiated an unparsable " + description + ": " + maxBufSizeString +
					". Leaving buffer size at default.");
			}				
			catch (IllegalArgumentException ex) {
				logger.debug ("SASL negotiated an invalid " + description + ": " + ex.getMessage() +
					". Leaving buffer size at default.");
			}
		}
		return newSize;
	}	
	
	/**
	 * Reads a message from the input stream and returns a deobfuscated String representation.
	 * wrapData must be correctly set prior to calling this method.
	 * 
	 * @return A deobfuscated String representation of the message data read
	 * @throws IOException If the message lacked a recognizable delimiter at the end.
	 */
	protected synchronized String readMsg() throws IOException, SaslException {
		int bytesRead = 0;
		int tail = 0;
    	int decodedMessageSize = 0;

    	// read into a byte array
    	boolean found_delimiter = false;
    	boolean done = false;
    	do {
    		// Reads append at tail, so a whole message must fit in readBuffer. Only the last byte
    		// of each read is tested for the delimiter, so a message is complete only when a read
    		// ends on it; this relies on the peer waiting for a reply before sending again.
    		bytesRead = in.read(readBuffer, tail, readBuffer.length - tail);
    		// End of stream before the delimiter leads to the IOException below.
    		if (bytesRead < 0) {  // no more data to read
    			done = true;
    		} else {
    			tail = tail + bytesRead;
    			// A full buffer stops reading; unless its last byte is the delimiter, the message
    			// is refused.
    			if (tail >= readBuffer.length) {
    				// buffer is full
    				tail = readBuffer.length;
    				done = true; 
    			}
    			if (readBuffer[tail - 1] == delimiter) {
    				found_delimiter = true;
    				done = true;
    				tail--;  // don't count the delimiter as data
    			}
    		}
    	} while (!done);

    	if (!found_delimiter) throw new IOException("error reading message - unable to find delimiter.");

    	// For example, chunks of 20 and 30 wrapped bytes arrive as tail = 4 + 20 + 4 + 30 = 58.
    	if (wrapData) {
    		logger.debug("raw message length: " + tail);

    		int chunkSize;
    		int bytesProcessed = 0;
    		while (bytesProcessed < tail) {
    			// The shared buffer is cleared before every throw, so no partial data leaks into
    			// the next message.
    			if (tail - bytesProcessed < 4) {
    				buffer.reset();
    				throw new IOException("error reading message - incomplete chunk length at offset " + bytesProcessed);
    			}
    			chunkSize = getChunkSize(readBuffer, bytesProcessed);
    			bytesProcessed = bytesProcessed + 4;  // skip over this int
    			if (chunkSize < 0 || chunkSize > tail - bytesProcessed) {
    				buffer.reset();
    				throw new IOException("error reading message - invalid chunk size " + chunkSize + " at offset " + bytesProcessed);
    			}
    			logger.debug ("decoding SASL-protected chunk " + chunkSize + " bytes long at offset " + bytesProcessed);
    			buffer.write(saslWrapper.unwrap(readBuffer, bytesProcessed, chunkSize));
    			bytesProcessed = bytesProcessed + chunkSize;  // skip contents of wrapped chunk
    		}
    		// copy all the decoded data back into the read buffer
    		byte[] temp = buffer.toByteArray();
    		// Overwrites the wrapped bytes in place. This throws if the decoded data is longer
    		// than readBuffer.
    		System.arraycopy(temp, 0, readBuffer, 0, temp.length);
    		decodedMessageSize = temp.length;
    		buffer.reset();
    	} else {
    		decodedMessageSize = tail;
        }    	
    	logger.debug ("decoded message size: " + decodedMessageSize + " bytes");

        // trim also drops a carriage return left before the newline, so CRLF endings read the
        // same.
        String msg = (new String(readBuffer, 0, decodedMessageSize, encoding)).trim();
        logger.debug(debuggingReadPrefix + msg);
    	return msg;
	}
    
	/**
	 * Writes a message to the output stream.  Obfuscation will be performed
	 * if necessary based on whether <code>wrapData</code> is true.
	 * 
	 * @param msg The String to send
	 * @throws IllegalArgumentException if msg is null
	 * @throws IOException if an I/O error occurs
	 * @throws SaslException if there was an error during obfuscation
	 */
	protected synchronized void sendMsg(String msg) throws IllegalArgumentException, IOException, SaslException, IllegalStateException {		
		if (msg == null) throw new IllegalArgumentException ("msg is null");
		
    	logger.debug(debuggingSendPrefix + msg);
    	byte[] data = msg.getBytes(encoding);
    	
    	int offset = 0;
    	// An empty msg gives chunksize 0, so the loop is skipped and only the delimiter is sent.
    	int chunksize = Math.min(data.length, writeBuffer.length);
    	logger.debug("using chunksize " + chunksize);
    	while (offset < data.length) {
    		// For example, 150,000 bytes with a 65,535-byte writeBuffer go out as 65,535 + 65,535
    		// + 18,930.
    		int length = Math.min(chunksize, data.length - offset);  // the last chunk may be shorter
        	if (wrapData) {
        		logger.debug("wrapping " + length + " bytes in data[] at offset " + offset);

        		byte[] wrapped = saslWrapper.wrap(data, offset, length);
        		// The reader parses this prefix with Util.byteArrayToInt, so both must agree on
        		// byte order.
        		out.write(Util.getIntBytes(wrapped.length));
            	out.write(wrapped);
            	
            	int len = wrapped.length + 4;
            	logger.debug("wrapped data size: " + len);
        	} else {        		
            	out.write(data, offset, length);
            }
        	offset = offset + chunksize;
    	}
    	// The reader finds the end of a message by this byte being last in a read.
    	out.write(delimiter);  // a newline.  This will not be wrapped.
    	out.flush();		
	}
	
	/**
	 * Inspects the negotiated security layer, if any, and activates mechanisms for handling it.
	 */
	protected synchronized void checkForSecurityLayer() {
    	String qualityOfProtection = (String)(saslWrapper.getNegotiatedProperty(Sasl.QOP));
    	// QOP "auth" or no QOP means plain bytes with no chunk framing.
    	wrapData  =  qualityOfProtection != null && 
    		(qualityOfProtection.equals("auth-int") || qualityOfProtection.equals("auth-conf")); 

    	// MAX_BUFFER sizes the read side and RAW_SEND_SIZE sizes each chunk written; both apply
    	// even when no wrapping was negotiated.
    	int readSize = adjustBufferSize(Sasl.MAX_BUFFER, "max buffer size");
    	int writeSize = adjustBufferSize(Sasl.RAW_SEND_SIZE, "raw send size");

		if (readSize > 0) {
			readBuffer = new byte[readSize];
		}
		if (writeSize > 0) {
			writeBuffer = new byte[writeSize];
		}
			
    	if (wrapData) {
	    	logger.info("SASL security layer negotiated: QOP = " + 
	    		(String)(saslWrapper.getNegotiatedProperty(Sasl.QOP)));
    	} else {
    		logger.info("No SASL security layer was negotiated");
    	}    	
	}
	
	/**
	 * Returns the size of a wrapped chunk.
	 * @param byteArray byte array containing a chunk
	 * @param offset position of the chunk's 4-byte length prefix
	 * @return the size of the chunk 
	 * @throws IllegalArgumentException if byteArray is too small to begin a chunk 
	 */
    private int getChunkSize(byte[] byteArray, int offset) throws IllegalArgumentException {
    	// Only checks the array's total length; readMsg checks that 4 bytes remain at offset
    	// before calling.
    	if (byteArray.length < 4) throw new IllegalArgumentException ("byteArray is too small.");    	
		return (Util.byteArrayToInt(byteArray, offset));
    }    

    /**
     * Initiates TLS encryption on the current socket.
     * @param clientMode true if calling from a client, false if calling from a server
     * @throws KeyManagementException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    protected synchronized void enableStartTLS(boolean clientMode) throws KeyManagementException, IOException, NoSuchAlgorithmException {        
		// Makes repeated calls do nothing once TLS is up.
		if (usingTLS) return;  // TLS is on already
    	
		NoSuchAlgorithmException e = null;
        for (String protocol : sslProtocols) {
            try {
                sslContext = SSLContext.getInstance(protocol);
                break;
            } catch(NoSuchAlgorithmException ex) {
                e = ex;
            }
        }
        if (sslContext == null) {
            throw e;
        }		
        
        // Null key or trust managers make SSLContext fall back to its defaults.
        sslContext.init(sslKeyManagers, sslTrustManagers, Util.prngFactory.get());
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        InetSocketAddress remotePeer = ((InetSocketAddress)(socket.getRemoteSocketAddress()));
        String remoteHost = remotePeer.getHostName();
        int remotePort = remotePeer.getPort();
        logger.debug("remote socket: " + remoteHost + ":" + remotePort);
        // Layers TLS over the existing connection; true means closing the TLS socket also closes
        // the underlying one.
        SSLSocket sslSocket = (SSLSocket)socketFactory.createSocket(socket, remoteHost, remotePort, true);
        sslSocket.setEnabledProtocols(sslProtocols);
        if (sslEnabledCipherSuites != null) {
            sslSocket.setEnabledCipherSuites(sslEnabledCipherSuites);
        }
        if (clientMode) {
            SSLParameters sslParams = sslSocket.getSSLParameters();
            // The client checks the server certificate against remoteHost using HTTPS host-name
            // rules; getHostName may have come from a reverse lookup.
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParams);
        }
        // The server never asks the peer for a certificate.
        sslSocket.setWantClientAuth(false);
        sslSocket.setNeedClientAuth(false);

        sslSocket.setUseClientMode(clientMode);  // true when we're talking to a server, false when we're talking to a client
        // Blocks until the handshake ends. On failure it throws before the fields below change, so
        // usingTLS stays false.
        sslSocket.startHandshake();  // <-- this is the moment things upgrade to a secure channel        
        
        usingTLS = true;
        // From here, readMsg and sendMsg go through TLS.
        socket = sslSocket;
        in = sslSocket.getInputStream();
        out = sslSocket.getOutputStream();
	}
    
    /**
     * Returns the key managers used by this object.
     * @return A KeyManager[] array that contains the key managers used by this object
     */
    public KeyManager[] getKeyManagers() {
    	return sslKeyManagers;
    }
    
    /**
     * Sets the key managers
     * @param keyManagers the key managers
     */
    public void setKeyManagers(KeyManager[] keyManagers) {
    	sslKeyManagers = keyManagers;
    }
    
    /**
	 * @return the trust managers
	 */
	public TrustManager[] getTrustManagers() {
		return sslTrustManagers;
	}

	/**
	 *  Sets the trust managers.
	 *  @param trustManagers the trustManagers to set
	 */
	public void setTrustManagers(TrustManager[] trustManagers) {
		sslTrustManagers = trustManagers;
	}

	/**
	 *  Returns an array that contains the protocols to be enabled for StartTLS.
	 *  @return the StartTLS protocols
	 */
	public String[] getStartTLSProtocols() {
		// Returns the array itself, so changes to it change the protocols that are enabled.
		return sslProtocols;
	}

	/**
	 *  Sets the protocols to be enabled for StartTLS.
	 *  @param sslProtocols the list of protocols
	 */
	public void setStartTLSProtocols(String[] sslProtocols) {
		this.sslProtocols = sslProtocols;
	}
	
	/**
	 *  Returns an array that contains the cipher suites that will be enabled for StartTLS.
	 *	@return the enabledCipherSuites
	 */
	public String[] getStartTLSCipherSuites() {
		return sslEnabledCipherSuites;
	}

	/**
	 *  Sets the cipher suites to be enabled for StartTLS.
	 *	@param enabledCipherSuites the cipher suite names; null enables the default suites
	 */
	public void setStartTLSCipherSuites(String[] enabledCipherSuites) {
		this.sslEnabledCipherSuites = enabledCipherSuites;
	}	    

	/**
	 *  Generates the authentication mechanisms supported by this client.
	 *  @param props the properties that filter the returned mechanism names
	 *  @return a Set containing names of mechanisms
	 */
	public static Set<String> filterSaslClientMechanisms(Map<String, ?> props) {
		// A Set, so a mechanism offered by several factories is listed once.
		Set<String> mechanismNames = new HashSet<String>();
		Enumeration clientFactories = Sasl.getSaslClientFactories();
		while (clientFactories.hasMoreElements()){
			SaslClientFactory clientFactory = (SaslClientFactory)clientFactories.nextElement();			
			String tempMechNames[] = clientFactory.getMechanismNames(props);
			for (String mech : tempMechNames) {
				mechanismNames.add(mech);
			}
		}
		return mechanismNames;
	}

	/**
	 *  Generates the authentication mechanisms supported by this server.
	 *  @param props the properties that filter the returned mechanism names
 	 *  @return a Set containing names of mechanisms
	 */
	public static Set<String> filterSaslServerMechanisms(Map<String, ?> props) {
		Set<String> mechanismNames = new HashSet<String>();
		Enumeration serverFactories = Sasl.getSaslServerFactories();
		while (serverFactories.hasMoreElements()){
			SaslServerFactory serverFactory = (SaslServerFactory)serverFactories.nextElement();			
			String tempMechNames[] = serverFactory.getMechanismNames(props);
			for (String mech : tempMechNames) {
				mechanismNames.add(mech);
			}
		}
		return mechanismNames;		
	}

}
