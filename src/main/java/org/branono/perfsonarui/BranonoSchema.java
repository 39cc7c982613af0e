/*
 * Wraps a schema string so that schemas compare by value: equality accepts any IBranonoSchema with
 * the same string, and hashCode hashes that same text, so instances work as map keys and set
 * members.
 */
package org.branono.perfsonarui;

import java.io.Serializable;

/**
 * A schema named by its string; two schemas with the same string are equal.
 */
public class BranonoSchema implements IBranonoSchema, Serializable {

	private static final long serialVersionUID = 1L;

	protected final String schema;

	public BranonoSchema(String schema) {
		this.schema = schema;
	}

	public static BranonoSchema getInstance(String schema) {
		return new BranonoSchema(schema);
	}

	public String getSchema() {
		return schema;
	}

	@Override
	public boolean equals(Object o) {
		// String.valueOf turns a null schema into the text "null", so a null schema compares and
		// hashes as that text instead of throwing.
		return o instanceof IBranonoSchema && String.valueOf(schema).equals(((IBranonoSchema) o).getSchema());
	}

	@Override
	public int hashCode() {
		return String.valueOf(schema).hashCode();
	}

	@Override
	public String toString() {
		return schema;
	}
}
