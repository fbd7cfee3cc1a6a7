package io.meltedor.plugin.stamp;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * An HTML page of a given size in Chromium, reached through ChromeDriver, whose frames come from
 * the browser's screencast.
 */
class HtmlScreencast implements AutoCloseable {

	HtmlScreencast(String html, int width, int height, String chromeDriverUrl, List<String> chromeOptions, int pngQuality) {
		// TODO issue 5
	}

	/** The newest frame when it changed since the last call, else null. */
	BufferedImage takeNewFrame() {
		throw new UnsupportedOperationException("TODO");
	}

	/** Ends the browser session. */
	@Override
	public void close() {
		// TODO issue 5
	}
}
