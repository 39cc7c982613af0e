package org.branono.perfsonarui.flowsa;

/**
 * A question and the result that the archive gave: FlowData, TopData or Statistics.
 */
public class Query {

	private final Question question;
	private final Object result;

	public Query(Question question, Object result) {
		this.question = question;
		this.result = result;
	}

	public Object getResult() {
		return result;
	}

	@Override
	public String toString() {
		// Shows only the question; a null question prints as "null".
		return String.valueOf(question);
	}
}
