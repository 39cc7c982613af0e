package org.branono.perfsonarui.links;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the hop addresses out of traceroute output.
 */
public class TracerouteParser
{

  // a hop line: its number, probes that got no answer, then the first answering address, either
  // bare (traceroute -n) or in brackets after the name
  private static final Pattern HOP = Pattern.compile(
      "^\\s*\\d+\\s+(?:\\*\\s+)*(?:\\S+\\s+\\()?(\\d{1,3}(?:\\.\\d{1,3}){3}|[0-9a-fA-F]*:[0-9a-fA-F:.]+)\\)?");

  /**
   * Traceroute does not print the host it runs on, so the first address is this host's (the
   * loopback address when the host's name does not resolve). Then each hop's first answering
   * address follows in order. The "traceroute to" line and hops where no probe was answered
   * ("* * *") are skipped.
   * 
   * @param tracerouteText the output of traceroute
   * @return the source address, then the hop addresses
   */
  public static String[] parseIPs(String tracerouteText)
  {
    List<String> ips = new ArrayList<String>();
    try
    {
      ips.add(InetAddress.getLocalHost().getHostAddress());
    } catch (Exception e)
    {
      ips.add(InetAddress.getLoopbackAddress().getHostAddress());
    }
    // A trailing carriage return from CRLF output does no harm, because the pattern stops at the
    // address.
    for (String line : tracerouteText.split("\n"))
    {
      Matcher m = HOP.matcher(line);
      if (m.find())
        ips.add(m.group(1));
    }
    return ips.toArray(new String[ips.size()]);
  }
}
