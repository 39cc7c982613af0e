package edu.raltetro.sasl_ca.asn1;

import codec.asn1.ASN1ObjectIdentifier;
import codec.asn1.ASN1Sequence;
import codec.x509.GeneralName;
import codec.x509.X509Extension;

/**
 * Builds a non-critical subject information access extension from method and location pairs.
 */
public class SubjectInformationAccessGenerator {
	/**
	 * Declared as a static nested class, so an instance needs no enclosing generator object.
	 */
	public static class AccessDescription {
		private ASN1ObjectIdentifier accessMethod;
		private GeneralName accessLocation;
		/**
		 * Class containing access descriptors. Null components are allowed as we do not want to force them on object creation.
		 * Descriptors with a null component are skipped when generating a subject information access extension. 
		 * @param accessMethod
		 * @param accessLocation
		 */
		public AccessDescription(ASN1ObjectIdentifier accessMethod, GeneralName accessLocation) {
			this.accessMethod = accessMethod;
			this.accessLocation = accessLocation;
		}
		public ASN1ObjectIdentifier getAccessMethod() {
			return accessMethod;
		}
		public GeneralName getAccessLocation() {
			return accessLocation;
		}
	}
	
	private SubjectInformationAccessGenerator() {}
	
	/**
	 * An entry is dropped if its method or its location is null, so the result can hold fewer
	 * pairs than given, or none. Returns null if the extension cannot be built, because the
	 * exception is swallowed.
	 */
	public static X509Extension getSubjectInformationAccessExtension(AccessDescription accessDescriptors[]) {
		// The array length is only an initial capacity; a null array throws here.
		ASN1Sequence seq = new ASN1Sequence(accessDescriptors.length);
		for (AccessDescription ad : accessDescriptors) {
			ASN1ObjectIdentifier accessMethod = ad.getAccessMethod();
			GeneralName accessLocation = ad.getAccessLocation();
			if (accessMethod!=null&&accessLocation!=null) {
				ASN1Sequence s = new ASN1Sequence();
				s.add(accessMethod);
				s.add(accessLocation);
				seq.add(s);
			}
		}
		X509Extension ext = null;
		try {
			ext = new X509Extension(OIDs.SubjectInformationAccessOID, false, seq);
		} catch (Exception ex) {}
		return ext;
	}
}
