/*
 * Stand-in for the codec library's codec.asn1.ASN1OctetString, which no package registry
 * serves: an OCTET STRING that a Decoder fills.
 */
package codec.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class ASN1OctetString implements ASN1Encodable {
    byte[] octets = new byte[0];

    public byte[] getByteArray() {
        return octets.clone();
    }

    public ASN1Primitive toASN1Primitive() {
        return new DEROctetString(octets);
    }
}
