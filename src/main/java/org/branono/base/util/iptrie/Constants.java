/*
 * Holds the bit width of an IPv4 key, the full trie depth.
 */
package org.branono.base.util.iptrie;

public interface Constants {
      public int MAX_KEY_LENGTH = 32;
}
