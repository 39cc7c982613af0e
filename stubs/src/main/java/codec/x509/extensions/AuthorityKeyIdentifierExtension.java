/*
 * Stand-in for the codec library's codec.x509.extensions.AuthorityKeyIdentifierExtension, which no package
 * registry serves: the authorityKeyIdentifier extension (RFC 5280 4.2.1.1), encoded by BouncyCastle.
 */
package codec.x509.extensions;

import codec.asn1.ASN1ObjectIdentifier;
import codec.x509.X509Extension;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;

public class AuthorityKeyIdentifierExtension extends X509Extension {
    public AuthorityKeyIdentifierExtension() {
        super(new ASN1ObjectIdentifier("2.5.29.35"), false, null);
    }

    public void setKeyIdentifier(byte[] keyId) {
        value = new AuthorityKeyIdentifier(keyId);
    }
}
