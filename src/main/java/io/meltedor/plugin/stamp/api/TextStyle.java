package io.meltedor.plugin.stamp.api;

import com.fasterxml.jackson.annotation.JsonProperty;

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

	/** The colour as JSON shows it, #rrggbb. */
	@JsonProperty("color")
	String colorCode() {
		return Box.colorCode(color);
	}

	/** The defaults StampEngine reads without a null check: 32 px SansSerif, plain, white; a black box. */
	void addDefaults() {
		if (size == 0)
			size = 32;
		if (font == null)
			font = "SansSerif";
		if (style == null)
			style = Style.plain;
		if (color == null)
			color = Color.WHITE;
		if (box != null)
			box.addDefaults();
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
