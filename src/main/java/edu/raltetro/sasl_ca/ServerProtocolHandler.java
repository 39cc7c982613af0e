/*
 * Runs the server side of a line-based, text-prefixed protocol over one socket, in which the
 * client authenticates with SASL and then asks for X.509 certificates. run checks the A01 greeting
 * and then takes one of two paths. A C06 refresh request goes straight to grantCertificates.
 * Anything else goes to authenticateUser, which lists the mechanisms, optionally starts TLS, loops
 * a SaslServer over base64 challenge and response messages, and maps the authorization ID to a
 * username. It then calls grantCertificates. The fields saslServer and username carry state from
 * authentication into certificate issuing and cleanup, and run closes the socket and disposes of
 * the SaslServer in its finally block.
 */
package edu.raltetro.sasl_ca;

import codec.Base64;
import codec.CorruptedCodeException;
import codec.asn1.ASN1Exception;
import codec.pkcs10.CertificationRequest;

import edu.raltetro.sasl_ca.authz.CertPolicyAuthorizationException;
import edu.raltetro.sasl_ca.mapper.PrincipalMapper;
import edu.raltetro.sasl_ca.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.log4j.Logger;

/**
 * run is the PrivilegedAction entry point and returns null on every path.
 */
public class ServerProtocolHandler extends ProtocolHandler implements
		PrivilegedAction {
	private String serverName;

	/**
	 * Holds a copy of the configured mechanisms. It is listed verbatim in the A04 reply and
	 * compared case-insensitively against the client's choice.
	 */
	private String[] serverMechanisms;

	/**
	 * Stays null until an A05 message names an accepted mechanism, so it remains null on the
	 * refresh-only path, which run's cleanup allows for.
	 */
	private SaslServer saslServer;

	/**
	 * Set only after SASL completes, from the PrincipalMapper, and passed to createCertificate. It
	 * stays null when a session starts with C06.
	 */
	private String username;

	private CertificateEngine certEngine;

	/**
	 * Keyed by the mechanism name as SaslServer.getMechanismName reports it.
	 */
	private Map<String, PrincipalMapper> principalMappers;

	/**
	 * Looked up with the mechanism string exactly as the client wrote it in A05. Each entry
	 * becomes the properties map of Sasl.createSaslServer.
	 */
	private Map<String, Map<String, String>> secLayerMap;

	private static final Logger logger = Logger
			.getLogger(ServerProtocolHandler.class);

	/**
	 * Rejects any null argument before storing it; only the mechanism array is copied, and the
	 * maps are kept by reference.
	 */
	public ServerProtocolHandler(Socket socket, CallbackHandler cbh,
			String servername, String[] saslMechanisms,
			CertificateEngine certEngine,
			Map<String, PrincipalMapper> principalMappers,
			Map<String, Map<String, String>> secLayerMap) throws IOException,
			IllegalArgumentException {
		super(socket, cbh);
		if (servername == null)
			throw new IllegalArgumentException("servername is null");
		if (saslMechanisms == null)
			throw new IllegalArgumentException("mechanisms is null");
		if (certEngine == null)
			throw new IllegalArgumentException("certEngine is null");
		if (principalMappers == null)
			throw new IllegalArgumentException("principalMappers is null");
		if (secLayerMap == null)
			throw new IllegalArgumentException("secLayerMap is null");

		this.serverName = servername;
		this.certEngine = certEngine;
		this.serverMechanisms = saslMechanisms.clone();
		this.principalMappers = principalMappers;
		this.secLayerMap = secLayerMap;
		// Prefixes the inherited debug output so that received lines show as "C: " and sent lines
		// as "S: ".
		debuggingReadPrefix = "C: ";
		debuggingSendPrefix = "S: ";
	}

	/**
	 * inString is the first message after A02 and must be A03. Every failure sends an A10 or A07
	 * reply where the code has one and then throws, so the method returns normally only after SASL
	 * has completed and a username has been mapped.
	 */
	protected void authenticateUser(String inString) throws IOException,
			KeyManagementException, NoSuchAlgorithmException,
			ServerProtocolHandlerException {
		String chosenMechanism;
		byte[] clientResponse;
		try {
			this.sendServerSaslMechanisms(inString);
			inString = super.readMsg();

			/*
			 * Before beginning SASL negotiations, we need to check to see if
			 * TLS has been requested
			 */

			if (inString.startsWith("A12 STARTTLS REQUESTED")) {
				this.handleTlsRequest();
				inString = super.readMsg();
			}

			if (inString.startsWith("A05 START_AUTHENTICATION ")) {
				try {
					// For example, "A05 START_AUTHENTICATION PLAIN AGJvYgBwdw==" splits into four
					// tokens: index 2 is the mechanism and index 3 the optional base64 initial
					// response. Any tokens beyond index 3 are ignored.
					String[] messageComponents = inString.split(" ");
					if (messageComponents.length < 3) {
						super
								.sendMsg("A10 SERVER_ERROR Unparsable message received. Unable to extract chosen SASL mechanism.");
						throw new ServerProtocolHandlerException(
								"Unparsable message received. Unable to extract chosen SASL mechanism.");
					}
					chosenMechanism = messageComponents[2];
					logger.info("Chosen mechanism: " + chosenMechanism);

					/*
					 * make sure that the selected mechanism is in our list
					 */
					boolean found = false;
					// Stops at the first case-insensitive match. For example, "plain" is accepted
					// when "PLAIN" is configured.
					for (int i = 0; i < this.serverMechanisms.length; i++) {
						if (this.serverMechanisms[i]
								.equalsIgnoreCase(chosenMechanism)) {
							found = true;
							break;
						}
					}
					if (!found) {
						super
								.sendMsg("A07 AUTHENTICATON_DENIED Attempting to authenticate using unsupported mechanism");
						throw new ServerProtocolHandlerException(
								"attempting to authenticate using unsupported mechanism: "
										+ chosenMechanism);
					}

					/*
					 * If the client sent optional initial authentication data,
					 * decode it for the SASL mechanism. Otherwise allocate a 0
					 * length byte[] so that SaslServer.evaluateResponse() can
					 * be called safely.
					 */
					if (messageComponents.length > 3) {
						clientResponse = Base64.decode(messageComponents[3]);
					} else {
						// An empty array rather than null keeps the first evaluateResponse call
						// uniform whether or not an initial response was sent.
						clientResponse = new byte[0];
					}

					Map<String, String> secLayer = secLayerMap
							.get(chosenMechanism);
					if (secLayer == null) {
						logger
								.error("No SASL security layer properties specified for mechanism "
										+ chosenMechanism);
						super
								.sendMsg("A10 SERVER_ERRORInternal configuation error");
						throw new ServerProtocolHandlerException(
								"No SASL security layer properties specified for mechanism "
										+ chosenMechanism);
					}
					String authZid = null;
					logger.debug("seclayer: " + secLayer);

					// the first parameter of Sasl.createSaslServer() is the
					// mechanism name
					this.saslServer = Sasl.createSaslServer(chosenMechanism,
							"sasl-ca", this.serverName, secLayer,
							new PSUCallbackHandler());
					this.saslWrapper = new SaslServerWrapper(saslServer);
				} catch (SaslException saslEx) {
					logger.error("Unable to initialize SASL: ", saslEx);
					super.sendMsg("A10 SERVER_ERROR Unable to initialize SASL.");
					throw new ServerProtocolHandlerException(
							"Unable to initialize SASL", saslEx);
				} catch (CorruptedCodeException ccEx) {
					super
							.sendMsg("A10 SERVER_ERROR Unable to base64 decode response");
					throw new ServerProtocolHandlerException(
							"Unable to base64 decode response", ccEx);
				}

				/* Start looping until the SaslServer is complete */
				while (this.saslServer.isComplete() == false) {
					try {
						byte[] saslResponse = this.saslServer
								.evaluateResponse(clientResponse);

						/*
						 * Depending on the state of the saslServer,
						 * different replies will be sent
						 */
						if (this.saslServer.isComplete() == true) {
							logger.debug("saslserver is complete!");
							String outString = "A06 AUTHENTICATION_OK";
							if (saslResponse != null) {
								// The base64 text is appended directly after the keyword, with no
								// separator.
								outString += Base64.encode(saslResponse);
							}
							super.sendMsg(outString);
						} else {
							logger.debug("saslserver isn't complete");
							super
									.sendMsg("A08 NEED_MORE_AUTHN_DATA "
											+ Base64.encode(saslResponse));
							inString = super.readMsg();
							if (inString.startsWith("A09 MORE_AUTHN_DATA")) {
								// A bare "A09 MORE_AUTHN_DATA" means an empty response. Otherwise
								// everything after the 19-character prefix, including the
								// separating space, is handed to Base64.decode.
								if ("A09 MORE_AUTHN_DATA".length() == inString
										.length()) {
									clientResponse = new byte[0];
									continue;
								} else {
									clientResponse = Base64
											.decode(inString
													.substring(("A09 MORE_AUTHN_DATA")
															.length()));
								}
							} else if (inString.startsWith("A11 CLIENT_ERROR")) {
								String clientErrorMessage = inString
										.substring("A11 CLIENT_ERROR".length());
								throw new ServerProtocolHandlerException(
										"Client aborted SASL connection: "
												+ clientErrorMessage);
							} else {
								super
										.sendMsg("A10 SERVER_ERROR Unexpected message received");
								throw new ServerProtocolHandlerException(
										"Incorrect message received. Expected A07. Received: "
												+ inString);
							}
						}
					} catch (SaslException saslEx) {
						logger.error("SASL error in authentication loop: ",
								saslEx);
						super.sendMsg("A10 SERVER_ERROR SASL Error: "
								+ saslEx.getMessage());
						throw new ServerProtocolHandlerException(
								"SASL error in authN loop", saslEx);
					} catch (CorruptedCodeException ccEx) {
						logger
								.error(
										"Base64-decoding error in authentication loop: ",
										ccEx);
						super.sendMsg("A10 SERVER_ERROR Base64-decoding error");
						throw new ServerProtocolHandlerException(
								"Base64-decoding error in authentication loop",
								ccEx);
					}
				}
				// Recorded in the inherited field only once the exchange is complete.
				saslMechanism = saslServer.getMechanismName();

				super.checkForSecurityLayer();
			} else if (inString.startsWith("A11 CLIENT_ERROR")) {
				throw new ServerProtocolHandlerException(
						"The client had an error.");
			} else {
				super.sendMsg("A10 SERVER_ERROR Unparsable message received");
				throw new ServerProtocolHandlerException(
						"unparsable message received: " + inString);
			}

		} catch (IllegalArgumentException ex) {
			throw new ServerProtocolHandlerException(
					"An internal method was passed an invalid argument", ex);
		}

		/*
		 * between the PrincipalMappers and the authzid, we need to figure out
		 * the name we'll be signing the certificate under. We start by asking
		 * the SaslServer for it
		 */
		String authZID = this.saslServer.getAuthorizationID();
		try {
			// The mapper is chosen by the mechanism name the SaslServer reports, not by the
			// client's spelling of it.
			PrincipalMapper mapper = this.principalMappers.get(this.saslServer
					.getMechanismName());
			logger.debug("using mechanism: "
					+ this.saslServer.getMechanismName()
					+ "; using PrincipalMapper: "
					+ mapper.getClass().getCanonicalName() + "; authZ ID: "
					+ authZID);
			this.username = mapper.mapPrincipal(authZID);
			logger.debug("mapped principal name is " + this.username);
		} catch (IllegalArgumentException ex) {
			// A mapping failure is logged and rethrown, but no reply is sent to the client at this
			// point.
			logger.debug("Error extracting username for " + authZID, ex);
			throw new ServerProtocolHandlerException("Error extracing username",
					ex);
		}
	}

	/**
	 * Requires the exact message "A03 GET_SERVER_AUTHN_MECHANISMS". For mechanisms {PLAIN, GSSAPI}
	 * the reply is "A04 SERVER_AUTHN_MECHANISMS PLAIN GSSAPI", and an empty array yields the
	 * keyword alone.
	 */
	private void sendServerSaslMechanisms(String inString) throws IOException,
			ServerProtocolHandlerException, IllegalArgumentException {
		StringBuilder outStringBuilder = new StringBuilder();
		if ("A03 GET_SERVER_AUTHN_MECHANISMS".equals(inString)) {
			outStringBuilder.append("A04 SERVER_AUTHN_MECHANISMS");
			for (String mechanism : this.serverMechanisms) {
				outStringBuilder.append(" ");
				outStringBuilder.append(mechanism);
			}
			super.sendMsg(outStringBuilder.toString());
		} else {
			if (inString.startsWith("A11 CLIENT_ERROR")) {
				throw new ServerProtocolHandlerException(
						"client sent an error message - aborting.");
			} else {
				super.sendMsg("A10 SERVER_ERROR Unparsable message received");
				throw new ServerProtocolHandlerException(
						"unparsable message received: " + inString);
			}
		}
	}

	private void handleTlsRequest() throws IOException, KeyManagementException,
			NoSuchAlgorithmException, ServerProtocolHandlerException,
			IllegalArgumentException {
		// The grant is sent before the upgrade, so the client reads it in plaintext before the TLS
		// handshake begins.
		super.sendMsg("A12 STARTTLS GRANTED");
		super.enableStartTLS(false);
	}

	/**
	 * A null inString means the first request still has to be read; run passes a pending C06
	 * message directly. Failed C01 requests get C03 and the loop continues, while C06 failures,
	 * unknown messages and C04 end it. Failures while sending an error reply are ignored.
	 */
	public void grantCertificates(String inString) throws IOException {
		boolean done = false;

		try {
			if (inString == null) {
				inString = super.readMsg();
			}
			do {
				if (inString.startsWith("C01 REQUEST_CERTIFICATE ")) {
					try {
						// Keeps only the base64 CSR after the prefix.
						inString = inString
								.substring("C01 REQUEST_CERTIFICATE ".length());

						byte[] csrBytes = Base64.decode(inString);
						inString = null;

						CertificationRequest csr = new CertificationRequest(
								csrBytes);
						csrBytes = null;

						// The type comes from the subject DN and may be null for an unrecognised
						// DN. The signature is checked after the type is mapped.
						CertType type = this.mapCSRtoCertType(csr);

						// every CSR must carry a valid self-signature
						csr.verify();
						// The certificate is bound to the authenticated username and to the single
						// peer address of this socket.
						X509Certificate[] signedCertChain = this.certEngine
								.createCertificate(csr, type, this.username,
										new InetAddress[] { this.socket
												.getInetAddress() }, null);

						// Reply format is "C02 GRANT_CERTIFICATE <base64 of chain[0]>
						// <certEngine.getSignedCertChain()>". Only the first element of the
						// returned array is encoded here.
						super.sendMsg("C02 GRANT_CERTIFICATE "
								+ Base64.encode(signedCertChain[0]
										.getEncoded()) + " "
								+ this.certEngine.getSignedCertChain());
					} catch (CertPolicyAuthorizationException authzEx) {
						logger.error("CSR for " + this.username + " denied",
								authzEx);
						try {
							super.sendMsg("C03 DENY_CERTIFICATE "
									+ authzEx.getMessage());
						} catch (Exception sendingEx) {
						}
					} catch (CorruptedCodeException corruptedEx) {
						logger.error("Base64 decoding error for CSR",
								corruptedEx);
						try {
							super
									.sendMsg("C03 DENY_CERTIFICATE Unable to decode CSR");
						} catch (Exception sendingEx) {
						}
					} catch (ASN1Exception asn1Ex) {
						logger.error("ASN.1 decoding error for CSR", asn1Ex);
						try {
							super
									.sendMsg("C03 DENY_CERTIFICATE Unable to decode CSR");
						} catch (Exception sendingEx) {
						}
					} catch (CertificateEncodingException encodingEx) {
						logger
								.error(
										"Unable to convert java.security.cert.X509Certificate object into a DER bytestream",
										encodingEx);
						try {
							super
									.sendMsg("C03 DENY_CERTIFICATEUnable to process CSR");
						} catch (Exception sendingEx) {
						}
					} catch (CertificateEngineException engineEx) {
						logger.error("Error making certificate", engineEx);
						try {
							super.sendMsg("C03 DENY_CERTIFICATE");
						} catch (Exception sendingEx) {
						}
					} catch (CertificateException ex) {
						logger.error("Submitted CSR is not self-signed", ex);
						try {
							super.sendMsg("C03 DENY_CERTIFICATE");
						} catch (Exception sendingEx) {
						}
					} catch (NoSuchAlgorithmException ex) {
						logger
								.error(
										"Error verifying signature on submitted CSR - no such algorithm",
										ex);
						try {
							super.sendMsg("C03 DENY_CERTIFICATE");
						} catch (Exception sendingEx) {
						}
					} catch (InvalidKeyException ex) {
						logger
								.error(
										"Error verifying signature on submitted CSR - invalid key",
										ex);
						try {
							super.sendMsg("C03 DENY_CERTIFICATE");
						} catch (Exception sendingEx) {
						}
					} catch (NoSuchProviderException ex) {
						logger
								.error(
										"Error verifying signature on submitted CSR - unable to load JCE provider",
										ex);
						try {
							super.sendMsg("C03 DENY_CERTIFICATE");
						} catch (Exception sendingEx) {
						}
					} catch (SignatureException ex) {
						logger
								.error(
										"Error verifying signature on submitted CSR",
										ex);
						try {
							super.sendMsg("C03 DENY_CERTIFICATE");
						} catch (Exception sendingEx) {
						}
					}
				} else if (inString.startsWith("C06 REQUEST_REFRESH ")) {
					try {
						// Expects "C06 REQUEST_REFRESH <old cert base64> <CSR base64>". With fewer
						// than two tokens, temp[1] throws ArrayIndexOutOfBoundsException, which
						// the generic handler below turns into C05 and ends the loop.
						String[] temp = inString.substring(
								"C06 REQUEST_REFRESH ".length()).split(" ");
						String oldCertString = temp[0];
						inString = temp[1];

						ByteArrayInputStream oldCertBytes = new ByteArrayInputStream(
								Base64.decode(oldCertString));
						X509Certificate oldCert = Util
								.decodeCertificate(oldCertBytes);
						CertificationRequest csr = new CertificationRequest(
								Base64.decode(inString));

						logger.info("Refreshing cert; old dn: "
								+ oldCert.getSubjectDN().getName()
								+ "; new dn: " + csr.getSubjectDN().getName());

						// A NullPointerException in this block is only logged at debug level; no
						// reply is sent and done stays false, so the loop reads the next message.
						try {
							CertType type = this.mapCSRtoCertType(csr);
							if (type == null) {
								logger
										.error("Unable to refresh cert; CSR is of unknown type");
								super
										.sendMsg("C05 SERVER_ERROR CSR is of unknown type");
								done = true;
							} else {
								X509Certificate[] newCertChain = this.certEngine
										.refreshCertificate(
												oldCert,
												csr,
												type,
												new InetAddress[] { this.socket
														.getInetAddress() },
												null);
								super.sendMsg("C02 GRANT_CERTIFICATE "
										+ Base64.encode(newCertChain[0]
												.getEncoded()) + " "
										+ this.certEngine.getSignedCertChain());
							}
						} catch (NullPointerException ex) {
							logger.debug("caught NullPointerException");
						}
					} catch (CertificateExpiredException expiredException) {
						done = true;
						try {
							super
									.sendMsg("C05 SERVER_ERROR Existing certificate has expired");
						} catch (Exception sendingEx) {
						}
					} catch (CertificateNotYetValidException notyetValidException) {
						done = true;
						try {
							super
									.sendMsg("C05 SERVER_ERROR Existing certificate is not yet valid");
						} catch (Exception sendingEx) {
						}
					} catch (Exception ex) {
						done = true;
						logger.error("Error granting certificate ", ex);
						try {
							super.sendMsg("C05 SERVER_ERROR");
						} catch (Exception sendingEx) {
						}
					}
				} else if ("C04 DONE".equals(inString)) {
					done = true;
				} else {
					try {
						done = true;
						super.sendMsg("C05 SERVER_ERROR"
								+ "Unexpected message received.");
					} catch (Exception sendingEx) {
					}
				}

				// A granted or denied C01 request leaves done false, so another request is read.
				if (!done) {
					inString = super.readMsg();
				}
			} while (!done);
		} catch (IllegalArgumentException iaex) {
			try {
				super.sendMsg("C05 SERVER_ERROR");
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Compares the string form of the subject DN. "CN=opaque" and "CN=identity" must match
	 * exactly, while "CN=peerserver:" and "CN=edugain" are prefixes: "CN=peerserver:host1" maps to
	 * peerserver, and "CN=opaque, O=x" maps to null.
	 */
	private CertType mapCSRtoCertType(CertificationRequest csr) {
		String csrDN = csr.getSubjectDN().toString();
		CertType type;
		if (csrDN.equals("CN=opaque")) {
			type = CertType.opaque;
		} else if (csrDN.equals("CN=identity")) {
			type = CertType.identity;
		} else if (csrDN.startsWith("CN=peerserver:")) {
			type = CertType.peerserver;
		} else if (csrDN.startsWith("CN=edugain")) {
			type = CertType.edugain;
		} else {
			logger.error("user has requested an unknown certificate type: "
					+ csrDN);
			type = null;
		}

		return type;
	}

	public Object run() {
		/*
		 * Now for the actual transaction with the client. Try to read in the
		 * first message. If its not the correct format, try to send an error
		 * messages and then close the connection. If it is correct, send the
		 * CONNECT_OK message and continue.
		 */
		try {
			String inString = super.readMsg();
			// Only this exact greeting is accepted; anything else gets A10 and ends the session.
			if (!inString.equals("A01 CONNECT VERSION_1")) {
				super.sendMsg("A10 SERVER_ERROR "
						+ "Unparsable initial message received");
				throw new ServerProtocolHandlerException(
						"unparsable message received: " + inString);
			} else {
				super.sendMsg("A02 CONNECT_OK");
			}

			inString = super.readMsg();
			// A refresh request skips SASL entirely, so username and saslServer stay null for that
			// session.
			if (inString.startsWith("C06 REQUEST_REFRESH ")) {
				logger.debug("User is refreshing a cert, "
						+ "jumping to grantCertificates()");
				grantCertificates(inString);
			} else {
				authenticateUser(inString);
				grantCertificates(null);
			}
		} catch (IOException ex) {
			logger.error("IO Error in protocol block", ex);
		} catch (ServerProtocolHandlerException ex) {
			logger.error("Protocol error in protocol block", ex);
		} catch (KeyManagementException ex) {
			logger.error("Keying error in STARTTLS", ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.error("Unsupported algorithm selected for STARTTLS", ex);
		} finally {
			// The socket is closed first, and a SaslServer is disposed of only if authentication
			// got far enough to create one.
			try {
				socket.close();
			} catch (IOException ex) {
				logger.error("error closing socket", ex);
			}
			if (saslServer != null) {
				try {
					saslServer.dispose();
				} catch (SaslException ex) {
					logger.error("Error disposing of SaslServer", ex);
				}
			}
		}
		return null;
	}
}
