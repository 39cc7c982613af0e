/*
 * Stand-in for the codec library's codec.x509.extensions.ExtendedKeyUsageExtension, which no package
 * registry serves: the extKeyUsage extension (RFC 5280 4.2.1.12), encoded by BouncyCastle.
 */
package codec.x509.extensions;

import codec.asn1.ASN1ObjectIdentifier;
import codec.x509.X509Extension;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

public class ExtendedKeyUsageExtension extends X509Extension {
    public static final ASN1ObjectIdentifier id_kp_serverAuth = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.1");
    public static final ASN1ObjectIdentifier id_kp_timeStamping = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.8");

    private final ASN1EncodableVector purposes = new ASN1EncodableVector();

    public ExtendedKeyUsageExtension() {
        super(new ASN1ObjectIdentifier("2.5.29.37"), false, new DERSequence());
    }

    public void addPurpose(ASN1ObjectIdentifier purpose) {
        purposes.add(purpose);
        value = new DERSequence(purposes);
    }
}
