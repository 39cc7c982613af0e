/*
 * Stand-in for the codec library's codec.asn1.ASN1Sequence, which no package registry serves:
 * a list of ASN.1 values that encodes as a SEQUENCE through BouncyCastle.
 */
package codec.asn1;

import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class ASN1Sequence extends ArrayList<Object> implements ASN1Encodable {
    public ASN1Sequence() {
    }

    public ASN1Sequence(int capacity) {
        super(capacity);
    }

    public ASN1Primitive toASN1Primitive() {
        return new DERSequence(toArray(new ASN1Encodable[size()]));
    }
}
