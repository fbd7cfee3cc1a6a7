package io.meltedor.plugin.stamp.filters;

import java.awt.image.BufferedImage;

/**
 * A soft shadow of the image's shape, offset and at the given opacity, under the image.
 */
public class ShadowFilter {

	public ShadowFilter(int radius, int offsetX, int offsetY, int opacity) {
		// TODO issue 4
	}

	public BufferedImage filter(BufferedImage source) {
		throw new UnsupportedOperationException("TODO");
	}
}
