/*
 * Stand-in for the codec library's codec.asn1.ASN1ObjectIdentifier, which no package registry
 * serves: BouncyCastle's OBJECT IDENTIFIER; toString gives the dotted form.
 */
package codec.asn1;

public class ASN1ObjectIdentifier extends org.bouncycastle.asn1.ASN1ObjectIdentifier {
    public ASN1ObjectIdentifier(String dotted) {
        super(dotted);
    }
}
