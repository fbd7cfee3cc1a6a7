package io.meltedor.plugin.stamp.api;

import java.awt.Font;

/**
 * The font style of a caption's text.
 */
public enum Style {
	plain(Font.PLAIN),
	bold(Font.BOLD),
	italic(Font.ITALIC),
	bolditalic(Font.BOLD | Font.ITALIC);

	private final int value;

	Style(int value) {
		this.value = value;
	}

	/** The java.awt.Font style. */
	public int getValue() {
		return value;
	}
}
