/*
 * Produces non-critical issuerAltName extensions in two ways. The instance method takes the
 * general names that the inherited buildAltNames assembles from a DN string, resolved attributes,
 * IP addresses and DNS names. The static methods instead copy the subject alternative names of a
 * certificate, or of a collection shaped like the result of getSubjectAlternativeNames, into
 * issuer alternative names. In both cases the names are gathered into an ASN1Sequence and wrapped
 * with OIDs.IssuerAltNameOID. Any failure while wrapping is logged and rethrown as
 * AltNameException.
 */
package edu.raltetro.sasl_ca.asn1;

import codec.asn1.ASN1IA5String;
import codec.asn1.ASN1Sequence;
import codec.x501.BadNameException;
import codec.x501.Name;
import codec.x509.GeneralName;
import codec.x509.X509Extension;

import java.net.InetAddress;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IssuerAltNameGenerator extends AltNameGenerator {
  /*
   * Turns the direct, officer description strings into an issuerAltName
   * extension.  The information within the distinguished names tends
   * to be too terse, while most applications tend to understand the
   * directoryName only in terms of zzzz=aaaaaa .  This makes it hard
   * for the user to visually identify a certificate.
   */
  
  private static final Logger logger = Logger.getLogger(IssuerAltNameGenerator.class);
  
  /**
   * These are the GeneralName choice numbers that X509Certificate.getSubjectAlternativeNames puts
   * first in each entry.
   */
  private static final int OTHERNAME = 0, RFC822NAME = 1, DNSNAME = 2, X400ADDRESS = 3,
    DIRECTORYNAME = 4, EDIPARTYNAME = 5, URINAME = 6, IPADDRESSNAME = 7,
    REGISTEREDID = 8;
  
  
  /**
   * Passes the settings to the base class, which rejects a null rfc822NameValue or uriValue with
   * IllegalArgumentException.
   */
  public IssuerAltNameGenerator(boolean fetchRfc822Name,
    boolean fetchURI, String rfc822NameValue, String uriValue)
    throws IllegalArgumentException {
    super(fetchRfc822Name, fetchURI, rfc822NameValue, uriValue);
  }
  
  public X509Extension getIssuerAltName(String DNstring, Map<String, String[]> resolvedAttributes,
    InetAddress[] ipAddresses, String[] dnsNames) throws AltNameException {
    ASN1Sequence altNames = super.buildAltNames(DNstring, resolvedAttributes, ipAddresses, dnsNames);
    
    try  {
      X509Extension issuerAltName = new X509Extension(OIDs.IssuerAltNameOID, false, altNames);
      return issuerAltName;
    } catch (Exception ex) {
      logger.error("Unable to build IssuerAltName extension", ex);
      throw new AltNameException("Error building issuerAltName", ex);
    }
  }
  
  public static X509Extension convertSubjectAltName(X509Certificate certificate)
    throws IllegalArgumentException, AltNameException, CertificateParsingException {
    if(certificate == null) {
      throw new IllegalArgumentException("certificate is null");
    }
    
    // getSubjectAlternativeNames returns null when the certificate has no subjectAltName
    // extension, and the overload below rejects that with IllegalArgumentException.
    return convertSubjectAltName(certificate.getSubjectAlternativeNames());
  }
  
  public static X509Extension convertSubjectAltName(Collection<List<?>> subjectAltNames)
    throws IllegalArgumentException, AltNameException {
    if(subjectAltNames == null) {
      throw new IllegalArgumentException("subjectAltNames is null");
    }
    
    ASN1Sequence issuerAltNames = new ASN1Sequence();
    for (List altName: subjectAltNames) {
      // Each entry is a two-element list: the Integer type code, then the value, which is a String
      // for each of the four handled types.
      int type = (Integer) altName.get(0);
      Object value = altName.get(1);
      switch(type) {
        case RFC822NAME: {
          GeneralName mailGN = new GeneralName();
          mailGN.setRfc822Name(new ASN1IA5String((String)value));
          issuerAltNames.add(mailGN);
          logger.info("Added IssuerAltName: (RFC-822) " + (String)value);
          break;
        }
          
        case DIRECTORYNAME: {
          try  {
            GeneralName dnGN = new GeneralName();
            // A directory name that Name cannot parse is logged and skipped rather than failing
            // the whole conversion.
            dnGN.setDirectoryName(new Name((String)value));
            issuerAltNames.add(dnGN);
            logger.info("Added IssuerAltName: (DIRECTORY) " + (String)value);
          } catch (BadNameException ex) {
            logger.error("Unable to add Directory Name to SubjectAltName: " + (String)value);
          }
          break;
        }
          
        case DNSNAME: {
          GeneralName dnsGN = new GeneralName();
          dnsGN.setDNSName(new ASN1IA5String((String) value));
          issuerAltNames.add(dnsGN);
          logger.info("Added IssuerAltName: (DNS) " + (String)value);
          break;
        }
          
        case URINAME: {
          GeneralName uriGN = new GeneralName();
          uriGN.setUniformResourceIdentifier(new ASN1IA5String((String)value));
          issuerAltNames.add(uriGN);
          logger.info("Added IssuerAltName: (URI) " + (String)value);
          break;
        }
          
        // Other types, such as IP addresses, otherName and registeredID, are dropped without
        // logging, so they never appear among the issuer names.
        default: {
          break;
        }
      }
    }
    
    // An empty input reaches this step with an empty sequence.
    try {
      X509Extension issuerAltName = new X509Extension(OIDs.IssuerAltNameOID, false, issuerAltNames);
      return issuerAltName;
    } catch (Exception ex) {
      logger.error("Unable to build IssuerAltName extension: " + ex);
      throw new AltNameException("Error building issuerAltName", ex);
    }
  }
}
