/*
 * Handles one accepted client connection, meant to run on its own thread. The constructor rejects
 * null arguments, builds a ServerProtocolHandler over the socket, and copies any non-null StartTLS
 * protocols, cipher suites and key managers from the config into it. run then executes that
 * handler under the given Subject, logs any exception it throws, and closes the socket in every
 * case.
 */
package edu.raltetro.sasl_ca;

import edu.raltetro.sasl_ca.mapper.PrincipalMapper;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.apache.log4j.Logger;

public class ServerConnectionHandler implements Runnable {
	private Socket sock;
	private ServerProtocolHandler sph;
	private Subject subj;
	
    private final static Logger logger = Logger.getLogger(ServerConnectionHandler.class);

	/* 
     * Constructor of a class that can be run as a Runnable that will handle a client connection in a
     * thread.
     */
    public ServerConnectionHandler(Socket sock, Subject subj, CallbackHandler cbh, String servername, 
    		String[] mechanisms, CertificateEngine certEngine, Map<String, PrincipalMapper> principalMappers,
    		StartTLSConfig tlsConfig, Map<String, Map<String, String>> secLayerMap) 
    throws IllegalArgumentException, IOException, ServerProtocolHandlerException {
		// cbh and mechanisms are not checked here and are passed straight to the protocol handler.
		if (sock == null) throw new IllegalArgumentException ("sock is null");
		if (subj == null) throw new IllegalArgumentException ("subj is null");
		if (servername == null) throw new IllegalArgumentException("servername is null");
		if (certEngine == null) throw new IllegalArgumentException("certEngine is null");
		if (principalMappers == null ) throw new IllegalArgumentException("principalMappers is null");
		if (tlsConfig == null ) throw new IllegalArgumentException("tlsConfig is null");
		if (secLayerMap == null) throw new IllegalArgumentException("secLayerMap is null");
		
    	this.sock = sock;
    	logger.info("new connection from " + this.sock.getInetAddress());
    	this.subj = subj;
	    sph = new ServerProtocolHandler(sock, cbh, servername, mechanisms, certEngine, principalMappers,
	    		secLayerMap);

	    // Each setting is copied only when the config supplies one, so a null leaves the handler's
	    // existing value in place.
	    if (tlsConfig.getStartTLSProtocols() != null) {
			sph.setStartTLSProtocols(tlsConfig.getStartTLSProtocols());
	    }
	    if (tlsConfig.getStartTLSCipherSuites() != null) {
			sph.setStartTLSCipherSuites(tlsConfig.getStartTLSCipherSuites());
	    }
	    if (tlsConfig.getStartTLSKeyManagers() != null) {
	    	sph.setKeyManagers(tlsConfig.getStartTLSKeyManagers());
	    }
    }       
		
	public void run () {			
		try {			
			// Runs the handler as a privileged action with subj as the current Subject; any
			// failure, including a wrapped checked exception, reaches the catch below.
			Subject.doAs(subj, sph);			
		} catch (Exception ex) {
			logger.error("Error running ServerProtocolHandler", ex);
		} finally {			
	    	// Errors from closing are ignored so that the cleanup can never throw out of run.
	    	try {
	    		logger.info("closing connection to " + this.sock.getInetAddress());
	    		sock.close();				
	    	} catch (Exception ex) {
	    		// Do nothing; best effort				
			}			    							
		}
    }
}
