/*
 * Stand-in for the codec library's codec.Base64, which no package registry serves. The work is
 * handed on to java.util.Base64; decoding skips white space anywhere in the input (the protocol
 * passes " <b64>").
 */
package codec;

public class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) throws CorruptedCodeException {
        try {
            return java.util.Base64.getDecoder().decode(data.replaceAll("\\s", ""));
        } catch (IllegalArgumentException ex) {
            throw new CorruptedCodeException("not Base64: " + ex.getMessage());
        }
    }
}
