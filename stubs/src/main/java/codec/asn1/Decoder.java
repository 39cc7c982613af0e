/*
 * Stand-in for the codec library's codec.asn1.Decoder, which no package registry serves: reads
 * ASN.1 values from a stream.
 */
package codec.asn1;

import java.io.IOException;

public interface Decoder {
    void readOctetString(ASN1OctetString target) throws ASN1Exception, IOException;
}
