package edu.raltetro.sasl_ca.util;

import codec.Base64;
import codec.pkcs10.CertificationRequest;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;

import org.apache.log4j.Logger;

public class Util {
	private static final Logger logger = Logger.getLogger(Util.class);
	
	private static final String PEM_CSR_HEADER = "-----BEGIN NEW CERTIFICATE REQUEST-----";
	private static final String PEM_CSR_FOOTER = "-----END NEW CERTIFICATE REQUEST-----";
	
	/**
	 * These stay null until setSecureRandomProperties runs. Until then, prngFactory uses the
	 * platform default.
	 */
	private static String PrngProvider = null;
	private static String PrngAlgorithm = null;

	public static final byte[] LOCALHOST = new byte[] {127, 0, 0, 1};

	// Cannot construct utility class:
	private Util() {
	}

	public static void setSecureRandomProperties(String prngAlgorithm, String prngProvider)
	{
		SecureRandom prng = getSecureRandom(prngAlgorithm, prngProvider);
		// The names are taken from the instance actually obtained, so any fallback made by
		// getSecureRandom is what gets stored.
		PrngAlgorithm = prng.getAlgorithm();
		PrngProvider = prng.getProvider().getName();
	}
	
	// Get a PRNG with our default values
	public static final ThreadLocal<SecureRandom> prngFactory = new ThreadLocal<SecureRandom>()
	{
		// This runs once per thread. A thread that has already fetched its PRNG keeps it after
		// setSecureRandomProperties changes the settings. Any failure, including null settings,
		// gives a default SecureRandom.
		@Override protected SecureRandom initialValue()
		{
			SecureRandom prng = null;
			try {
				prng = SecureRandom.getInstance(PrngAlgorithm, PrngProvider);
			} catch (Exception ex) {
				prng = new SecureRandom();
			}
			return prng;
		}
	};

	// Set up a certificate factory per thread
	public static final ThreadLocal<CertificateFactory> certFactory = new ThreadLocal<CertificateFactory>()
	{
		@Override protected CertificateFactory initialValue()
		{
			CertificateFactory fac = null;
			try {
				fac = CertificateFactory.getInstance("X.509");
			} catch (Exception ex) {
			}
			return fac;
		}
	};

	// Set up a certificate path validator per thread
	public static final ThreadLocal<CertPathValidator> pathValidatorFactory = new ThreadLocal<CertPathValidator>()
	{
		@Override protected CertPathValidator initialValue()
		{
			CertPathValidator fac = null;
			try {
				fac = CertPathValidator.getInstance("PKIX");
			} catch (Exception ex) {
			}
			return fac;
		}
	};

	//
	// Helper methods
	//
	
	// Provide SecureRandom instances
	public static final SecureRandom getSecureRandom(String securerandomAlgorithm, String securerandomProvider) 
	{
		if (securerandomAlgorithm != null) {
			if (securerandomProvider != null) {
				try {
					return SecureRandom.getInstance(securerandomAlgorithm, securerandomProvider);
				} catch (Exception ex) {
					logger.error("Unable to locate PRNG provider "+securerandomProvider+" for "+securerandomAlgorithm+"; trying to find another provider for "+securerandomAlgorithm);
					return getSecureRandom(securerandomAlgorithm, null);
				}
			} else {		
				try {
					return SecureRandom.getInstance(securerandomAlgorithm);
				} catch (Exception ex) {
					logger.error("Unable to locate a PRNG implementation for "+securerandomAlgorithm);
					return getSecureRandom(null,null);
				}
			}
		} else {
			SecureRandom sr = new SecureRandom();
			logger.debug("PRNG using "+sr.getAlgorithm()+" via provider "+sr.getProvider());
			return sr;
		}
	}

	// Provide MessageDigest instances
	public static MessageDigest getMessageDigest(String algorithm, String provider) 
	{
		if (algorithm == null) {
			throw new IllegalArgumentException("no algorithm specified");
		}

		MessageDigest md;
		if (provider != null) {
			try {
				md = MessageDigest.getInstance(algorithm, provider);
			} catch (Exception ex) {
				logger.error("Unable to locate MessageDigest provider "+provider+" for "+algorithm+"; trying to find another provider for "+algorithm);
				md = getMessageDigest(algorithm,null);
			}
		} else {		
			try {
				md = MessageDigest.getInstance(algorithm);
			} catch (Exception ex) {
				logger.error("Unable to locate a MessageDigest implementation for "+algorithm);
				md = null;
			}
		}
		
		return md;
	}

	// Convert an int into a byte array for hashing
	public static byte[] getIntBytes(final int intValue) {
		// The result is big-endian; for example, 0x01020304 gives {1, 2, 3, 4}.
		byte[] buffer= new byte[4];

		buffer[0] = (byte) (0xFF & (intValue >>> 24));
		buffer[1] = (byte) (0xFF & (intValue >>> 16));
		buffer[2] = (byte) (0xFF & (intValue >>> 8));
		buffer[3] = (byte) (0xFF & intValue);

		return buffer;
	}

	/**
	 * This is the inverse of getIntBytes. It reads 4 bytes starting at offset, so offset+3 must
	 * lie inside the array.
	 */
	public static int byteArrayToInt(final byte[] array, final int offset)
	{
		// Each byte is masked with 0xFF to prevent sign extension. Without the mask, byte -1 would
		// set all 32 bits. For example, {0, 0, 1, 0} gives 256.
		int value = ((array[offset]&0xFF) << 24) | ((array[offset+1]&0xFF) << 16)
		| ((array[offset+2]&0xFF) << 8) | (array[offset+3]&0xFF);
		return value;
	}

	// Convert a long into a byte array for hashing
	public static byte[] getLongBytes(final long longValue) {
		// The result is big-endian, most significant byte first, the same as getIntBytes but with
		// 8 bytes.
		byte[] buffer= new byte[8];

		buffer[0] = (byte) (0xFFL & (longValue >>> 56));
		buffer[1] = (byte) (0xFFL & (longValue >>> 48));
		buffer[2] = (byte) (0xFFL & (longValue >>> 40));
		buffer[3] = (byte) (0xFFL & (longValue >>> 32));
		buffer[4] = (byte) (0xFFL & (longValue >>> 24));
		buffer[5] = (byte) (0xFFL & (longValue >>> 16));
		buffer[6] = (byte) (0xFFL & (longValue >>> 8));
		buffer[7] = (byte) (0xFFL & longValue);

		return buffer;
	}


	// Convert a hex string to a byte array
	public static byte[] hexToByteArray(String hexString) {
		// Each pair of characters becomes one byte, and either case is accepted: "0aff" gives {10,
		// -1}. With an odd length the last character is dropped. A non-hex pair throws
		// NumberFormatException.
		byte[] bts = new byte[hexString.length() / 2];
		for (int i = 0; i < bts.length; i++) {
			bts[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return bts;
	}

	// Convert a byte array to a hex string
	public static String byteArrayToHexString(byte[] in) {
		byte ch = 0x00;
		int i = 0;
		if (in == null || in.length <= 0) {
			return null;
		}

		String[] pseudo = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
				"A", "B", "C", "D", "E", "F" };

		StringBuilder out = new StringBuilder(in.length * 2);

		while (i < in.length) {
			ch = (byte) (in[i] & 0xF0); // Strip off high nibble

			ch = (byte) (ch >>> 4); // shift the bits down

			ch = (byte) (ch & 0x0F); // must do this if high order bit is on!

			out.append(pseudo[ch]); // convert the nibble to a String Character

			ch = (byte) (in[i] & 0x0F); // Strip off low nibble

			out.append(pseudo[ch]); // convert the nibble to a String Character

			i++;
		}

		String rslt = new String(out);

		return rslt;
	}
	
	// Read until the buffer is full or the stream ends; returns the number of bytes read
	public static int readFully(byte[] buffer, InputStream stream) throws IOException {
		int position = 0;
		boolean done = false;
		do {
			// The return value is less than buffer.length only if the stream ended first.
			int bytesRead = stream.read(buffer,position,buffer.length-position);
			if (bytesRead > 0) {
				position += bytesRead;
			} else if (bytesRead == -1) {
				done = true;
			}
			if (position == buffer.length) {
				done = true;
			}
			} while (!done);
			return position;
	}
	
	public static CertificationRequest loadCSRFromFile(String csrFile) throws Exception {
		// Read in the CSR:
		//  Open the file, read the first line
		//  If it's a PEM header:
		//    base64-decode the remaining lines up to the footer
		//  Otherwise
		//    read the whole file as a binary request
		//  Construct a CertificationRequest
		CertificationRequest csr = null;
		BufferedReader reader = null;
		try {
			FileReader fileReader = new FileReader(csrFile);
			reader = new BufferedReader(fileReader);
			
			String line = reader.readLine();
			// The header must be the exact first line with no surrounding whitespace. Otherwise
			// the file is treated as binary.
			if (PEM_CSR_HEADER.equals(line)) {
				StringBuilder builder = new StringBuilder();
				line = reader.readLine();
				while (line != null) {
					// Each line is trimmed so that stray spaces or carriage returns do not reach
					// the Base64 decoder. The footer line itself is dropped.
					line = line.trim();
					if (!PEM_CSR_FOOTER.equals(line)) {
						builder.append(line);
					}
					line = reader.readLine();
				}
				String data = builder.toString();
				byte[] csrBytes = Base64.decode(data);
				csr = new CertificationRequest(csrBytes);
			} else {
				FileInputStream fis = null;
				try {
					// The binary form is read again as a byte stream, because the reader above
					// decodes characters.
					fis = new FileInputStream(csrFile);
					csr = new CertificationRequest(fis);
				} finally {
					fis.close();
				}
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex2) {
					// Ignore
				}
			}
		}
		
		return csr;
	}

	// Validates a certificate chain, using its last certificate as the trust anchor.
	// Revocation is not checked.
	public static boolean verifyCertChain(X509Certificate[] certChain) {
		if (certChain == null)
			return false;

		if (certChain.length == 0)
			return false;

		// The last certificate is the root; the rest form the path to validate
		X509Certificate rootCaCert = certChain[certChain.length-1];

		ArrayList<X509Certificate> certsArray = new ArrayList<X509Certificate>(certChain.length-1);

		for (int i = 0;i < certChain.length-1;i++) {
			certsArray.add(certChain[i]);
		}

		try {
            CertificateFactory cf = certFactory.get();
			CertPath signingCertPath = cf.generateCertPath(certsArray);
			
			HashSet<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
			trustAnchors.add(new TrustAnchor(rootCaCert, null));

			PKIXParameters params = new PKIXParameters(trustAnchors);
			// Only signatures, validity and chaining are checked, not revocation status.
			params.setRevocationEnabled(false);
			CertPathValidator pathValidator = pathValidatorFactory.get();
			PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) pathValidator.validate(signingCertPath, params);
			
			// Returning true depends only on validate finishing without an exception. Runtime
			// exceptions are not caught and reach the caller.
			return true;
		} catch (CertificateException ex) {
			logger.warn("Unable to generate CertPath object from extracted certificates",ex);
			return false;
		} catch (InvalidAlgorithmParameterException ex) {
			logger.warn("TrustAnchor from extraced certificates isn't a valid PKIX parameter",ex);
			return false;
		} catch (CertPathValidatorException ex) {
			logger.warn("CertPath does not validate",ex);
			return false;
		}
	}
	
	// Wrapper methods to decode a certificate
	public static X509Certificate decodeCertificate(InputStream inputCert) throws CertificateException, CertificateEncodingException {
		X509Certificate cert = (X509Certificate) certFactory.get().generateCertificate(inputCert);
		return cert;
	}

	public static X509Certificate decodeCertificate(byte[] inputCert) throws CertificateException, CertificateEncodingException {
		// This overload uses the codec library's certificate class instead of the per-thread JCA
		// factory.
		return new codec.x509.X509Certificate(inputCert);
	}	
	
	// Do a JAAS login with the "SASL-CA" login configuration and return the subject
	public static Subject jaasLogin(CallbackHandler cbh) throws Exception {
        // "SASL-CA" must be an entry in the active JAAS configuration. A failed login throws
        // LoginException from login().
        LoginContext ctx = new LoginContext("SASL-CA", cbh);
        ctx.login();
        Subject subj = ctx.getSubject();
        return subj;
	}

	/**
	 * Generate a <code>KeyPair</code> object using the given <code>algorithm</code>
	 * and <code>strength</code>. The generated key-pair will be of that type and 
	 * strength (in bits). This method is equivalent to calling
	 * <code>generateKeyPair(algorithm, strength, null)</code> - i.e. no explicit
	 * source of randomness is provided
	 * 
	 * 
	 * @param algorithm - the algorithm to use (must be a valid algorithm
	 * name for the KeyPairGenerator for the JCA installation).
	 * @param strength - the number of bits to use.
	 * @return a new KeyPair for the specified <code>algorithm</code> and <code>strength</code>.
	 * @throws IllegalArgumentException if <code>algorithm</code> is null or 
	 * <code>strength</code> is non-positive
	 * @throws NoSuchAlgorithmException if the specified <code>algorithm</code>
	 *  is invalid.
	 */
	public static KeyPair generateKeyPair(String algorithm, int strength)
	throws IllegalArgumentException, NoSuchAlgorithmException {
		return generateKeyPair(algorithm, strength, null);
	}

	/**
	 * Generates a <code>KeyPair</code> object using the given <code>algorithm</code>
	 * and <code>strength</code>. The generated key-pair will be of that type and 
	 * strength (in bits) using a specific source of randomness optionally 
	 * specified as <code>prng</code>. If <code>prng</code> is null, the 
	 * random number generator will be obtained as per the standard JCA
	 * installation.
	 * 
	 * 
	 * @param algorithm - the algorithm to use (must be a valid algorithm
	 * name for the KeyPairGenerator for the JCA installation).
	 * @param strength - the number of bits to use.
	 * @param prng - the SecureRandom instance to use for cryptographic 
	 * seed. 
	 * @return a new KeyPair for the specified <code>algorithm</code> and <code>strength</code>.
	 * @throws IllegalArgumentException if <code>algorithm</code> is null or 
	 * <code>strength</code> is non-positive
	 * @throws NoSuchAlgorithmException if the specified <code>algorithm</code>
	 *  is invalid.
	 */
	public static KeyPair generateKeyPair(String algorithm, int strength, SecureRandom prng)
	throws IllegalArgumentException, NoSuchAlgorithmException {
		if (algorithm == null) {
			throw new IllegalArgumentException("algorithm is null");
		}
		// A strength of zero is rejected as well as negative values.
		if (strength <= 0) {
			throw new IllegalArgumentException("strength is negative");
		}

		KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm);
		if (prng == null) {
			gen.initialize(strength);
		} else {
			gen.initialize(strength, prng);
		}
		KeyPair kp = gen.genKeyPair();
		return kp;
	}
}
