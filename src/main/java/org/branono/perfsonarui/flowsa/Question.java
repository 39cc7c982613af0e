package org.branono.perfsonarui.flowsa;

/**
 * What was asked, in words, for example "Raw query".
 */
public class Question {

	private final String text;

	public Question(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		// Returns the text as given, null included.
		return text;
	}
}
