package edu.raltetro.sasl_ca.asn1;

import codec.asn1.ASN1IA5String;
import codec.asn1.ASN1Sequence;
import codec.x501.BadNameException;
import codec.x501.Name;
import codec.x509.GeneralName;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Turns the direct, officer description strings into an issuerAltName
 * extension and subjectAltName extension.  The information within the
 * distinguished names tends to be too terse, while most applications
 * tend to understand the directoryName only in terms of
 * zzzz=aaaaaa .  This makes it hard for the user to visually
 * identify a certificate.
 */

class AltNameGenerator {
  // The fetchRfc822Name variable indicates whether the rfc822Name
  // should be used as a constant value or whether the rfc822NameValue
  // should be looked up in the resolvedAttributes Map to obtain
  // zero, one, or more values.
  protected boolean fetchRfc822Name, fetchURI;
  
  protected String rfc822NameValue;
  protected String uriValue;
  
  private static final Logger logger =
    Logger.getLogger(AltNameGenerator.class);
  
  public
  AltNameGenerator(boolean fetchRfc822Name, boolean fetchURI, String rfc822NameValue, String uriNameValue)
    throws IllegalArgumentException
  {
    if(rfc822NameValue == null) {
      throw new IllegalArgumentException("rfc822NameValue is null");
    }
    
    if(uriNameValue == null) {
      throw new IllegalArgumentException("uriValue is null");
    }
    
    this.fetchRfc822Name = fetchRfc822Name;
    this.fetchURI = fetchURI;
    this.rfc822NameValue = rfc822NameValue;
    this.uriValue = uriNameValue;
  }
  
  /**
   * Builds the GeneralNames for the DN, e-mail, URI, IP and DNS entries, in that order; any null
   * or blank input just leaves its entries out.
   */
  protected ASN1Sequence buildAltNames(String DNstring, Map<String, String[]> resolvedAttributes,
    InetAddress[] ipAddresses, String[] dnsNames) {
    
    ASN1Sequence altNames = new ASN1Sequence();
    
    // add the dn GeneralName
    if(DNstring != null && DNstring.trim().length() > 0) {
      try {
        GeneralName dnGN = new GeneralName();
        dnGN.setDirectoryName(new Name(DNstring.trim()));
        altNames.add(dnGN);
      } catch(BadNameException bnEx) {
        // A DN that does not parse is logged and skipped, not thrown.
        logger.info("Error constructing Name object from DN string: " + DNstring, bnEx);
      }
    }
    
    // add the email GeneralName
    if(resolvedAttributes != null) {
      if(fetchRfc822Name) {
        String[] emailAttributes = resolvedAttributes.get(rfc822NameValue);
        if(emailAttributes != null) {
          for(String s : emailAttributes) {
            if(s != null) {
              logger.debug("adding email AltName "    + s.trim());
              altNames.add(makeRfc822Name(new ASN1IA5String(s.trim())));
            }
          }
        }
      } else {
        logger.debug("adding email AltName: " + rfc822NameValue);
        altNames.add(makeRfc822Name(new ASN1IA5String(rfc822NameValue)));
      }
      
      // Add the URI GeneralName
      if(fetchURI) {
        String[] urlAttributes = resolvedAttributes.get(uriValue);
        if(urlAttributes != null) {
          for(String s : urlAttributes) {
            if(s != null) {
              logger.debug("adding URI AltName: " + s.trim());
              altNames.add(makeURLName(new ASN1IA5String(s.trim())));
            }
          }
        }
      } else {
        logger.debug("adding URI AltName: "+ uriValue);
        altNames.add(makeURLName(new ASN1IA5String(uriValue)));
      }
    } // end resolvedAttributes != null

// add ip GeneralName's, if any
if(ipAddresses != null) {
  // The set drops duplicate addresses, so iteration order is not the input order.
  Set<InetAddress> addrs = new HashSet<InetAddress>();
  for (InetAddress address : ipAddresses) {
	addrs.add(address);
  }
  for(InetAddress address : addrs) {
    if(address != null) {
      logger.debug("adding IP address: " + address.getHostAddress());
      GeneralName ipGN = new GeneralName();
      
      // The address alone: four bytes for IPv4, sixteen for IPv6
      ipGN.setIPAddress(address.getAddress());
      logger.debug("adding IP AltName: " + address);
      altNames.add(ipGN);
    }
  }
}
else {
  logger.debug("ipAddresses is null, so not adding ipAddress GeneralName(s).");
}

// add DNS GeneralName's, if any
if(dnsNames != null) {
  // Duplicate host names collapse to one entry.
  Set<String> hosts = new HashSet<String>();
  for (String host : dnsNames) {
	hosts.add(host);
  }
  for(String name : hosts) {
    // Only a single-space entry is skipped; a null element would throw here.
    if( !name.equals(" ") ) {
      logger.debug("adding dnsname : " + name);
      GeneralName dnsGN = new GeneralName();
      dnsGN.setDNSName(new ASN1IA5String(name));
      altNames.add(dnsGN);
    }
  }
}
else {
  logger.debug("dnsNames is null, so not adding DNS GeneralName(s)");
}

return altNames;
}

/**
 * Wraps the value as an rfc822Name GeneralName; null is rejected.
 */
private GeneralName makeRfc822Name(ASN1IA5String value)
  throws IllegalArgumentException {
  
  if(value == null) {
    throw new IllegalArgumentException("value is null");
  }
  
  GeneralName emailGN = new GeneralName();
  emailGN.setRfc822Name(value);
  
  return emailGN;
}

/**
 * Wraps the value as a URI GeneralName; null is rejected.
 */
private GeneralName makeURLName(ASN1IA5String value)
  throws IllegalArgumentException {
  
  if(value == null) {
    throw new IllegalArgumentException("value is null");
  }
  
  GeneralName urlGN = new GeneralName();
  urlGN.setUniformResourceIdentifier(value);
  
  return urlGN;
}
  
}
