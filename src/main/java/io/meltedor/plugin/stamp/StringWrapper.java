package io.meltedor.plugin.stamp;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

public class StringWrapper {

	/**
	 * The lines of the text that fit the width in those metrics, broken at spaces and at line
	 * breaks. A word wider than the width stays whole on a line of its own.
	 */
	public static List<String> wrap(String text, FontMetrics metrics, int width) {
		List<String> lines = new ArrayList<>();
		for (String paragraph : text.split("\r?\n", -1)) {
			String line = null;
			for (String word : paragraph.split(" ")) {
				if (line == null) {
					line = word;
				} else if (metrics.stringWidth(line + " " + word) <= width) {
					line += " " + word;
				} else {
					lines.add(line);
					line = word;
				}
			}
			lines.add(line);
		}
		return lines;
	}
}
