package io.meltedor.plugin.stamp.api;

import java.awt.Color;
import java.util.Objects;

/**
 * The look of a caption's text: font size, font name, style, colour and an optional box behind.
 */
public class TextStyle {
	private int size;
	private String font;
	private Style style;
	private Color color;
	private Box box;

	public int getSize() {
		return size;
	}

	public String getFont() {
		return font;
	}

	public Style getStyle() {
		return style;
	}

	public Color getColor() {
		return color;
	}

	public Box getBox() {
		return box;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextStyle s && size == s.size && Objects.equals(font, s.font) && style == s.style
				&& Objects.equals(color, s.color) && Objects.equals(box, s.box);
	}

	@Override
	public int hashCode() {
		return Objects.hash(size, font, style, color, box);
	}
}
