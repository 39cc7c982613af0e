package edu.raltetro.sasl_ca.asn1;

import codec.asn1.ASN1ObjectIdentifier;

/**
 * Holds the object identifiers used when building X.509 extensions; every member is a shared
 * static constant, so callers must not mutate them.
 */
public class OIDs {
	//this class is not instantiable
	private OIDs() {}
	
	//X.509v3 extension key usage X.509v3 sect: 4.2.1.3 RFC3280  
	public final static ASN1ObjectIdentifier KeyUsageOID = new ASN1ObjectIdentifier("2.5.29.15");
	//X.509v3 extension subject alt name X.509v3 sect: 4.2.1.7 RFC3280
	public final static ASN1ObjectIdentifier SubjectAltNameOID = new ASN1ObjectIdentifier("2.5.29.17");
	//X.509v3 extension issuer alt name X.509v3 sect: 4.2.1.8 RFC3280
	public final static ASN1ObjectIdentifier IssuerAltNameOID = new ASN1ObjectIdentifier("2.5.29.18");	
	//X.509v3 extended key usage oid (server auth) X.509v3 sect: 4.2.1.13 RFC3280
	public final static ASN1ObjectIdentifier ExtendedKeyUsageServerAuthOID = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.1");	
	//X.509v3 extended key usage oid (client auth) X.509v3 sect: 4.2.1.13 RFC3280
	public final static ASN1ObjectIdentifier ExtendedKeyUsageClientAuthOID = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.2");	
	//X.509v3 extended key usage oid (code signing) X.509v3 sect: 4.2.1.13 RFC3280
	public final static ASN1ObjectIdentifier ExtendedKeyUsageCodeSigningOID = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.3");	
	//X.509v3 extended key usage oid (email protection) X.509v3 sect: 4.2.1.13 RFC3280
	public final static ASN1ObjectIdentifier ExtendedKeyUsageEmailProtectionOID = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.4");	
	//X.509v3 extended key usage oid (IPSec end system) X.509v3 sect: 4.2.1.13 RFC3280
	public final static ASN1ObjectIdentifier ExtendedKeyUsageIPSecEndSystemOID = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.5");	
	//X.509v3 extended key usage oid (IPSec tunnel) X.509v3 sect: 4.2.1.13 RFC3280
	public final static ASN1ObjectIdentifier ExtendedKeyUsageIPSecTunnelOID = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.6");	
	//X.509v3 extended key usage oid (IPSec user) X.509v3 sect: 4.2.1.13 RFC3280
	public final static ASN1ObjectIdentifier ExtendedKeyUsageIPSecUserOID = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.7");	
	//X.509v3 extended key usage oid (timestamping) X.509v3 sect: 4.2.1.13 RFC3280
	public final static ASN1ObjectIdentifier ExtendedKeyUsageTimestampingOID = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.8");	
	//X.509v3 extended key usage oid (OCSP signing) X.509v3 sect: 4.2.1.13 RFC3280
	public final static ASN1ObjectIdentifier ExtendedKeyUsageOCSPSigningOID = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.9");
	//X.509v3 extension subject key identifier X.509v3 sect: 4.2.1.2 RFC3280
	public final static ASN1ObjectIdentifier SubjectKeyIdentifierOID = new ASN1ObjectIdentifier("2.5.29.14");
	//X.509v3 extension authority key identifier X.509v3 sect: 4.2.1.1 RFC3280
	public final static ASN1ObjectIdentifier AuthorityKeyIdentifierOID = new ASN1ObjectIdentifier("2.5.29.35");
	//X.509v3 extension subject information access X.509v3 sect: 4.2.2.2 RFC3280
	public final static ASN1ObjectIdentifier SubjectInformationAccessOID = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.1.11");
}
