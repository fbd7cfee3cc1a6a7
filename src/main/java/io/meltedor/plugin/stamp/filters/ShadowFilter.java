package io.meltedor.plugin.stamp.filters;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A soft shadow of the image's shape, offset and at the given opacity (0-100), under the image.
 * The result has a margin on every side so the shadow fits.
 */
public class ShadowFilter {
	private final com.jhlabs.image.ShadowFilter filter;
	private final int margin;

	public ShadowFilter(int radius, int offsetX, int offsetY, int opacity) {
		// JH Labs counts y upwards; offsetY counts downwards, as on the screen.
		filter = new com.jhlabs.image.ShadowFilter(radius, offsetX, -offsetY, opacity / 100f);
		margin = radius + Math.max(Math.abs(offsetX), Math.abs(offsetY));
	}

	/** Pixels added on each side; the source lies this far in from the result's corner. */
	public int getMargin() {
		return margin;
	}

	public BufferedImage filter(BufferedImage source) {
		BufferedImage padded = new BufferedImage(source.getWidth() + 2 * margin, source.getHeight() + 2 * margin, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = padded.createGraphics();
		g.drawImage(source, margin, margin, null);
		g.dispose();
		return filter.filter(padded, null);
	}
}
