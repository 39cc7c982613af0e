/*
 * Stand-in for the codec library's codec.x509.extensions.CRLDistributionPointsExtension, which no package
 * registry serves: the cRLDistributionPoints extension (RFC 5280 4.2.1.13), encoded by
 * BouncyCastle.
 */
package codec.x509.extensions;

import codec.asn1.ASN1ObjectIdentifier;
import codec.x509.X509Extension;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

public class CRLDistributionPointsExtension extends X509Extension {
    private final ASN1EncodableVector points = new ASN1EncodableVector();

    public CRLDistributionPointsExtension() {
        super(new ASN1ObjectIdentifier("2.5.29.31"), false, new DERSequence());
    }

    public void addCRLDistributionPoint(DistributionPoint dp) {
        points.add(dp);
        value = new DERSequence(points);
    }
}
