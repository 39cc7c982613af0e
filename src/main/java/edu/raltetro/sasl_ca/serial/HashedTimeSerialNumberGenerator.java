package edu.raltetro.sasl_ca.serial;

import edu.raltetro.sasl_ca.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This generator uses a hashed version of the system time as its basis for unique serial numbers. It recommended to choose a hash
 * algorithm that has a large output space so that the probability of collisions of unrelated data is reduced to a negligible level.
 * 
 * @see edu.raltetro.sasl_ca.serial.SerialNumberGenerator
 */
public class HashedTimeSerialNumberGenerator implements SerialNumberGenerator
{

    private static final Logger logger = Logger.getLogger(HashedTimeSerialNumberGenerator.class);
    private static final String prefix = "HashedTimeSNG";
    private static final String defaultAlgorithm = "SHA1";
    private String digestAlgorithm;
    private String digestProvider;

    /**
     * Only whole bytes are used: getSerialNumber mixes in numRandomBits / 8 random bytes. The
     * default 16 gives 2 bytes, 12 gives 1 byte, and any value below 8 gives none.
     */
    private int numRandomBits = 16;

    // ThreadLocal variable inner class
    private ThreadLocal<MessageDigest> digestFactory = new ThreadLocal<MessageDigest>()
    {

        @Override
        protected MessageDigest initialValue()
        {
            // Each thread gets its own MessageDigest because digests keep internal state between
            // updates. A thread's instance is built on its first getSerialNumber call, using the
            // algorithm and provider that initialize has settled.
            return Util.getMessageDigest(digestAlgorithm, digestProvider);
        }
    };

    /**
     * Returns the prefixed parameter.
     * 
     * @return the prefix parameter name used as the root prefix to retrieve initialization properties
     * 
     * @see edu.raltetro.sasl_ca.PluggableComponent#getPrefix()
     */
    public String getPrefix()
    {
        return prefix;
    }

    /**
     * 
     * @params prefix the string used to prefix any properties that are needed to initialize this plug-in
     * @params properties the set of initialization properties
     * 
     * @exception SerialNumberGeneratorSetupException if there is a problem setting up this serial number generator
     * 
     * @see edu.raltetro.sasl_ca.PluggableComponent#initialize(String, Map)
     */
    public void initialize(String prefix, Map<String, String> properties) throws SerialNumberGeneratorSetupException
    {
        if (prefix == null)
            throw new SerialNumberGeneratorSetupException("prefix is null");

        if (properties != null)
        {
            digestAlgorithm = properties.get(prefix + "DigestAlgorithm");
            digestProvider = properties.get(prefix + "DigestProvider");
        }

        // Both a missing key and a null properties map end up here.
        if (digestAlgorithm == null)
        {
            logger.info("No digest algorithm specified. Defaulting to " + defaultAlgorithm);
            digestAlgorithm = defaultAlgorithm;
        }

        try
        {
            MessageDigest md = Util.getMessageDigest(digestAlgorithm, digestProvider);
            if (md == null)
                throw new SerialNumberGeneratorSetupException("Unable to locate a JCE provider for digest algorithm "
                    + digestAlgorithm);
            // Keeping the resolved provider name means every per-thread digest comes from the same
            // provider as this one.
            digestProvider = md.getProvider().getName();
        }
        catch (IllegalArgumentException ex)
        {
            // Lookup failure is ignored here
        }

        // A value of zero or below turns off the random input, leaving the digest of the time
        // alone.
        String randomBits = properties != null ? properties.get(prefix + "RandomBits") : null;
        if (randomBits != null)
        {
            try
            {
                numRandomBits = Integer.parseInt(randomBits);
            }
            catch (NumberFormatException ex)
            {
                throw new SerialNumberGeneratorSetupException("properties contains illegal value for " + prefix
                    + "RandomBits", ex);
            }
        }

    }// end public void initialize(String prefix, Map<String, String> properties)

    /**
     * Does nothing because this object holds no resources that need to be released.
     * 
     * @see edu.raltetro.sasl_ca.PluggableComponent#dispose()
     */
    public void dispose()
    {
        // nothing to clean up
    }

    /**
     * @return the next available serial number is the positive form of the hashed time in the form of a BigInteger; never null
     * @exception SerialNumberGeneratorException if the underlying implementation of this method encounters an exception that makes it
     * impossible to compute and return a serial number
     * 
     * @see edu.raltetro.sasl_ca.serial.SerialNumberGenerator#getSerialNumber()
     */
    public BigInteger getSerialNumber() throws SerialNumberGeneratorException
    {
        BigInteger serialNumber;

        try
        {
            MessageDigest md = digestFactory.get();

            // This clears anything left in this thread's digest from an earlier call.
            md.reset();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if (numRandomBits > 0)
            {
                SecureRandom prng = Util.prngFactory.get();
                byte[] randomData = new byte[numRandomBits / 8];
                prng.nextBytes(randomData);
                baos.write(randomData);

            }
            
            // The random bytes come before the time bytes. Two calls in the same millisecond still
            // hash different input only while random bytes are enabled.
            long now = System.currentTimeMillis();
            baos.write(Util.getLongBytes(now));
            byte[] result = md.digest(baos.toByteArray());

            // The digest is read as two's complement, so a digest whose top bit is set becomes
            // negative. A 20-byte digest gives a value of up to 160 bits.
            serialNumber = new BigInteger(result);
        }
        catch (IOException ex)
        { // Should not happen
            throw new SerialNumberGeneratorException("Unable to write to byte output stream", ex);
        }

        // Negation keeps the result non-negative, so a digest and its two's-complement negation
        // produce the same serial.
        if (serialNumber.compareTo(BigInteger.ZERO) < 0)
        {
            serialNumber = serialNumber.negate();
        }// if()

        return serialNumber;
    }// end public BigInteger getSerialNumber()

}// end public class HashedTimeSerialNumberGenerator implements SerialNumberGenerator
