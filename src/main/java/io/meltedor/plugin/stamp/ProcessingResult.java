package io.meltedor.plugin.stamp;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The overlays of one frame with their places, in drawing order, and whether they changed since
 * the previous frame.
 */
public class ProcessingResult {
	private final List<BufferedImageWithCoord> overlays = new ArrayList<>();
	private boolean overlayChanged;

	public void addOverlay(BufferedImage image, int x, int y) {
		overlays.add(new BufferedImageWithCoord(image, x, y));
	}

	public List<BufferedImageWithCoord> getOverlays() {
		return overlays;
	}

	public boolean isNoOverlay() {
		return overlays.isEmpty();
	}

	public boolean isOverlayChanged() {
		return overlayChanged;
	}

	public void setOverlayChanged(boolean overlayChanged) {
		this.overlayChanged = overlayChanged;
	}

	/**
	 * Draws the overlays onto the frame's image, each over the ones before it.
	 */
	public void applyResult(BufferedImage frameImage) {
		Graphics2D g = frameImage.createGraphics();
		for (BufferedImageWithCoord overlay : overlays) {
			g.drawImage(overlay.getImage(), overlay.getX(), overlay.getY(), null);
		}
		g.dispose();
	}

	public static class BufferedImageWithCoord {
		private final BufferedImage image;
		private final int x;
		private final int y;

		public BufferedImageWithCoord(BufferedImage image, int x, int y) {
			this.image = image;
			this.x = x;
			this.y = y;
		}

		public BufferedImage getImage() {
			return image;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}
	}
}
