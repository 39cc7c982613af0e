package edu.raltetro.sasl_ca;

import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Server-side counterpart of SaslClientWrapper, giving the same SaslWrapper view.
 */
class SaslServerWrapper implements SaslWrapper {
	private SaslServer saslServer;
	
	/**
	 * Constructor.
	 * @param saslServer the underlying SaslServer object
	 * @throws IllegalArgumentException if saslServer is null
	 */
	public SaslServerWrapper(SaslServer saslServer) {
		// Null is rejected here so later calls can delegate without a check.
		if (saslServer == null) throw new IllegalArgumentException("saslServer is null");
		
		this.saslServer = saslServer;
	}

	/**
	 * @see javax.security.sasl.SaslServer#wrap(byte[], int, int)
	 */
	@Override
	public byte[] wrap(byte[] sourceData, int offset, int len) throws SaslException, IllegalStateException {
		// Passed through unchanged; calls made before the exchange completes fail with
		// IllegalStateException from the SaslServer.
		return saslServer.wrap(sourceData, offset, len);
	}

	/**
	 * @see javax.security.sasl.SaslServer#unwrap(byte[], int, int)
	 */
	@Override
	public byte[] unwrap(byte[] sourceData, int offset, int len) throws SaslException, IllegalStateException {
		return saslServer.unwrap(sourceData, offset, len);
	}

	/**
	 * @see javax.security.sasl.SaslServer#getNegotiatedProperty(String)
	 */
	@Override
	public Object getNegotiatedProperty(String propertyName) throws IllegalStateException {
		return saslServer.getNegotiatedProperty(propertyName);
	}

}
