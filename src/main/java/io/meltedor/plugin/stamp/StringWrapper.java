package io.meltedor.plugin.stamp;

import java.awt.FontMetrics;
import java.util.List;

public class StringWrapper {

	/** The lines of the text that fit the width in those metrics. */
	public static List<String> wrap(String text, FontMetrics metrics, int width) {
		throw new UnsupportedOperationException("TODO");
	}
}
