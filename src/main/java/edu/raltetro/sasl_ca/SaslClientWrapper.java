package edu.raltetro.sasl_ca;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * Lets callers wrap and unwrap data the same way whether the security layer came from a client or
 * a server negotiation.
 */
class SaslClientWrapper implements SaslWrapper {
	private SaslClient saslClient;
	
	/**
	 * Constructor.
	 * @param saslClient the underlying SaslClient object
	 * @throws IllegalArgumentException if saslClient is null
	 */
	public SaslClientWrapper(SaslClient saslClient) {
		// Null is rejected here so later calls can delegate without a check.
		if (saslClient == null) throw new IllegalArgumentException("saslClient is null");
		
		this.saslClient = saslClient;
	}

	/**
	 * @see javax.security.sasl.SaslClient#wrap(byte[], int, int)
	 */
	@Override
	public byte[] wrap(byte[] sourceData, int offset, int len)
			throws SaslException, IllegalStateException {
		// Passed through unchanged; calls made before the exchange completes fail with
		// IllegalStateException from the SaslClient.
		return saslClient.wrap(sourceData, offset, len);
	}

	/**
	 * @see javax.security.sasl.SaslClient#unwrap(byte[], int, int)
	 */
	@Override	
	public byte[] unwrap(byte[] sourceData, int offset, int len)
			throws SaslException, IllegalStateException {
		return saslClient.unwrap(sourceData, offset, len);
	}

	/**
	 * @see javax.security.sasl.SaslClient#getNegotiatedProperty(String)
	 */
	@Override
	public Object getNegotiatedProperty(String propertyName) throws IllegalStateException {
		return saslClient.getNegotiatedProperty(propertyName);
	}	
}
