/*
 * Stand-in for the codec library's codec.x509.extensions.BasicConstraintsExtension, which no package
 * registry serves: the basicConstraints extension (RFC 5280 4.2.1.9), encoded by BouncyCastle.
 */
package codec.x509.extensions;

import codec.asn1.ASN1ObjectIdentifier;
import codec.x509.X509Extension;

import org.bouncycastle.asn1.x509.BasicConstraints;

public class BasicConstraintsExtension extends X509Extension {
    public BasicConstraintsExtension(boolean cA, boolean critical) {
        super(new ASN1ObjectIdentifier("2.5.29.19"), critical, new BasicConstraints(cA));
    }
}
