package org.branono.perfsonarui.lookingglass.support;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Marks every occurrence of a text in a text component, replacing earlier marks.
 */
public class TextHighlighter {

	private final Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);

	/**
	 * @param caseSensitive false to ignore case
	 * @param wholeWord true to mark only whole words
	 */
	public void highlight(JTextComponent area, String pattern, boolean caseSensitive, boolean wholeWord) {
		Highlighter highlighter = area.getHighlighter();
		// Earlier marks go first, so a search with no match leaves the text unmarked.
		highlighter.removeAllHighlights();
		// Quoting makes every character literal, so a pattern like "a.b" matches only that exact
		// text.
		String regex = Pattern.quote(pattern);
		if (wholeWord) {
			regex = "\\b" + regex + "\\b";
		}
		Matcher m = Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE).matcher(area.getText());
		try {
			while (m.find()) {
				highlighter.addHighlight(m.start(), m.end(), painter);
			}
		} catch (BadLocationException x) {
			// The offsets come from the component's current text; the checked exception is
			// rethrown unchecked.
			throw new IllegalStateException(x);
		}
	}
}
