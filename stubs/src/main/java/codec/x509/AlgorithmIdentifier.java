/*
 * Stand-in for the codec library's codec.x509.AlgorithmIdentifier, which no package registry
 * serves: a signature algorithm named as in the JCA (e.g. SHA256withRSA), whose identifier
 * BouncyCastle finds.
 */
package codec.x509;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class AlgorithmIdentifier implements ASN1Encodable {
    private final org.bouncycastle.asn1.x509.AlgorithmIdentifier id;

    public AlgorithmIdentifier(String algorithmName) throws NoSuchAlgorithmException {
        try {
            id = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithmName);
        } catch (IllegalArgumentException ex) {
            throw new NoSuchAlgorithmException(ex.getMessage());
        }
    }

    public String getAlgorithmName() {
        return new DefaultAlgorithmNameFinder().getAlgorithmName(id);
    }

    public ASN1Primitive toASN1Primitive() {
        return id.toASN1Primitive();
    }
}
