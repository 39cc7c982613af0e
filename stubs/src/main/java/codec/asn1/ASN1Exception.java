/*
 * Stand-in for the codec library's codec.asn1.ASN1Exception, which no package registry serves:
 * thrown when ASN.1 data cannot be encoded or decoded.
 */
package codec.asn1;

public class ASN1Exception extends Exception {
    public ASN1Exception(String message) {
        super(message);
    }
}
