package edu.raltetro.sasl_ca;

import javax.security.sasl.SaslException;

/*
 * Common view of a SaslClient or SaslServer for wrapping and unwrapping data
 * once a security layer has been negotiated.
 */
interface SaslWrapper {
	/**
	 * Only len bytes starting at offset are processed, not the whole array.
	 */
	public byte[] wrap(byte[] sourceData, int offset, int len) throws SaslException, IllegalStateException;
	public byte[] unwrap(byte[] sourceData, int offset, int len) throws SaslException, IllegalStateException;
	public Object getNegotiatedProperty(String propertyName) throws IllegalStateException;
}
