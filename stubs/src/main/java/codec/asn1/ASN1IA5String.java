/*
 * Stand-in for the codec library's codec.asn1.ASN1IA5String, which no package registry serves:
 * an IA5String, encoded by BouncyCastle.
 */
package codec.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;

public class ASN1IA5String implements ASN1Encodable {
    private final DERIA5String value;

    public ASN1IA5String(String s) {
        value = new DERIA5String(s);
    }

    public ASN1Primitive toASN1Primitive() {
        return value;
    }

    public String toString() {
        return value.getString();
    }
}
