/*
 * Renders an HTML string in a remote Chromium session and keeps its newest screencast frame for
 * polling. The constructor opens the driver and a DevTools session, fixes the viewport to the
 * given size with a transparent background, adds a frame listener, loads the page, then starts a
 * PNG screencast. The listener thread decodes each frame and stores it under this object's lock
 * with a changed flag, which takeNewFrame clears as it hands the frame out.
 */
package io.meltedor.plugin.stamp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.SeleniumCdpConnection;
import org.openqa.selenium.devtools.v112.dom.model.RGBA;
import org.openqa.selenium.devtools.v112.emulation.Emulation;
import org.openqa.selenium.devtools.v112.page.Page;
import org.openqa.selenium.devtools.v112.v112Domains;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * An HTML page of a given size in Chromium, reached through ChromeDriver, whose frames come from
 * the browser's screencast.
 */
class HtmlScreencast implements AutoCloseable {

	private final RemoteWebDriver driver;
	private final DevTools devTools;
	/**
	 * Written by the DevTools listener thread and read by takeNewFrame, both under this object's
	 * lock.
	 */
	private BufferedImage frame;
	private boolean changed;
	private boolean closed;

	HtmlScreencast(String html, int width, int height, String chromeDriverUrl, List<String> chromeOptions, int pngQuality) {
		try {
			// A malformed URL arrives as UncheckedIOException; a string URI.create cannot parse
			// throws IllegalArgumentException instead.
			driver = new RemoteWebDriver(URI.create(chromeDriverUrl).toURL(), new ChromeOptions().addArguments(chromeOptions));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Once the driver exists, any runtime failure quits it before rethrowing, so a half-built
		// object does not keep the browser session open.
		try {
			// Selenium 4.10 does not pick v112 for a newer Chromium by itself, so it is named here.
			devTools = new DevTools(v112Domains::new, SeleniumCdpConnection.create(driver.getCapabilities()).orElseThrow());
			devTools.createSession(driver.getWindowHandle());
			// Device scale factor 1 with mobile off keeps one page pixel per image pixel at width
			// by height.
			devTools.send(Emulation.setDeviceMetricsOverride(width, height, 1, false, Optional.empty(), Optional.empty(), Optional.empty(),
					Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()));
			// Alpha 0 makes the page background transparent, so areas the HTML does not paint stay
			// see-through in the overlay.
			devTools.send(Emulation.setDefaultBackgroundColorOverride(Optional.of(new RGBA(0, 0, 0, Optional.of(0)))));
			devTools.addListener(Page.screencastFrame(), f -> {
				// Each frame is acknowledged before decoding, since the browser holds back further
				// screencast frames until the previous one is acked.
				devTools.send(Page.screencastFrameAck(f.getSessionId()));
				try {
					BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(f.getData())));
					synchronized (this) {
						frame = image;
						changed = true;
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			// The page loads only after the listener is in place; a base64 data URL carries the
			// HTML without URL escaping.
			driver.get("data:text/html;charset=utf-8;base64," + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
			// Max width and height match the viewport and everyNthFrame is 1, so every painted
			// frame is requested.
			devTools.send(Page.startScreencast(Optional.of(Page.StartScreencastFormat.PNG), Optional.of(pngQuality),
					Optional.of(width), Optional.of(height), Optional.of(1)));
		} catch (RuntimeException e) {
			driver.quit();
			throw e;
		}
	}

	/** The newest frame when it changed since the last call, else null. */
	synchronized BufferedImage takeNewFrame() {
		// After one new frame, two calls return that frame and then null; after close every call
		// returns null.
		if (closed || !changed)
			return null;
		changed = false;
		return frame;
	}

	/** Ends the browser session. */
	@Override
	public void close() {
		synchronized (this) {
			closed = true;
		}
		// The closed flag is set under the lock first, so a concurrent takeNewFrame already
		// returns null while the session ends.
		devTools.close();
		driver.quit();
	}
}
