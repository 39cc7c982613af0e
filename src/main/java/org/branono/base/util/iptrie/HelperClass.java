/*
 * Formats a 32-bit address stored in a long as dotted decimal text, and prints each node of a trie
 * key list using that formatting with a slash suffix.
 */
package org.branono.base.util.iptrie;

import java.util.ArrayList;

public class HelperClass {

     /* converts long to  A.B.C.D format */
    public String longToIP(Long ip) {
       String IPAddress = "";

       long B = ip;
       long[] oct = new long[4];

       for (int i=0; i<4; i++){
          // The divisor runs 256^3, 256^2, 256, 1; e.g. 3232235777 yields octets 192, 168, 1, 1.
          double tmp = Math.pow(256,4-i-1);
          long oct_tmp = B / (long) tmp;
          B = B - oct_tmp*((long)tmp);
          if (oct_tmp > 255){
             System.out.println("Invalid CONVERSION !@@!@!@@!@!@@!@!@!@!@!@!@!@@@@@@");
          }
          oct[i] = oct_tmp;
          IPAddress = IPAddress.concat(""+oct[i]);
          if (i!=3){
             IPAddress = IPAddress.concat(".");
          }
       }
       return IPAddress;
    }

    /* Simple method that goes through the keylist and prints all the elements */
     public  int displayElementsInKeyList(ArrayList<TrieNode> keyList) {
        int i = 0;
        for (TrieNode node : keyList) {
            i++;
            // The suffix is 32 minus the node's key length.
            long mask = (Constants.MAX_KEY_LENGTH - node.getKeyLength());
            long key = node.getKey();
            String s = longToIP(key);
            System.out.println("\nThe node is : " + s + "/" + mask );
        }
        // Returns how many nodes were printed.
        return i;
    }

}
