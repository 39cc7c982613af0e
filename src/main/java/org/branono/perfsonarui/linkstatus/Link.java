package org.branono.perfsonarui.linkstatus;

/**
 * A link between two ports, with its last known status. The property "statusMA", when set, is the
 * URL of the measurement archive that keeps the link's status.
 */
public class Link extends NetworkElement {

	private Port portA;

	private Port portB;

	/**
	 * Null until setStatus is called. LinkStatusAction sets it back to null for a link that no
	 * archive answered for.
	 */
	private Status status;

	public Link(String id, Port portA, Port portB) {
		super(id);
		this.portA = portA;
		this.portB = portB;
	}

	public Port getPortA() {
		return portA;
	}

	public Port getPortB() {
		return portB;
	}

	/**
	 * @return the last status received, or null when none was
	 */
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
