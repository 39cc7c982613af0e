/*
 * Stand-in for the codec library's codec.asn1.DERDecoder, which no package registry serves:
 * reads DER values from a stream with BouncyCastle's ASN1InputStream.
 */
package codec.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

public class DERDecoder implements Decoder {
    private final ASN1InputStream in;

    public DERDecoder(InputStream in) {
        this.in = new ASN1InputStream(in);
    }

    public void readOctetString(ASN1OctetString target) throws ASN1Exception, IOException {
        ASN1Primitive p = in.readObject();
        if (!(p instanceof org.bouncycastle.asn1.ASN1OctetString)) {
            throw new ASN1Exception("expected an OCTET STRING, read " + p);
        }
        target.octets = ((org.bouncycastle.asn1.ASN1OctetString) p).getOctets();
    }
}
