package edu.raltetro.sasl_ca.serial;

/**
 * This exception indicates an internal failure of the {@link SerialNumberGenerator}.
 */
@SuppressWarnings("serial")
public class SerialNumberGeneratorException extends Exception
{

    /**
     * Constructor
     */
    public SerialNumberGeneratorException()
    {
        super();
    }

    /**
     * Constructor
     * 
     * @param s message string
     */
    public SerialNumberGeneratorException(String s)
    {
        super(s);
    }

    /**
     * Constructor
     * 
     * @param s message string
     * @param t the reason object
     */
    public SerialNumberGeneratorException(String s, Throwable t)
    {
        // Generators use this form to wrap I/O and range failures while keeping the original
        // cause.
        super(s, t);
    }

    /**
     * Constructor
     * 
     * @param t the reason object
     */
    public SerialNumberGeneratorException(Throwable t)
    {
        super(t);
    }

} // end public class SerialNumberGeneratorException extends Exception
