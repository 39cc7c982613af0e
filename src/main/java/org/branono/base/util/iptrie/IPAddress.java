package org.branono.base.util.iptrie;

/**
 * Stores a given IP address in various formats, and converts
 * back-and-forth between long and dot-decimal.
 *
 */
public class IPAddress {
	
	private String		addrAsString;
	private long 		addrAsLong;
	private long		maskAsLong;

	public IPAddress(String address) throws InvalidIPAddressException{
		this.addrAsString = address;
		this.addrAsLong = ipToLong(address);
	}

	public String getString(){
		return addrAsString;
	}
	
	public long getAddrAsLong(){
		return addrAsLong;
	}
	
	public long getMaskAsLong(){
		return maskAsLong;
	}
	
	// method to convert IP address in "xxx.xxx.xxx.xxx" form to corresponding long value 
	public long ipToLong(String address) throws InvalidIPAddressException { 		
		long addressAsLong = 0;
		long octet;
		// use : as delimiter
		String newipaddress=address.replace(".",":");
	
		// Split hostname into octets
		String[] octets = newipaddress.split(":");
		
		// An empty part, as in "" or "1..2", fails parseLong and is rejected. Trailing dots are
		// dropped by split, so "1.2.3.4." is accepted.
		for (String octetval: octets){
			try{
				octet = Long.parseLong(octetval);
			}catch (Exception e) {
				throw new InvalidIPAddressException("IP address is not valid" + newipaddress);
			}
			// parseLong accepts a sign, so a part like "-1" parses and is rejected here.
			if (octet<0 || octet>255) {
				throw new InvalidIPAddressException("IP address is not valid: " +newipaddress);
			}
 			addressAsLong = (addressAsLong << 8) + octet;// converting the address to long
		}
		
		return addressAsLong;
	}
	
	// method to convert IP addresses in "xxx.xxx.xxx.xxx" form to corresponding long values
	public long[] ipArrayToLongArray(String[] addresses) throws InvalidIPAddressException {
		// Parses each entry the same way as ipToLong, keeping input order. The first bad address
		// aborts the whole call, and each processed entry of the caller's array is overwritten
		// with its colon form.
		long[] addressAsArray = new long[addresses.length];
		
		for (int i=0; i<addresses.length; i++) {
			long addressAsLong = 0;
			long octet;
		
		// use : as delimiter
			addresses[i]=addresses[i].replace(".",":");
	
		// Split hostname into octets
			String[] octets = addresses[i].split(":");
		
		for (String octetval: octets){
			
			try{
				octet = Long.parseLong(octetval);
			}catch (Exception e) {
				throw new InvalidIPAddressException("IP address is not valid: "+addresses[i]);
			}
			if (octet<0 || octet>255) {
				throw new InvalidIPAddressException("IP address is not valid " +addresses[i]);
			}
			addressAsLong = (addressAsLong << 8) + octet;// converting the address to long
		}
		
		addressAsArray[i] = addressAsLong;
		}
		return addressAsArray;
	}
	
	public String longToIP(Long ip) {
	       String IPAddress = "";
	       long B = ip;
	       long[] oct = new long[4];

	       for (int i=0; i<4; i++){
	          // Same conversion as HelperClass.longToIP.
	          double tmp = Math.pow(256,4-i-1);
	          long oct_tmp = B / (long) tmp;
	          B = B - oct_tmp*((long)tmp);
	          if (oct_tmp > 255){
	             System.out.println("Invalid CONVERSION");
	          }
	          oct[i] = oct_tmp;
	          IPAddress = IPAddress.concat(""+oct[i]);
	          if (i!=3){
	             IPAddress = IPAddress.concat(".");
	          }
	       }
	       return IPAddress;

	    }
	
	
	
}
