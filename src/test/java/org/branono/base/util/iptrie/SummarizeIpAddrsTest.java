/*
 * Checks SummarizeIpAddrs, which turns dotted IPv4 addresses into CIDR prefixes, and the Trie
 * class from the same package. Summaries are compared as sets, so their order is not tested; Trie
 * results are compared as lists, so theirs is. The trie tests use raw long keys with explicit bit
 * lengths, including keys shifted right to form shorter prefixes.
 */
package org.branono.base.util.iptrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SummarizeIpAddrsTest {

    /**
     * A fresh folder for each test, as this is a Rule rather than a ClassRule.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static HashSet<String> set(String... s) {
        return new HashSet<String>(Arrays.asList(s));
    }

    private static HashSet<String> summary(String... addrs) {
        return SummarizeIpAddrs.getSummary(Arrays.asList(addrs));
    }

    /** The program reads the file named on the command line and prints the prefixes. */
    @Test
    public void mainPrintsSummaryOfFile() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Every address of 10.0.0.x, which the summary folds into one /24.
        for (int i = 0; i < 256; i++)
            sb.append("10.0.0.").append(i).append('\n');
        File f = tmp.newFile("list.txt");
        Files.write(f.toPath(), sb.toString().getBytes("US-ASCII"));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captures standard output; the finally block restores it even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            SummarizeIpAddrs.main(new String[] { f.getPath() });
        } finally {
            System.setOut(out);
        }
        // The prefixes print as one bracketed list, here with a single entry.
        assertEquals("[10.0.0.0/24]", buf.toString().trim());
    }

    /** Far-apart addresses stay /32; children at most 8 bits below a node fold into it. */
    @Test
    public void scatteredAndNearAddresses() {
        assertEquals(set("10.0.0.1/32", "10.0.5.3/32", "172.16.0.9/32", "192.168.1.1/32"),
                summary("10.0.0.1", "10.0.5.3", "192.168.1.1", "172.16.0.9"));
        assertEquals(set("192.168.1.1/32"), summary("192.168.1.1"));
        assertEquals(set("10.1.2.0/29"), summary("10.1.2.3", "10.1.2.4", "10.1.2.5", "10.1.2.6"));
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < 256; i++)
            list.add("10.0.0." + i);
        // One stray address outside the full /24 stays a /32 beside it.
        list.add("10.0.1.5");
        assertEquals(set("10.0.0.0/24", "10.0.1.5/32"), SummarizeIpAddrs.getSummary(list));
    }

    /** A repeated address still passes the coverage check; bad and blank entries are skipped. */
    @Test
    public void duplicatesBadEntriesAndEmptyInput() {
        assertEquals(set("10.0.0.1/32"), summary("10.0.0.1", "10.0.0.1"));
        assertEquals(set("10.0.0.0/30"), summary("10.0.0.1", "bogus", "", "10.0.0.2", "10.0.0.1"));
        assertEquals(set(), summary());
        assertEquals(set(), summary(""));
    }

    /** Keys of different lengths: splits, exact and best matches, listed keys and summaries. */
    @Test
    public void trieLookups() {
        long a1 = 0x0A000001L, a2 = 0x0A000002L;
        Trie t = new Trie(new TrieNode(-1, 32));
        // Add returns the trie, so calls chain.
        t.Add(a1, 32, "a").Add(a2, 32, "b").Add(a1 >> 8, 24, "net");
        assertTrue(t.FindExactMatch(a1, 32));
        assertTrue(t.FindExactMatch(a1 >> 8, 24));
        assertFalse(t.FindExactMatch(a1 + 2, 32));
        assertFalse(t.FindExactMatch(a1 >> 7, 25));
        assertEquals("net", t.FindBestMatch(a1 + 2, 32).getData());
        assertEquals("b", t.FindBestMatch(a2, 32).getData());
        assertNull(t.FindBestMatch(0x0B000001L, 32));
        // Keys come back as full 32-bit values: the /24 key 0x0A0000 shifted left 8 bits gives
        // 0x0A000000.
        assertEquals(Arrays.asList(a1, a2, 0x0A000000L), t.GetKeys());
        assertEquals(Arrays.asList("0.0.0.0/0", "10.0.0.0/24", "10.0.0.0/30"), t.listInternalNodes());
        assertEquals(Arrays.asList("10.0.0.0/30"), t.listSummaryNodes());
        // After this call only the /24 key remains in the key list.
        t.mostDominantKeyList();
        assertEquals(1, t.getKeyList().size());
        assertEquals(0x0A000000L, t.getKeyList().get(0).getKey());
        assertEquals(3, t.getRootNode().getChildCount());
    }

    /** Removing an added address, once or again, leaves the others; an empty trie gives false. */
    @Test
    public void trieRemove() {
        long a1 = 0x0A000001L, a2 = 0x0A000002L;
        Trie t = new Trie(new TrieNode(-1, 32));
        // Removing from an empty trie returns false.
        assertFalse(t.Remove(a1, 32));
        t.Add(a1, 32, "a").Add(a2, 32, "b");
        assertTrue(t.Remove(a2, 32));
        assertFalse(t.FindExactMatch(a2, 32));
        assertEquals(Arrays.asList(a1), t.GetKeys());
        assertEquals(1, t.getCount());
        // Removing a2 a second time leaves a1 in place.
        t.Remove(a2, 32);
        assertTrue(t.FindExactMatch(a1, 32));
    }
}
