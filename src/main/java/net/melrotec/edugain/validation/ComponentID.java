package net.melrotec.edugain.validation;

/**
 * identifies a component by its namespace, URN and values
 */
public interface ComponentID {

    /**
     * Only the getters are declared here, so implementations decide how namespace, URN and values
     * are filled.
     */
    public String getNameSpace();

    public String getURN();

    public String[] getValues();

    public String toString();

}//ComponentID
