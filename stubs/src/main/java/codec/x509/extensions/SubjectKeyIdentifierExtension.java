/*
 * Stand-in for the codec library's codec.x509.extensions.SubjectKeyIdentifierExtension, which no package
 * registry serves: the subjectKeyIdentifier extension (RFC 5280 4.2.1.2), encoded by BouncyCastle.
 */
package codec.x509.extensions;

import codec.asn1.ASN1ObjectIdentifier;
import codec.x509.X509Extension;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class SubjectKeyIdentifierExtension extends X509Extension {
    public SubjectKeyIdentifierExtension() {
        super(new ASN1ObjectIdentifier("2.5.29.14"), false, null);
    }

    public void setKeyIdentifier(byte[] keyId) {
        value = new SubjectKeyIdentifier(keyId);
    }
}
