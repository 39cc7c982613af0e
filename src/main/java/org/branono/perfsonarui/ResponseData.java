package org.branono.perfsonarui;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import org.branono.perfsonarui.plugins.ITimeValueResponse;
import org.branono.perfsonarui.plugins.IUserData;

/**
 * The time/value pairs of an answer, one row each: the id of the data they belong to, the time,
 * the value, its units and its type (the name of the measured value); and the user data the
 * answer was for. Observers are told of every row added.
 */
public class ResponseData extends Observable implements ITimeValueResponse {

	protected List<Object[]> rows = new ArrayList<Object[]>();
	protected IUserData userdata;

	public ResponseData() {
	}

	public void add(String id, Date time, Double value, String units, String type) {
		// The column order id, time, value, units, type is what getID through getType index, so
		// these must change together.
		rows.add(new Object[] { id, time, value, units, type });
		// setChanged must come first, or notifyObservers tells no one. Observers run in the thread
		// that adds the row.
		setChanged();
		notifyObservers();
	}

	public int size() {
		return rows.size();
	}

	/**
	 * Each getter throws IndexOutOfBoundsException for a row outside 0 to size()-1.
	 */
	public Object getID(int row) {
		return rows.get(row)[0];
	}

	public Object getTime(int row) {
		return rows.get(row)[1];
	}

	public Object getValue(int row) {
		return rows.get(row)[2];
	}

	public Object getUnits(int row) {
		return rows.get(row)[3];
	}

	public Object getType(int row) {
		return rows.get(row)[4];
	}

	/**
	 * @return the user data the answer was for, with the answer's metadata as its response
	 */
	public IUserData getUserdata() {
		return userdata;
	}

	public void setUserdata(IUserData userdata) {
		this.userdata = userdata;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (Object[] row : rows) {
			b.append(row[0]).append(' ').append(row[1]).append(' ').append(row[2]).append(' ').append(row[3])
					.append(' ').append(row[4]).append('\n');
		}
		return b.toString();
	}
}
