package org.branono.base.util.iptrie;

/**
 * Turns "a.b.c.d/n" into a four-character key, one char per octet. The prefix length is kept in
 * subnetMask but plays no part in the key.
 */
public class IPAddressConvertor {
	/**
	 * This is a class which encodes the String IP Address to
	 * a key string holding one character per octet.
	 * In this program we assume that the IP address is valid
	 * i.e. it has all the numbers between 0 to 255
	 * Also we assume that the character size is 1 byte (8 bits)
	 * Hence each character would contain one integer e.g.
	 * 127 would be consider as  127=0111 1111 in IP Address notation
	 * and therefore it be represented in a char
	 */
	private String ipAddress;
	private int    subnetMask;
	private String keyMappedToIPAddress ;

	String         message = "Invalid IP address specified";
	
	/**
	 * @param ipAddress IP address followed by "/" and the subnet mask
	 */
	public IPAddressConvertor(String ipAddress){
		this.ipAddress = ipAddress;

		keyMappedToIPAddress="";
		
		// This must run before the validity check, which parses ipAddress and would fail on a "/n"
		// suffix.
		splitIPAddressOnSubnetMask(); //Method1: Split ip address from subnet mask

		ipAddressValidityCheck(); //Method2: check for validity of ipaddress
	
	}

	/**
	 * This is a method which splits the ipaddress on the basis of the
	 * presence of the string "/" indicating the presence of the
	 * subnet mask
	 */
	public void splitIPAddressOnSubnetMask (){
		String[] ipAddressSplit = ipAddress.split("/");
		// Without a slash, subnetMask stays 0 and ipAddress is used as given. A non-numeric mask
		// throws NumberFormatException out of the constructor.
		if( ipAddressSplit.length == 2 ){
			// We ignore the netmask at this point
			subnetMask = Integer.parseInt(ipAddressSplit[1]);
			ipAddress = ipAddressSplit[0];
		}
		else
		{
			Exception ex = new InvalidIPAddressException(message);
		}
	}

	/**
	 * Checks the validity of the ipaddress entered by checking
	 * if the number falls within the range 0 to 255
	 */
	private void ipAddressValidityCheck () {
		ipAddress = ipAddress.replace(".", ":" );
		String splitSubString[] = ipAddress.split(":");

		// Any count of parts other than four leaves the key empty. A non-numeric part throws
		// NumberFormatException from parseInt.
		if(splitSubString.length == 4){
			for(int i=0; i<=3;i++){
				String num = splitSubString[i];
				int j = Integer.parseInt(num);
				// The octet is appended before its range is checked. Example: octet 127 becomes
				// the single char 127.
				keyMappedToIPAddress = keyMappedToIPAddress + (char)(j);
				if( j < 0 || j >= 256){ //Exception is created but not thrown
					Exception ex = new InvalidIPAddressException(message);
				}
			}
		}
	}
	/**
	 * returns the IP address as a key
	 * @return the key, one character per octet
	 */
	public String  getKey () {
		return keyMappedToIPAddress ;
	}
}
