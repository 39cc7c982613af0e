/*
 * Stand-in for the codec library's codec.CorruptedCodeException, which no package registry
 * serves: thrown when encoded data cannot be decoded.
 */
package codec;

public class CorruptedCodeException extends Exception {
    public CorruptedCodeException(String message) {
        super(message);
    }
}
