package org.branono.base.util.iptrie;

import java.util.ArrayList;

/**
 * Copy of a Trie holding absolute addresses and prefix lengths. It does not follow later changes
 * to the Trie until updateNodelist is called again.
 */
public class IpTrie {
    
    IpTrieNode root;
    
    private Trie trie;
    private ArrayList<IpTrieNode> nodelist;
    
    public IpTrie (Trie trie){
        this.trie = trie;
        this.nodelist = new ArrayList<IpTrieNode>();
        updateNodelist();
    }
    
    public void updateNodelist (){
        nodelist.clear();
        long mask  = Constants.MAX_KEY_LENGTH;
        long ip    = 0;
        root = new IpTrieNode(trie.getRootNode(), mask, ip);
        this.nodelist.add(root);
        this.walkTree(root, mask, ip);
    }
    
    private  void walkTree(IpTrieNode rootNode, long mask, long prefix) {
        
        TrieNode child0 = rootNode.trieNode.getChildZero();
        TrieNode child1 = rootNode.trieNode.getChildOne();
        
        long nodeip;
        
        //if childZero is non-null, recurse:
        if( child0 != null ){
            nodeip = (child0.getKey() << (mask - child0.getKeyLength()));
            
            long childMask = mask - child0.getKeyLength();
            // The parent's bits lie at or above position mask, so OR merges the two without
            // overlap while the key fits in its key length.
            nodeip = nodeip | prefix;
            
            IpTrieNode node = new IpTrieNode(child0, childMask, nodeip);
            // Nodes are listed parent first, with the zero subtree before the one subtree.
            this.nodelist.add(node);
            rootNode.setChildZero(node);
            node.setParent(rootNode);
            walkTree(node, childMask, nodeip);
        }
        
        //if childOne is non-null, recurse:
        if( child1 != null ){
            nodeip = (child1.getKey() << (mask - child1.getKeyLength()));
            
            long childMask = mask - child1.getKeyLength();
            nodeip = nodeip | prefix;
            
            IpTrieNode node = new IpTrieNode(child1, childMask, nodeip);
            this.nodelist.add(node);
            rootNode.setChildOne(node);
            node.setParent(rootNode);
            walkTree(node, childMask, nodeip);
        }
    }
    
    // Return the full list of nodes of this trie
    public ArrayList<IpTrieNode> getNodes () {
        return this.nodelist;
    }
    
    // Return the nodes of this trie that have a zero child
    public ArrayList<IpTrieNode> getInternalNodes () {
        ArrayList<IpTrieNode> list = new ArrayList<IpTrieNode>();
        for (IpTrieNode n : nodelist) {
            // Only the zero child is tested; a node holding just a one child is left out.
            if (n.childZero != null)
                list.add(n);
        }
        return list;
    }
        
    // Summary nodes are nodes without data that have two children, at least one of which holds data:
    public ArrayList<IpTrieNode> getSummaryNodes () {
        ArrayList<IpTrieNode> list = new ArrayList<IpTrieNode>();
        for (IpTrieNode n : nodelist) {
            // The root can qualify too.
            if ((n.childOne != null)
                    && (n.childZero != null)
                    && (n.trieNode.getData() == null)
                    && ((n.childZero.trieNode.getData() != null) || (n.childOne.trieNode.getData() != null))) {
                list.add(n);
            }
        }
        return list;
    }
    
    // Summary nodes whose mask is more than 2 bits longer than their parent's;
    // empty if they do not cover all prefixes of the trie
    public ArrayList<IpTrieNode> getSummaryNodesHueristic_dumb () {
        ArrayList<IpTrieNode> list = new ArrayList<IpTrieNode>();
        for (IpTrieNode n : nodelist) {
            if (    (n.childOne != null)
                    && (n.childZero != null)
                    && (n.trieNode.getData() == null)
                    && ((n.childZero.trieNode.getData() != null) || (n.childOne.trieNode.getData() != null))) {
                list.add(n);
            }
        }
 
        // Filter out:
        ArrayList<IpTrieNode> filtered = new ArrayList<IpTrieNode>();
        for (IpTrieNode n : list){
            // Here mask is the prefix length, so this keeps nodes more than 2 bits deeper than
            // their parent.
            if (n.parent != null && n.mask - n.parent.mask > 2){
                filtered.add(n);
            }
        }
        long sum = 0;
        for (IpTrieNode n : filtered){
            System.out.println(n.addrString + " " + n.childCount);
            sum += n.childCount;
        }
        // Coverage check: the kept nodes' childCounts must add up to the trie's count, otherwise
        // the result is emptied.
        if( sum != trie.getCount() ){
            System.out.println("sum, nodeCount " + sum +" "+ trie.getCount());
            System.out.println("Heuristic failed!");
            filtered.clear();
        }
        return filtered;
    }
    
    // Returns a summary of the prefixes in the current trie.
    // -a node is added if it has no children, or if both its children
    //  are at most 8 bits below it
    // -otherwise its children are recursively run through the algorithm
    // The result is empty if it does not cover all prefixes of the trie.
    public ArrayList<IpTrieNode> getSummary (){
        ArrayList<IpTrieNode> list = new ArrayList<IpTrieNode>();
    	if (root.childZero != null)
        walkIpTrie(list, root.childZero);
    	if (root.childOne != null)
        walkIpTrie(list, root.childOne);
        // Sanity check
        long sum = 0;
        for (IpTrieNode n : list){
            sum += n.childCount;
            // A /32 node adds one for its own address on top of its childCount.
            if (n.mask == Constants.MAX_KEY_LENGTH){
                sum++;
            }
        }
        // Any mismatch, short or over, empties the whole result rather than returning a partial
        // summary.
        if( sum != this.trie.getCount() ){
            System.out.println("Summarization failed! (covered "+sum+"prefixes out of "+trie.getCount()+")");
            list.clear();
        }
        return list;
    }
    
    private void walkIpTrie( ArrayList<IpTrieNode> list, IpTrieNode currentNode){
        IpTrieNode child0 = currentNode.childZero;
        IpTrieNode child1 = currentNode.childOne;
        // A node missing either child is emitted as a leaf. Otherwise both children are read.
        // Example: a /16 with children
        // at /20 and /24 is emitted; a child at /25 sends both sides down a level.
        if (child0 == null || child1 == null){
            list.add(currentNode);
        } else if (child0.mask - currentNode.mask <= 8 && child1.mask - currentNode.mask <= 8){
            list.add(currentNode);
        } else {
            walkIpTrie(list, child0);
            walkIpTrie(list, child1);
        }
    }

}
