/*
 * Stand-in for the codec library's codec.x509.extensions.CertificatePoliciesExtension, which no package
 * registry serves: the certificatePolicies extension (RFC 5280 4.2.1.4), with an optional CPS
 * pointer qualifier, encoded by BouncyCastle.
 */
package codec.x509.extensions;

import codec.asn1.ASN1IA5String;
import codec.asn1.ASN1ObjectIdentifier;
import codec.x509.X509Extension;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;

public class CertificatePoliciesExtension extends X509Extension {
    private final ASN1EncodableVector policies = new ASN1EncodableVector();

    public CertificatePoliciesExtension() {
        super(new ASN1ObjectIdentifier("2.5.29.32"), false, new DERSequence());
    }

    public void addPolicyInformationCPS(ASN1ObjectIdentifier policy, ASN1IA5String cps) {
        policies.add(new PolicyInformation(policy, new DERSequence(new PolicyQualifierInfo(cps.toString()))));
        value = new DERSequence(policies);
    }

    public void addPolicyInformation(ASN1ObjectIdentifier policy) {
        policies.add(new PolicyInformation(policy));
        value = new DERSequence(policies);
    }
}
