package io.meltedor.plugin.stamp;

import io.meltedor.plugin.stamp.api.Box;
import io.meltedor.plugin.stamp.filters.ShadowFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.List;

/**
 * One overlay drawn by StampEngine: its image, place and animation steps.
 */
public class OverlayImage {

	/** Text, also the calibration grid. */
	public OverlayImage(String text, int size, String font, int fontStyle, Color color, int width, int height, int opacity, String sourceId, int sourceHash, int z, boolean wrapText, int wrapWidth) {
		// TODO issue 4
	}

	/** Countdown. */
	public OverlayImage(int countDown, int size, String font, int fontStyle, Color color, int width, int height, int opacity, String sourceId, int sourceHash, int z) {
		// TODO issue 4
	}

	/** Clock. */
	public OverlayImage(DateFormat format, int size, String font, int fontStyle, Color color, int width, int height, int opacity, String sourceId, int sourceHash, int z) {
		// TODO issue 4
	}

	/** Image file. */
	public OverlayImage(String imageFile, int opacity, String sourceId, int sourceHash, double fps, int z) {
		// TODO issue 4
	}

	/** HTML page, rendered through HtmlScreencast. */
	public OverlayImage(String html, int width, int height, int z, int sourceHash, String sourceId, int opacity, double fps, String chromeDriverUrl, List<String> chromeOptions, int pngQuality) {
		// TODO issue 4/5
	}

	public void setX(int x) { throw new UnsupportedOperationException("TODO"); }

	public void setY(int y) { throw new UnsupportedOperationException("TODO"); }

	public int getX() { throw new UnsupportedOperationException("TODO"); }

	public int getY() { throw new UnsupportedOperationException("TODO"); }

	public void setPos(int x, int y) { throw new UnsupportedOperationException("TODO"); }

	public String getSourceId() { throw new UnsupportedOperationException("TODO"); }

	public int getSourceHash() { throw new UnsupportedOperationException("TODO"); }

	public int getWidth(double scale) { throw new UnsupportedOperationException("TODO"); }

	public int getHeight(double scale) { throw new UnsupportedOperationException("TODO"); }

	/** Runs one frame's step; true when the pixels or the place changed. */
	public boolean step() { throw new UnsupportedOperationException("TODO"); }

	public BufferedImage getBufferedImage(double scale) { throw new UnsupportedOperationException("TODO"); }

	public void addFilter(ShadowFilter filter) { throw new UnsupportedOperationException("TODO"); }

	public void setMeasuredDimensions(Dimension dimension) { throw new UnsupportedOperationException("TODO"); }

	public void setBox(Box box) { throw new UnsupportedOperationException("TODO"); }

	public void addFadingStep(int from, int to, double steps) { throw new UnsupportedOperationException("TODO"); }

	public void addFadingStep(double steps) { throw new UnsupportedOperationException("TODO"); }

	public void addMovementStep(int x1, int y1, int x2, int y2, double steps) { throw new UnsupportedOperationException("TODO"); }

	public void addMovementStep(double steps) { throw new UnsupportedOperationException("TODO"); }

	public void setLoopAnimation(boolean loop) { throw new UnsupportedOperationException("TODO"); }

	/**
	 * A looping animation finishes the pass it is on, stops, and then runs onTerminated once (the
	 * instruction's terminate listeners).
	 */
	public void terminateAfterPass(Runnable onTerminated) { throw new UnsupportedOperationException("TODO"); }

	/** Frees what the overlay holds (the browser session of an HTML overlay). */
	public void release() { throw new UnsupportedOperationException("TODO"); }
}
