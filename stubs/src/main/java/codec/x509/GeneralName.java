/*
 * Stand-in for the codec library's codec.x509.GeneralName, which no package registry serves:
 * one RFC 5280 GeneralName, encoded by BouncyCastle.
 */
package codec.x509;

import codec.asn1.ASN1IA5String;
import codec.x501.Name;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;

public class GeneralName implements ASN1Encodable {
    private org.bouncycastle.asn1.x509.GeneralName name;

    public void setDirectoryName(Name dn) {
        name = new org.bouncycastle.asn1.x509.GeneralName(X500Name.getInstance(dn.toASN1Primitive()));
    }

    public void setRfc822Name(ASN1IA5String s) {
        name = new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.rfc822Name, s);
    }

    public void setUniformResourceIdentifier(ASN1IA5String s) {
        name = new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier, s);
    }

    public void setIPAddress(byte[] address) {
        name = new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.iPAddress, new DEROctetString(address));
    }

    public void setDNSName(ASN1IA5String s) {
        name = new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.dNSName, s);
    }

    public ASN1Primitive toASN1Primitive() {
        return name.toASN1Primitive();
    }

    public String toString() {
        return String.valueOf(name);
    }
}
