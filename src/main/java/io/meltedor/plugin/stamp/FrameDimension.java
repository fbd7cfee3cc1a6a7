/*
 * An immutable pair of a frame's width and height in pixels, fixed in the constructor.
 */
package io.meltedor.plugin.stamp;

public class FrameDimension {
	private final int frameWidth;
	private final int frameHeight;

	public FrameDimension(int frameWidth, int frameHeight) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}
}
