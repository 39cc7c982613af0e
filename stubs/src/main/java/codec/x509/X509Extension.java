/*
 * Stand-in for the codec library's codec.x509.X509Extension, which no package registry serves:
 * an RFC 5280 Extension (identifier, critical flag, DER value), encoded by BouncyCastle.
 */
package codec.x509;

import codec.asn1.ASN1ObjectIdentifier;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;

public class X509Extension implements ASN1Encodable {
    private final ASN1ObjectIdentifier oid;
    private boolean critical;
    /** The extension's value; subclasses set it as they are filled. */
    protected ASN1Encodable value;

    public X509Extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public ASN1Primitive toASN1Primitive() {
        try {
            return new Extension(oid, critical, value.toASN1Primitive().getEncoded(ASN1Encoding.DER)).toASN1Primitive();
        } catch (IOException ex) {
            throw new IllegalStateException("cannot encode extension " + oid, ex);
        }
    }
}
