/*
 * Stand-in for the codec library's codec.pkcs10.CertificationRequest, which no package registry
 * serves: a PKCS#10 request (RFC 2986) that BouncyCastle parses and encodes. A new request for a
 * key and a name gets its TBS bytes (the CertificationRequestInfo) signed by the caller and the
 * signature set with setSignature; verify() checks the self-signature. get(i) gives the request's
 * three parts: 0 the CertificationRequestInfo, 1 the AlgorithmIdentifier, 2 the signature.
 */
package codec.pkcs10;

import codec.CorruptedCodeException;
import codec.asn1.ASN1Exception;
import codec.x501.BadNameException;
import codec.x501.Name;
import codec.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class CertificationRequest {
    private final CertificationRequestInfo info;
    private AlgorithmIdentifier algorithm;
    private byte[] signature;

    public CertificationRequest(byte[] encoded) throws ASN1Exception {
        try {
            org.bouncycastle.asn1.pkcs.CertificationRequest req = org.bouncycastle.asn1.pkcs.CertificationRequest.getInstance(encoded);
            info = req.getCertificationRequestInfo();
            algorithm = new AlgorithmIdentifier(new DefaultAlgorithmNameFinder().getAlgorithmName(req.getSignatureAlgorithm()));
            signature = req.getSignature().getOctets();
        } catch (RuntimeException | NoSuchAlgorithmException ex) {
            throw new ASN1Exception("not a PKCS#10 request: " + ex.getMessage());
        }
    }

    public CertificationRequest(InputStream in) throws ASN1Exception, IOException {
        this(new ASN1InputStream(in).readObject().getEncoded(ASN1Encoding.DER));
    }

    public CertificationRequest(PublicKey key, Name subject) throws ASN1Exception, InvalidKeyException {
        if (key == null || key.getEncoded() == null) {
            throw new InvalidKeyException("no encodable public key");
        }
        info = new CertificationRequestInfo(X500Name.getInstance(subject),
                SubjectPublicKeyInfo.getInstance(key.getEncoded()), new DERSet());
    }

    public Object get(int index) {
        return index == 0 ? info : index == 1 ? algorithm : index == 2 ? getSignature() : null;
    }

    public byte[] getTBS() throws CorruptedCodeException {
        try {
            return info.getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new CorruptedCodeException(ex.getMessage());
        }
    }

    public byte[] getSignature() {
        return signature == null ? null : signature.clone();
    }

    public void setSignature(byte[] signature, AlgorithmIdentifier algorithm) {
        this.signature = signature.clone();
        this.algorithm = algorithm;
    }

    public byte[] getEncoded() throws ASN1Exception {
        if (signature == null) {
            throw new ASN1Exception("the request is not signed");
        }
        try {
            return new org.bouncycastle.asn1.pkcs.CertificationRequest(info,
                    org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(algorithm),
                    new DERBitString(signature)).getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new ASN1Exception(ex.getMessage());
        }
    }

    /** Throws SignatureException unless the request is signed with the key it holds. */
    public void verify() throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        if (signature == null) {
            throw new SignatureException("the request is not signed");
        }
        Signature sig = Signature.getInstance(algorithm.getAlgorithmName());
        sig.initVerify(getPublicKey());
        try {
            sig.update(getTBS());
        } catch (CorruptedCodeException ex) {
            throw new SignatureException(ex.getMessage());
        }
        if (!sig.verify(signature)) {
            throw new SignatureException("the request's signature does not verify with its key");
        }
    }

    public Principal getSubjectDN() {
        try {
            return new Name(new X500Principal(info.getSubject().getEncoded(ASN1Encoding.DER)).getName());
        } catch (IOException | BadNameException ex) {
            throw new IllegalStateException("bad subject in request", ex);
        }
    }

    public PublicKey getPublicKey() {
        try {
            return new JcaPEMKeyConverter().getPublicKey(info.getSubjectPublicKeyInfo());
        } catch (PEMException ex) {
            throw new IllegalStateException("cannot decode the request's key", ex);
        }
    }
}
