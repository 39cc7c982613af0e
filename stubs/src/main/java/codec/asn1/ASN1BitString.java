/*
 * Stand-in for the codec library's codec.asn1.ASN1BitString, which no package registry serves:
 * a named BIT STRING (bit 0 first), DER-encoded by BouncyCastle without trailing zero bits.
 */
package codec.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

public class ASN1BitString implements ASN1Encodable {
    private final DERBitString value;

    public ASN1BitString(boolean[] bits) {
        int last = bits.length - 1;
        while (last >= 0 && !bits[last]) {
            last--;
        }
        byte[] bytes = new byte[last / 8 + 1];
        for (int i = 0; i <= last; i++) {
            if (bits[i]) {
                bytes[i / 8] |= 0x80 >>> (i % 8);
            }
        }
        value = last < 0 ? new DERBitString(new byte[0], 0) : new DERBitString(bytes, 7 - last % 8);
    }

    public ASN1Primitive toASN1Primitive() {
        return value;
    }
}
