/*
 * Turns a collection of dotted address strings into a set of CIDR prefixes that cover them.
 * getSummary parses each string, reports and skips those that fail, and inserts the rest into a
 * trie as full 32-bit keys. IpTrie then builds its address-annotated view and picks summary nodes,
 * whose labels are collected. main reads the lines of a file and prints the result.
 */
package org.branono.base.util.iptrie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class SummarizeIpAddrs {

    public static HashSet<String> getSummary(Collection<String> stringAddrs) {
        TrieNode rootnode = new TrieNode(-1, Constants.MAX_KEY_LENGTH);    //Root node
        Trie trie = new Trie(rootnode);
        for (String straddr : stringAddrs) {
            try {
                IPAddress addr = new IPAddress(straddr);
                trie = trie.Add(addr.getAddrAsLong(), Constants.MAX_KEY_LENGTH, addr);	// Inserting all the IP addresses into the TRIE
            } catch (InvalidIPAddressException ex) {
                System.err.println("Ignoring address: " + straddr);
            }
        }
        ArrayList<IpTrieNode> aggregationlist;
        // The set is empty when the summary does not account for every inserted address.
        aggregationlist = (new IpTrie(trie)).getSummary();
        HashSet<String> strings = new HashSet<String>();
        for (IpTrieNode n : aggregationlist) {
            strings.add(n.addrString);
        }
        return strings;
    }

    public static void main(String[] args) throws InvalidIPAddressException,
            IOException {

        //	Loading the file
        String  filename = "IPAddressList.txt";
        if (args.length > 0)
            filename = args[0];
        
        String sb = StringBufferUtilities.getContents(filename);

        //	Split into tokens
        String[] stringarray = sb.split("\n");

        HashSet<String> strings = getSummary(Arrays.asList(stringarray));
        System.out.println(strings);
    }
}
