/*
 * Stand-in for the codec library's codec.x501.Name, which no package registry serves: a
 * distinguished name, parsed and printed in RFC 2253 form by javax.security.auth.x500.X500Principal,
 * and encoded as BouncyCastle's X500Name.
 */
package codec.x501;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;

public class Name implements Principal, ASN1Encodable {
    private final X500Principal principal;

    public Name(String name) throws BadNameException {
        try {
            principal = new X500Principal(name);
        } catch (IllegalArgumentException ex) {
            throw new BadNameException("bad name \"" + name + "\": " + ex.getMessage());
        }
    }

    public String getName() {
        return principal.getName();
    }

    public String toString() {
        return getName();
    }

    public ASN1Primitive toASN1Primitive() {
        return X500Name.getInstance(principal.getEncoded()).toASN1Primitive();
    }
}
