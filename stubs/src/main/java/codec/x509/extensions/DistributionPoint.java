/*
 * Stand-in for the codec library's codec.x509.extensions.DistributionPoint, which no package
 * registry serves: one CRL DistributionPoint (RFC 5280 4.2.1.13) holding full names, encoded by
 * BouncyCastle.
 */
package codec.x509.extensions;

import codec.x509.GeneralName;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class DistributionPoint implements ASN1Encodable {
    private final List<org.bouncycastle.asn1.x509.GeneralName> names = new ArrayList<org.bouncycastle.asn1.x509.GeneralName>();

    public void addDistributionPointName(GeneralName name) {
        names.add(org.bouncycastle.asn1.x509.GeneralName.getInstance(name));
    }

    public ASN1Primitive toASN1Primitive() {
        GeneralNames fullName = new GeneralNames(names.toArray(new org.bouncycastle.asn1.x509.GeneralName[names.size()]));
        return new org.bouncycastle.asn1.x509.DistributionPoint(new DistributionPointName(fullName), null, null).toASN1Primitive();
    }
}
