/*
 * Checked exception for signing and validation failures, with an identifying prefix added to each
 * message.
 */
package net.melrotec.edugain.validation;

public class ValidationException extends Exception {

    public static final long serialVersionUID = 1L;
    
    public ValidationException(String message) {
        super("eduGAINValException: "+message);
    }

}
