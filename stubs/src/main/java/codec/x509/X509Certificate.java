/*
 * Stand-in for the codec library's codec.x509.X509Certificate, which no package registry serves.
 * A certificate is filled field by field, getTBSCertificate(AlgorithmIdentifier) gives the DER
 * TBSCertificate to sign, and setSignature completes it: BouncyCastle encodes the certificate and
 * the JDK's CertificateFactory parses it, and from then on every getter reads that parsed
 * certificate. The (byte[]) constructor parses an encoded certificate the same way.
 */
package codec.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public class X509Certificate extends java.security.cert.X509Certificate {
    private final V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
    private final List<Extension> extensions = new ArrayList<Extension>();
    private TBSCertificate tbsCertificate;
    private AlgorithmIdentifier signatureAlgorithm;
    /** The parsed certificate, once it is complete. */
    private java.security.cert.X509Certificate cert;

    public X509Certificate() {
    }

    public X509Certificate(byte[] encoded) throws CertificateException {
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    public void addExtension(X509Extension ext) throws CertificateEncodingException {
        try {
            extensions.add(Extension.getInstance(ext.toASN1Primitive()));
        } catch (IllegalStateException ex) {
            throw new CertificateEncodingException(ex.getMessage());
        }
    }

    public void setSubjectDN(Principal dn) {
        tbs.setSubject(toX500Name(dn));
    }

    public void setIssuerDN(Principal dn) {
        tbs.setIssuer(toX500Name(dn));
    }

    public void setSubjectPublicKey(PublicKey key) {
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
    }

    public void setSerialNumber(BigInteger serial) {
        tbs.setSerialNumber(new ASN1Integer(serial));
    }

    public void setNotBefore(Calendar date) {
        tbs.setStartDate(new Time(date.getTime()));
    }

    public void setNotAfter(Calendar date) {
        tbs.setEndDate(new Time(date.getTime()));
    }

    public void setSignatureAlgorithm(AlgorithmIdentifier alg) {
        signatureAlgorithm = alg;
    }

    /** The DER TBSCertificate, with alg as its signature algorithm. */
    public byte[] getTBSCertificate(AlgorithmIdentifier alg) throws CertificateEncodingException {
        tbs.setSignature(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(alg));
        if (!extensions.isEmpty()) {
            tbs.setExtensions(new Extensions(extensions.toArray(new Extension[extensions.size()])));
        }
        try {
            tbsCertificate = tbs.generateTBSCertificate();
            return tbsCertificate.getEncoded(ASN1Encoding.DER);
        } catch (IllegalStateException | IOException ex) {
            throw new CertificateEncodingException("incomplete certificate: " + ex.getMessage());
        }
    }

    public void setSignature(byte[] signature) throws CertificateException {
        if (tbsCertificate == null) {
            getTBSCertificate(signatureAlgorithm);
        }
        try {
            byte[] der = new DERSequence(new ASN1Encodable[] { tbsCertificate, signatureAlgorithm,
                    new DERBitString(signature) }).getEncoded(ASN1Encoding.DER);
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (IOException ex) {
            throw new CertificateEncodingException(ex.getMessage());
        }
    }

    private static X500Name toX500Name(Principal dn) {
        if (dn instanceof ASN1Encodable) {
            return X500Name.getInstance(dn);
        }
        X500Principal p = dn instanceof X500Principal ? (X500Principal) dn : new X500Principal(dn.getName());
        return X500Name.getInstance(p.getEncoded());
    }

    private java.security.cert.X509Certificate cert() {
        if (cert == null) {
            throw new IllegalStateException("certificate is not signed yet");
        }
        return cert;
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert().checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert().checkValidity(date);
    }

    public int getVersion() {
        return cert().getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert().getSerialNumber();
    }

    public Principal getIssuerDN() {
        return cert().getIssuerDN();
    }

    public Principal getSubjectDN() {
        return cert().getSubjectDN();
    }

    public X500Principal getIssuerX500Principal() {
        return cert().getIssuerX500Principal();
    }

    public X500Principal getSubjectX500Principal() {
        return cert().getSubjectX500Principal();
    }

    public Date getNotBefore() {
        return cert().getNotBefore();
    }

    public Date getNotAfter() {
        return cert().getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert().getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert().getSignature();
    }

    public String getSigAlgName() {
        return cert().getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert().getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert().getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert().getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert().getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert().getKeyUsage();
    }

    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return cert().getExtendedKeyUsage();
    }

    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return cert().getSubjectAlternativeNames();
    }

    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return cert().getIssuerAlternativeNames();
    }

    public int getBasicConstraints() {
        return cert().getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert().getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert().verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert().verify(key, sigProvider);
    }

    public String toString() {
        return cert == null ? "unsigned certificate" : cert.toString();
    }

    public PublicKey getPublicKey() {
        return cert().getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert().hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert().getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert().getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return cert().getExtensionValue(oid);
    }
}
