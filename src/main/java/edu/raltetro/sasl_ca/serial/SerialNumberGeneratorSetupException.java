package edu.raltetro.sasl_ca.serial;

/**
 * This exception is thrown by <tt>SerialNumberGenerator</tt> implementers when there is an error setting up and initializing
 * the implementation.
 * 
 */
@SuppressWarnings("serial")
public class SerialNumberGeneratorSetupException extends Exception
{

    /**
     * Constructor
     * 
     */
    public SerialNumberGeneratorSetupException()
    {
        super();
    }

    /**
     * Constructor
     * 
     * @param msg The message describing the setup exception; may be null
     */
    public SerialNumberGeneratorSetupException(String msg)
    {
        // This form is used for configuration problems found directly, such as a missing prefix,
        // properties or file key.
        super(msg);
    }

    /**
     * Constructor
     * 
     * @param reason A reason object for this exception; may be null
     */
    public SerialNumberGeneratorSetupException(Throwable reason)
    {
        super(reason);
    }

    /**
     * Constructor
     * 
     * @param msg The message describing the setup exception; may be null
     * @param reason A reason object for this exception; may be null
     */
    public SerialNumberGeneratorSetupException(String msg, Throwable reason)
    {
        // This keeps the underlying failure, for example a NumberFormatException from a numeric
        // property or an error while opening and locking a file.
        super(msg, reason);
    }

}// end public class SerialNumberGeneratorSetupException
