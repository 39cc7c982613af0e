package org.branono.base.util.iptrie;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Binary trie keyed on the top keyLength bits of a long. nodeCount counts Adds less successful
 * Removes.
 */
public class Trie {

    private int nodeCount;
    private TrieNode rootNode;
    private ArrayList<TrieNode> keyList = new ArrayList<TrieNode>();
    
    public ArrayList<TrieNode> getKeyList(){
        return keyList;
    }
    
    // Constructor
    public Trie(TrieNode rootNode) {
        this.rootNode = rootNode;
    }
    
    public TrieNode getRootNode() {
        return this.rootNode;
    }

    /**
     * Returns bit keyLength-1, the highest of the key's keyLength bits. Example: 0xC0A80101 with
     * length 32 gives 1. A keyLength of 0 shifts by -1, which Java takes as 63.
     */
    private long FirstDigit(long key, long keyLength) {
        return (key >> (keyLength - 1)) & 1;
    }

    /**
     * Add key to the tree decomposing the key by the bits and going down the
     * tree.
     *
     * @param key
     * @param keyLength
     * @param data
     */
    public Trie Add(long key, long keyLength, Object data) {
        // Counted on every call, before descending, so a repeated key raises the count again.
        this.nodeCount += 1;
        rootNode.incrementChildCount();
        // follow the branch given by the first bit of the key, creating
        // the child of the root if it does not exist yet
        if ( FirstDigit(key, keyLength) == 1 ) {
            if ( rootNode.getChildOne() != null )
                rootNode.getChildOne().Add(key, keyLength, data);
            else {
                // A new child of the root takes the whole key and length, then the data.
                rootNode.setChildOne(new TrieNode(key, keyLength));
                rootNode.getChildOne().setData(data);
            }
        } else // going left
        if ( rootNode.getChildZero() != null )
            rootNode.getChildZero().Add(key, keyLength, data);
        else {
            rootNode.setChildZero(new TrieNode(key, keyLength));
            rootNode.getChildZero().setData(data);
        }
        return this;
    }

    /**
     * Find out if the key exists or not.
     *
     * @param key
     * @param keyLength
     */
    public boolean FindExactMatch(long key, long keyLength) {

        boolean res = false;
        
        if ( FirstDigit(key, keyLength) == 1 ) {
            res = rootNode.getChildOne() != null && rootNode.getChildOne().FindExactMatch(key, keyLength);
        } else // going left
            res = rootNode.getChildZero() != null && rootNode.getChildZero().FindExactMatch(key, keyLength);
        
        return res;
    }
    
        /**
         * Goes through all values in the Trie.
         *
         */
        public List<Long> GetKeys() {
            long pre = 0;
            long m  = Constants.MAX_KEY_LENGTH;
            
            List<Long> keyList = new ArrayList<Long>();
            List<Long> res = null;
            if ( rootNode.getChildZero() != null )
                res = GetKeys(keyList, rootNode.getChildZero(), pre, m);

            if ( rootNode.getChildOne() != null )
                res = GetKeys(keyList, rootNode.getChildOne(), pre, m);

            // The private GetKeys adds to and returns the same list it is given, so res and
            // keyList are one object.
            return (res != null) ? res : keyList;
        }

        private List<Long> GetKeys(List<Long> keyList, TrieNode val, long pre, long m) {
            
            // The same bit placement as IpTrie.walkTree, with m counting free bits.
            pre = pre | (val.getKey() << (m - val.getKeyLength()));
            if ( val.getChildZero() != null )
                keyList = GetKeys(keyList, val.getChildZero(), pre, m - val.getKeyLength());

            if ( val.getChildOne() != null )
                keyList = GetKeys(keyList, val.getChildOne(), pre, m - val.getKeyLength());

            // one node can have multiple values, we have to return all of them.
            for (long count = 0; count < val.getValueCount(); count++) {
                // Each node's prefix comes after all keys below it, once per value held. Equals
                // depends on this fixed order.
                keyList.add(pre);
                }
            return keyList;
        }
        
        // Finds the best match: 
        public TrieNode FindBestMatch(long key, long keyLength) {
            TrieNode res = null;
            if ( FirstDigit(key, keyLength) == 1 ){
                if( rootNode.getChildOne() != null )
                    res = rootNode.getChildOne().FindBestMatch(key, keyLength);
            } else {// going left
                if( rootNode.getChildZero() == null )
                    res = null;
                else
                    res = rootNode.getChildZero().FindBestMatch(key, keyLength);
            }
            return res;
        }

        /**
         * Compare two Tries to see if their individual keys are the same or not
         *
         * @param obj
         * @return
         */
        public boolean Equals(Trie obj) {

            // Assumes GetKeys returns nodeCount entries for each trie, so equal counts make the
            // index loop stay in range.
            if ( obj == null || this.getCount() != obj.getCount() )
                return false;
            
            // List returns in a predictable order for keys
            List<Long> thisList = this.GetKeys();
            List<Long> objList = obj.GetKeys();

            for (int i = 0; i < nodeCount; i++) {
                if (!(thisList.get(i).equals(objList.get(i))))
                    return false;
            }
            
            return true;
        }

        public long getCount() {
            return nodeCount;
        }

        /**
         * Remove a key from the Trie.
         *
         * @param key
         * @param keyLength
         */
        public boolean Remove(long key, long keyLength) {
            boolean res = false;
            // Only the root child on the key's first bit is searched; a missing child means the
            // key is absent.
            TrieNode first = FirstDigit(key, keyLength) == 1 ? rootNode.getChildOne() : rootNode.getChildZero();
            if ( first != null && Remove(first, key, keyLength, 0) ){
                // The count drops only when a value was actually found and removed.
                nodeCount--;
                res = true;
            }
            return res;
        }

        private boolean Remove(TrieNode next, long key, long keyLength, long keyMatchLength) {
            boolean res = false;
            // Total key bits consumed from the root down to and including this node.
            keyMatchLength += next.getKeyLength();
            // if the full key length is the same or it matches all the bits in the subkey
            // decrement the valueCount.
            // if there are multiple values decrement the valueCount
            // if the node is a leaf with one value its valueCount drops below zero,
            // which marks it for removal from its parent
            if ( keyMatchLength == keyLength && next.getKey() == (key & ((1L << next.getKeyLength()) - 1))) {
                if ( next.getValueCount() > 1 )
                    next.setValueCount(next.getValueCount() - 1);
                else {
                    if ( next.getChildZero() == null && next.getChildOne() == null )
                        next.setValueCount(next.getValueCount() - 1);
                    else
                        next.setValueCount(0);
                }
                res = true;
            } else {
                // mask the next bit and see if it is 1 or 0
                TrieNode nextNode = FirstDigit(key, keyLength - keyMatchLength) == 1 
                		? next.getChildOne() : next.getChildZero();
                // A missing branch means the key is absent, and nothing changes.
                res = nextNode != null && Remove(nextNode, key, keyLength, keyMatchLength);
                // if we have removed the end note, we need to remove the reference in the parent node
                if ( res && nextNode.getValueCount() < 0 ) {
                    // The link that holds the child is the one to clear.
                    if ( nextNode == next.getChildOne() )
                        next.setChildOne(null);
                    else
                        next.setChildZero(null);
                    // A node left with no value and no children is marked -1, so its own parent
                    // unlinks it in turn, pruning upward.
                    if ( next.getValueCount() == 0 && next.getChildZero() == null && next.getChildOne() == null )
                        next.setValueCount(-1);
                }
            }
            return res;
        }
    
        
        /* Collect the nodes that have two children into the key list */
        public void mostDominantKeyList() {
            // Appends to keyList without clearing it, so repeated calls add the same entries
            // again.
            TrieNode oneNode = rootNode.getChildOne();
            TrieNode zeroNode = rootNode.getChildZero();
            /* If the root node is not a leaf node, recursively traverse the tree */
            if (oneNode != null) {
                long pre = 0;
                long m =(Constants.MAX_KEY_LENGTH);
                mostDominantKeyList(oneNode, pre, m);
            }
            if (zeroNode != null) {
                long pre = 0;
                long m  = (Constants.MAX_KEY_LENGTH);
                mostDominantKeyList(zeroNode, pre, m);
            }
        }

        private void mostDominantKeyList(TrieNode node, long pre, long m) {
            TrieNode zeroNode = node.getChildZero();
            TrieNode oneNode = node.getChildOne();


            pre = pre | (node.getKey() << (m - node.getKeyLength()));
            m = (m - node.getKeyLength());
            /* recursively traverse the left side of the tree  */
            if (zeroNode != null) {
                mostDominantKeyList(zeroNode, pre, m);
            }

            /* recursively traverse the right side of the tree */
            if (oneNode != null) {
                mostDominantKeyList(oneNode, pre, m);
            }

            /*find the nodes that have both children and add them to our keylist */
            if ((node.getChildOne() != null) && (node.getChildZero() != null)) {
                // Here m is the count of free bits below this node, not a prefix length.
                keyList.add(new TrieNode(pre, m));
            }
        }
        
        
        /**
         * Writes a Graphviz digraph whose body comes from the root's printDotNode. An existing
         * file is overwritten.
         */
        public void printDot(String filename) throws FileNotFoundException {
            FileOutputStream fos = new FileOutputStream(filename);
            PrintStream     dotOut = new PrintStream(fos);

            long prefix = Constants.MAX_KEY_LENGTH;
            long mask = 0;
            dotOut.println("digraph g {");
            rootNode.printDotNode(dotOut, rootNode, prefix, mask);
            dotOut.println("}");
            dotOut.close();
            
        }
        
        
        // Lists the internal nodes of the trie
        public ArrayList<String> listInternalNodes() 
        {
            long prefix = Constants.MAX_KEY_LENGTH;
            long mask = 0;
            ArrayList<String> set = new ArrayList<String>();
            rootNode.listInternalNodes(set, prefix, mask);
            return set;
        }
        
        public ArrayList<String> listSummaryNodes() 
        {
            long prefix = Constants.MAX_KEY_LENGTH;
            long mask = 0;
            ArrayList<String> set = new ArrayList<String>();
            rootNode.listSummaryNodes(set, prefix, mask);
            return set;
        }
}
