/*
 * Stand-in for the codec library's codec.x501.BadNameException, which no package registry
 * serves: thrown for a distinguished name that does not parse.
 */
package codec.x501;

public class BadNameException extends Exception {
    public BadNameException(String message) {
        super(message);
    }
}
