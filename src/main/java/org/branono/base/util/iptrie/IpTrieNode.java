/*
 * Wraps a TrieNode with its absolute address, prefix length and dotted text, and links parent and
 * children so IpTrie can walk and summarize the tree.
 */
package org.branono.base.util.iptrie;

public class IpTrieNode {

    long mask;
    long ipAddress;
    long key;
    String keyString;
    String addrString;
    TrieNode trieNode;
    
    IpTrieNode parent;
    IpTrieNode childZero;
    IpTrieNode childOne;
    
    long childCount;
    
    public IpTrieNode (TrieNode node, long mask, long ip){
        HelperClass hc = new HelperClass();
        
        this.trieNode = node;
        // The argument counts the bits left below the node, so e.g. 8 becomes prefix /24.
        this.mask = Constants.MAX_KEY_LENGTH - mask;
        this.key = ip;
        this.keyString = hc.longToIP(key);
        this.addrString = keyString + "/" + this.mask;
        this.childCount = node.getChildCount();
    }
    
    /**
     * Setters return this, allowing chained calls.
     */
    public IpTrieNode setParent(IpTrieNode p){
        this.parent = p;
        return this;
    }
    
    public IpTrieNode setChildZero(IpTrieNode c){
        this.childZero = c;
        return this;
    }
    
    public IpTrieNode setChildOne(IpTrieNode c){
        this.childOne = c;
        return this;
    }
}
