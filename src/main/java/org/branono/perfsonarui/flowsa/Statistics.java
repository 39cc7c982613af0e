/*
 * Carries one set of flow statistics as plain values with a getter and setter for each. It holds
 * totals and TCP, UDP, ICMP and other splits for flows, packets and bytes, along with first and
 * last times, their millisecond parts, a sequence-failure count and a time range. No method
 * checks, parses or derives anything.
 */
package org.branono.perfsonarui.flowsa;

public class Statistics {
	/**
	 * Counts are stored as strings exactly as set. Nothing here checks that the per-protocol
	 * values add up to the total.
	 */
	private String flows;
	private String flowsTcp;
	private String flowsUdp;
	private String flowsIcmp;
	private String flowsOther;
	/**
	 * Packet counts follow the same total-plus-protocol layout as the flow counts.
	 */
	private String packets;
	private String packetsTcp;
	private String packetsUdp;
	private String packetsIcmp;
	private String packetsOther;
	/**
	 * Byte counts use the same layout again.
	 */
	private String bytes;
	private String bytesTcp;
	private String bytesUdp;
	private String bytesIcmp;
	private String bytesOther;
	/**
	 * First and last are opaque strings. Their millisecond parts are kept separately in msecFirst
	 * and msecLast.
	 */
	private String first;
	private String last;
	private String msecFirst;
	private String msecLast;
	/**
	 * Stored as a string like the counts, with no numeric check.
	 */
	private String sequenceFailures;
	/**
	 * Uses the fully qualified TimeRange type from the plugins package rather than an import.
	 */
	private org.branono.perfsonarui.plugins.TimeRange range;
	
	public String getFlows() {
		return flows;
	}
	/**
	 * Setters accept null, and getters return null for any value never set.
	 */
	public void setFlows(String flows) {
		this.flows = flows;
	}
	public String getFlowsTcp() {
		return flowsTcp;
	}
	public void setFlowsTcp(String flowsTcp) {
		this.flowsTcp = flowsTcp;
	}
	public String getFlowsUdp() {
		return flowsUdp;
	}
	public void setFlowsUdp(String flowsUdp) {
		this.flowsUdp = flowsUdp;
	}
	public String getFlowsIcmp() {
		return flowsIcmp;
	}
	public void setFlowsIcmp(String flowsIcmp) {
		this.flowsIcmp = flowsIcmp;
	}
	public String getFlowsOther() {
		return flowsOther;
	}
	public void setFlowsOther(String flowsOther) {
		this.flowsOther = flowsOther;
	}
	public String getPackets() {
		return packets;
	}
	public void setPackets(String packets) {
		this.packets = packets;
	}
	public String getPacketsTcp() {
		return packetsTcp;
	}
	public void setPacketsTcp(String packetsTcp) {
		this.packetsTcp = packetsTcp;
	}
	public String getPacketsUdp() {
		return packetsUdp;
	}
	public void setPacketsUdp(String packetsUdp) {
		this.packetsUdp = packetsUdp;
	}
	public String getPacketsIcmp() {
		return packetsIcmp;
	}
	public void setPacketsIcmp(String packetsIcmp) {
		this.packetsIcmp = packetsIcmp;
	}
	public String getPacketsOther() {
		return packetsOther;
	}
	public void setPacketsOther(String packetsOther) {
		this.packetsOther = packetsOther;
	}
	public String getBytes() {
		return bytes;
	}
	public void setBytes(String bytes) {
		this.bytes = bytes;
	}
	public String getBytesTcp() {
		return bytesTcp;
	}
	public void setBytesTcp(String bytesTcp) {
		this.bytesTcp = bytesTcp;
	}
	public String getBytesUdp() {
		return bytesUdp;
	}
	public void setBytesUdp(String bytesUdp) {
		this.bytesUdp = bytesUdp;
	}
	public String getBytesIcmp() {
		return bytesIcmp;
	}
	public void setBytesIcmp(String bytesIcmp) {
		this.bytesIcmp = bytesIcmp;
	}
	public String getBytesOther() {
		return bytesOther;
	}
	public void setBytesOther(String bytesOther) {
		this.bytesOther = bytesOther;
	}
	public String getFirst() {
		return first;
	}
	public void setFirst(String first) {
		this.first = first;
	}
	public String getLast() {
		return last;
	}
	public void setLast(String last) {
		this.last = last;
	}
	public String getMsecFirst() {
		return msecFirst;
	}
	public void setMsecFirst(String msecFirst) {
		this.msecFirst = msecFirst;
	}
	public String getMsecLast() {
		return msecLast;
	}
	public void setMsecLast(String msecLast) {
		this.msecLast = msecLast;
	}
	public String getSequenceFailures() {
		return sequenceFailures;
	}
	public void setSequenceFailures(String sequenceFailures) {
		this.sequenceFailures = sequenceFailures;
	}
	public org.branono.perfsonarui.plugins.TimeRange getRange() {
		return range;
	}
	/**
	 * Stores the given reference itself, so later changes to that TimeRange object show through
	 * getRange.
	 */
	public void setRange(org.branono.perfsonarui.plugins.TimeRange range) {
		this.range = range;
	}
	
	

}
