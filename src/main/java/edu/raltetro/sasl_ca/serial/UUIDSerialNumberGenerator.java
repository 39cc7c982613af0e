package edu.raltetro.sasl_ca.serial;

import edu.raltetro.sasl_ca.util.Util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;

import org.apache.log4j.Logger;
import org.safehaus.uuid.EthernetAddress;
import org.safehaus.uuid.UUID;
import org.safehaus.uuid.UUIDGenerator;

/**
 * This UUID-based implementation of the <tt>SerialNumberGenerator</tt> interface produces universally unique identifiers using the MAC
 * address of a server on which this CA is to be hosted.
 */
public class UUIDSerialNumberGenerator implements SerialNumberGenerator
{

    private final static String rootPrefix = "UUIDSNG";
    private final static String macAddrPropName = "MAC";
    private final static Logger logger = Logger.getLogger(UUIDSerialNumberGenerator.class);
    private EthernetAddress macAddr = null;

    /**
     * Returns the root prefix of this plug-in.
     * 
     * @see edu.raltetro.sasl_ca.PluggableComponent#getPrefix()
     */
    public String getPrefix()
    {
        return rootPrefix;
    }

    /**
     * Reads the MAC address from the properties and sets up the UUID generator.
     * 
     * @param prefix the string used to prefix any properties that are needed to initialize this plug-in
     * @param props the set of initialization properties
     * @throws SerialNumberGeneratorSetupException if the MAC address is missing or invalid
     * @see edu.raltetro.sasl_ca.PluggableComponent#initialize(java.lang.String, java.util.Map)
     */
    public void initialize(String prefix, Map<String, String> props) throws SerialNumberGeneratorSetupException
    {
        // props must be non-null; unlike the other generators, no check is made here first.
        String s = props.get(prefix + macAddrPropName);
        if (s == null)
        {
            throw new SerialNumberGeneratorSetupException("Must specify MAC address for UUID SerialNumberGenerator");
        }
        // else look for mac address
        try
        {
            // Surrounding whitespace in the configured value is allowed. A parse failure from
            // EthernetAddress becomes a setup exception.
            macAddr = new EthernetAddress(s.trim());
        }
        catch (NumberFormatException ex)
        {
            throw new SerialNumberGeneratorSetupException(macAddrPropName + " does not contain a valid MAC address: " + s);
        }

        // Give the UUIDGenerator its own PRNG of the same algorithm and provider
        SecureRandom temp = Util.prngFactory.get();
        // temp is used only to learn an algorithm and provider, and a fresh instance of that kind
        // is handed over. UUIDGenerator.getInstance() is shared by the whole JVM, so this replaces
        // its generator for every user.
        SecureRandom prng = Util.getSecureRandom(temp.getAlgorithm(), temp.getProvider().getName());
        UUIDGenerator.getInstance().setRandomNumberGenerator(prng);
    }// end public void initialize(String prefix, Map<String, String> props)

    /**
     * 
     * @see edu.raltetro.sasl_ca.PluggableComponent#dispose()
     */
    public void dispose()
    {
        // Nothing to do
    }

    /**
     * @see edu.raltetro.sasl_ca.serial.SerialNumberGenerator#getSerialNumber()
     */
    public BigInteger getSerialNumber() throws SerialNumberGeneratorException
    {
        try
        {
            // Time-based UUIDs from different servers stay distinct only while each server is
            // configured with its own MAC.
            UUID uuid = UUIDGenerator.getInstance().generateTimeBasedUUID(macAddr);
            // The 16 UUID bytes are read as two's complement, giving up to 128 bits; a set top bit
            // makes the value negative until it is negated below.
            BigInteger serialNumber = new BigInteger(uuid.toByteArray());
            if (serialNumber.compareTo(BigInteger.ZERO) < 0)
            {
                serialNumber = serialNumber.negate();
            }
            return serialNumber;
        }
        catch (NumberFormatException ex)
        {
            throw new SerialNumberGeneratorException("Error building BigInteger from UUID", ex);
        }
    }// end public BigInteger getSerialNumber()

}// end public class UUIDSerialNumberGenerator
