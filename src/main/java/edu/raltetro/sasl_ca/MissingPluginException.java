package edu.raltetro.sasl_ca;

/**
 * Signals an attribute to fetch that the attribute resolver has no definition for.
 */
public class MissingPluginException extends Exception
{

    /**
     * Checked, so callers that fetch attributes must handle or declare it.
     */
    public MissingPluginException(String msg)
    {
        super(msg);
    }
}
