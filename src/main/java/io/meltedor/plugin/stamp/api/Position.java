package io.meltedor.plugin.stamp.api;

import java.util.Objects;

/**
 * Where a caption goes: x and y in pixels, or below 1 a fraction of the frame; z orders the
 * overlays; the anchor reads "vertical-horizontal" (top, center, bottom - left, center, right);
 * width and height size an HTML page, in pixels or as a fraction of the frame.
 */
public class Position {
	private double x;
	private double y;
	private int z;
	private String anchor;
	private double width;
	private double height;

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public String getAnchor() {
		return anchor;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	void addDefaults() {
		if (anchor == null)
			anchor = "top-left";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Position p && x == p.x && y == p.y && z == p.z && Objects.equals(anchor, p.anchor) && width == p.width && height == p.height;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y, z, anchor, width, height);
	}
}
