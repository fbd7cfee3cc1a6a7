/*
 * Shadow settings as read from a caption's JSON, compared and hashed by value.
 */
package io.meltedor.plugin.stamp.api;

import java.util.Objects;

/**
 * A soft shadow under the overlay: blur radius and offset in pixels, opacity 0-100.
 */
public class Shadow {
	private int radius;
	private int offsetX;
	private int offsetY;
	private int opacity;

	public int getRadius() {
		return radius;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getOpacity() {
		return opacity;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when all four numbers match, so two shadows parsed from the same JSON compare
		// equal and share a hash code.
		return o instanceof Shadow s && radius == s.radius && offsetX == s.offsetX && offsetY == s.offsetY && opacity == s.opacity;
	}

	@Override
	public int hashCode() {
		return Objects.hash(radius, offsetX, offsetY, opacity);
	}
}
