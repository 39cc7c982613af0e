package org.branono.perfsonarui;

/**
 * The schema of a measurement service: the third field of an MA.conf line, for example "flowsa".
 * A tab keeps only the endpoints whose schema it supports.
 */
public interface IBranonoSchema {

	/**
	 * BranonoSchema's equals and hashCode compare schemas by this value.
	 */
	String getSchema();
}
