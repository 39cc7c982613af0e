package org.branono.perfsonarui.lookingglass;

import java.io.Serializable;
import java.util.Objects;

import org.branono.perfsonarui.lookingglass.model.LGEndpoint;

/**
 * A device of a measurement point; pairs with equal points and devices are equal.
 */
public class MPDevicePair implements Serializable {

	private static final long serialVersionUID = 1L;

	private LGEndpoint mp;
	private String device;

	public MPDevicePair(LGEndpoint mp, String device) {
		this.mp = mp;
		this.device = device;
	}

	public LGEndpoint getMp() {
		return mp;
	}

	public String getDevice() {
		return device;
	}

	@Override
	public boolean equals(Object o) {
		// Objects.equals lets a null point or device equal another null. hashCode uses the same
		// two fields, so pairs work as the HashMap keys in LookingGlassClientModel.
		return o instanceof MPDevicePair && Objects.equals(mp, ((MPDevicePair) o).mp)
				&& Objects.equals(device, ((MPDevicePair) o).device);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mp, device);
	}

	/**
	 * The title of the device's result tab.
	 */
	@Override
	public String toString() {
		// A null device or point prints as "null".
		return device + " @ " + mp;
	}
}
