/*
 * Reads a whole text file into one string, appending a newline after every line.
 */
package org.branono.base.util.iptrie;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class StringBufferUtilities {

	public static String getContents(String filename) {

		StringBuffer fileContent = new StringBuffer();

		BufferedReader br = null;

		try {

			String line;

			br = new BufferedReader(new FileReader(filename));

			while ((line = br.readLine()) != null) {
				fileContent.append(line).append("\n");
			}

		} catch (FileNotFoundException e) {
			// A missing or unreadable file only prints a stack trace, and the text read so far,
			// possibly empty, is returned.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return fileContent.toString();

	}
}
