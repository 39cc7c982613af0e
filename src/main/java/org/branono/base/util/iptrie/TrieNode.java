package org.branono.base.util.iptrie;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Node of a path-compressed binary trie. key holds this node's bit segment, right-aligned, and
 * keyLength its length; a node's address is its ancestors' segments followed by its own.
 * Add, FindExactMatch and FindBestMatch take the key still to be matched as the low keyLength
 * bits of key, highest bit first.
 */
public class TrieNode {

    /**
     * Right-aligned in keyLength bits. Bits above keyLength are expected to be zero.
     */
    private long key;
    private long keyLength;
    private TrieNode childZero;
    private TrieNode childOne;
    private Object data;
    /** Values stored at this node's key; a repeated key raises it. */
    private long valueCount;
    /** Values stored in this subtree, less one when the node holds a value itself. */
    private long childCount;

    /**
     * key is stored as given, not masked.
     */
    public TrieNode(long key, long keyLength) {
        this.key = key;
        this.keyLength = keyLength;
    }

    public long getKey() {
        return key;
    }

    public long getKeyLength() {
        return keyLength;
    }

    public TrieNode getChildZero() {
        return childZero;
    }

    public void setChildZero(TrieNode childZero) {
        this.childZero = childZero;
    }

    public TrieNode getChildOne() {
        return childOne;
    }

    public void setChildOne(TrieNode childOne) {
        this.childOne = childOne;
    }

    public Object getData() {
        return data;
    }

    /** Stores data; a node that held no value now holds one. */
    public void setData(Object data) {
        // A later call replaces data but leaves valueCount as it is.
        this.data = data;
        if (valueCount == 0)
            valueCount = 1;
    }

    public long getValueCount() {
        return valueCount;
    }

    public void setValueCount(long valueCount) {
        this.valueCount = valueCount;
    }

    public long getChildCount() {
        return childCount;
    }

    public void incrementChildCount() {
        childCount++;
    }

    /** This node's segment cut from the top of the keyLength bits of key. */
    private long segmentOf(long key, long keyLength) {
        // Example: key 0xC0A80101, keyLength 32 and a segment of length 8 shift by 24 and mask
        // with 0xFF, giving 0xC0.
        return (key >> (keyLength - this.keyLength)) & ((1L << this.keyLength) - 1);
    }

    private TrieNode childFor(long key, long keyLength) {
        // Bit keyLength-1, the first bit not yet matched, picks the child.
        return ((key >> (keyLength - 1)) & 1) == 1 ? childOne : childZero;
    }

    /**
     * Adds the key, whose first bit matches this node's segment. A segment that the key leaves
     * part way is split: this node keeps the common bits and a new child takes the rest.
     */
    public void Add(long key, long keyLength, Object data) {
        // Counted before it is known where the value lands. If it lands on this node, the
        // decrement below takes it back.
        incrementChildCount();
        long common = 0;
        // Example: segment 1100 (length 4) and key bits 1101... share 3 leading bits.
        while (common < this.keyLength && common < keyLength
                && ((this.key >> (this.keyLength - 1 - common)) & 1) == ((key >> (keyLength - 1 - common)) & 1))
            common++;
        if (common < this.keyLength) {
            long restLength = this.keyLength - common;
            // In that example, rest gets segment 0 of length 1, and this node keeps 110 of length
            // 3.
            TrieNode rest = new TrieNode(this.key & ((1L << restLength) - 1), restLength);
            rest.childZero = childZero;
            rest.childOne = childOne;
            rest.data = this.data;
            rest.valueCount = valueCount;
            // Less one for the new value, which does not go below rest. This node then counts
            // rest's own value among its children.
            rest.childCount = childCount - 1;
            childCount += (valueCount > 0) ? 1 : 0;
            childZero = null;
            childOne = null;
            if (((rest.key >> (restLength - 1)) & 1) == 1)
                childOne = rest;
            else
                childZero = rest;
            this.key >>= restLength;
            this.keyLength = common;
            this.data = null;
            valueCount = 0;
        }
        if (keyLength == this.keyLength) {
            // Only the first value here stores data and takes back the increment. A repeat keeps
            // the first data and stays counted in childCount.
            if (valueCount++ == 0) {
                this.data = data;
                childCount--;
            }
            return;
        }
        long restLength = keyLength - this.keyLength;
        // Example: keyLength 16 at a node of length 8 leaves 8 bits, and their top bit picks the
        // child.
        TrieNode next = childFor(key, restLength);
        if (next != null) {
            next.Add(key, restLength, data);
            return;
        }
        // The new leaf holds all the remaining bits, and setData gives it valueCount 1.
        next = new TrieNode(key & ((1L << restLength) - 1), restLength);
        next.setData(data);
        if (((key >> (restLength - 1)) & 1) == 1)
            childOne = next;
        else
            childZero = next;
    }

    public boolean FindExactMatch(long key, long keyLength) {
        // A key that ends inside this segment, or differs from it, cannot match.
        if (keyLength < this.keyLength || segmentOf(key, keyLength) != this.key)
            return false;
        if (keyLength == this.keyLength)
            return valueCount > 0;
        TrieNode next = childFor(key, keyLength - this.keyLength);
        return next != null && next.FindExactMatch(key, keyLength - this.keyLength);
    }

    /** Returns the deepest node holding a value whose address is a prefix of the key, or null. */
    public TrieNode FindBestMatch(long key, long keyLength) {
        if (keyLength < this.keyLength || segmentOf(key, keyLength) != this.key)
            return null;
        TrieNode best = null;
        if (keyLength > this.keyLength) {
            TrieNode next = childFor(key, keyLength - this.keyLength);
            if (next != null)
                best = next.FindBestMatch(key, keyLength - this.keyLength);
        }
        // A value lower down wins over this node's own.
        return (best == null && valueCount > 0) ? this : best;
    }

    /** "a.b.c.d/n" of a node with mask free bits below it and address prefix. */
    private static String name(long mask, long prefix) {
        // Example: mask 24 gives "/8" when MAX_KEY_LENGTH is 32.
        return new HelperClass().longToIP(prefix) + "/" + (Constants.MAX_KEY_LENGTH - mask);
    }

    /**
     * Writes node and the nodes below it as Graphviz lines. mask is the number of bits free below
     * node and prefix its address (32 and 0 for the root), as in IpTrie.walkTree.
     */
    public void printDotNode(PrintStream out, TrieNode node, long mask, long prefix) {
        out.println("\"" + name(mask, prefix) + "\" [label=\"" + name(mask, prefix)
                + (node.valueCount > 0 ? " x" + node.valueCount : "") + "\"];");
        for (TrieNode child : new TrieNode[] { node.childZero, node.childOne }) {
            if (child == null)
                continue;
            long childMask = mask - child.keyLength;
            // The same placement as IpTrie.walkTree: the child's segment goes just below the bits
            // already fixed.
            long childPrefix = prefix | (child.key << childMask);
            out.println("\"" + name(mask, prefix) + "\" -> \"" + name(childMask, childPrefix) + "\";");
            child.printDotNode(out, child, childMask, childPrefix);
        }
    }

    /** Adds "a.b.c.d/n" for this node and each node below it that has a child. */
    public void listInternalNodes(ArrayList<String> set, long mask, long prefix) {
        if (childZero != null || childOne != null)
            set.add(name(mask, prefix));
        listChildren(set, mask, prefix, false);
    }

    /**
     * Adds "a.b.c.d/n" for this node and each node below it that holds no data and has two
     * children, at least one of which holds data (as IpTrie.getSummaryNodes).
     */
    public void listSummaryNodes(ArrayList<String> set, long mask, long prefix) {
        if (childZero != null && childOne != null && data == null
                && (childZero.data != null || childOne.data != null))
            set.add(name(mask, prefix));
        listChildren(set, mask, prefix, true);
    }

    /**
     * summary picks which list method is run on each child.
     */
    private void listChildren(ArrayList<String> set, long mask, long prefix, boolean summary) {
        for (TrieNode child : new TrieNode[] { childZero, childOne }) {
            if (child == null)
                continue;
            long childMask = mask - child.keyLength;
            long childPrefix = prefix | (child.key << childMask);
            if (summary)
                child.listSummaryNodes(set, childMask, childPrefix);
            else
                child.listInternalNodes(set, childMask, childPrefix);
        }
    }
}
