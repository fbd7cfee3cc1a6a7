package io.meltedor.plugin.stamp.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Color;
import java.util.Objects;

/**
 * A filled box behind a caption's text: its colour, opacity 0-100 and padding in pixels.
 */
public class Box {
	private Color color;
	private int opacity = 100;
	private int padding;

	public Color getColor() {
		return color;
	}

	public int getOpacity() {
		return opacity;
	}

	public int getPadding() {
		return padding;
	}

	/** The colour as JSON shows it, #rrggbb. */
	@JsonProperty("color")
	String colorCode() {
		return colorCode(color);
	}

	static String colorCode(Color color) {
		return color == null ? null : String.format("#%06x", color.getRGB() & 0xffffff);
	}

	void addDefaults() {
		if (color == null)
			color = Color.BLACK;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Box b && Objects.equals(color, b.color) && opacity == b.opacity && padding == b.padding;
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, opacity, padding);
	}
}
