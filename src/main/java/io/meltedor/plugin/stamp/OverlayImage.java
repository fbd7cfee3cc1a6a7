package io.meltedor.plugin.stamp;

import io.meltedor.plugin.stamp.api.Box;
import io.meltedor.plugin.stamp.filters.ShadowFilter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One overlay drawn by StampEngine: its image, place and animation steps. Every change of the
 * pixels makes a new BufferedImage, and step() reports it, so StampFrameListener's cache (kept by
 * image identity) never shows stale pixels.
 */
public class OverlayImage {
	private static final Logger logger = LoggerFactory.getLogger(OverlayImage.class);
	private static final String GIF_FORMAT = "javax_imageio_gif_image_1.0";

	private final String sourceId;
	private final int sourceHash;
	private final int z;
	private final int opacity;
	private int width;
	private int height;
	private int x;
	private int y;

	/** Text, clock and countdown: the lines shown. */
	private List<String> lines;
	private Font font;
	private Color color;
	private Box box;
	private DateFormat clock;
	private int countDown;
	private final long created = System.currentTimeMillis();

	/** Image file (several for a GIF) and HTML: what is shown; frameDelays in video frames. */
	private List<BufferedImage> frames;
	private final List<Integer> frameDelays = new ArrayList<>();
	private int frameIndex;
	/** Steps since the current frame came up; -1 as the first step shows frame 0. */
	private int frameAge = -1;
	private HtmlScreencast screencast;

	private final List<ShadowFilter> filters = new ArrayList<>();
	/** The drawn kind with its filters, at full opacity. */
	private BufferedImage content;
	private BufferedImage image;

	private record Step(boolean fading, int[] from, int[] to, int frames) {
	}

	private final List<Step> steps = new ArrayList<>();
	private int stepIndex;
	private int stepFrame;
	private int fade = 100;
	private boolean loop;
	private volatile boolean terminating;
	private volatile Runnable onTerminated;
	private boolean released;

	private OverlayImage(int width, int height, int opacity, String sourceId, int sourceHash, int z) {
		this.width = width;
		this.height = height;
		this.opacity = opacity;
		this.sourceId = sourceId;
		this.sourceHash = sourceHash;
		this.z = z;
	}

	private OverlayImage(String text, int size, String font, int fontStyle, Color color, int width, int height, int opacity, String sourceId, int sourceHash, int z) {
		this(width, height, opacity, sourceId, sourceHash, z);
		this.lines = List.of(text);
		this.font = new Font(font, fontStyle, size);
		this.color = color;
	}

	/** Text, also the calibration grid. */
	public OverlayImage(String text, int size, String font, int fontStyle, Color color, int width, int height, int opacity, String sourceId, int sourceHash, int z, boolean wrapText, int wrapWidth) {
		this(text, size, font, fontStyle, color, width, height, opacity, sourceId, sourceHash, z);
		if (wrapText) {
			TextAttributes attributes = new TextAttributes(text, size, font, fontStyle, color, 0, 0);
			attributes.setWrapText(true);
			attributes.setWrapWidth(wrapWidth);
			lines = attributes.getTextLines();
		}
		render();
	}

	/** Countdown. */
	public OverlayImage(int countDown, int size, String font, int fontStyle, Color color, int width, int height, int opacity, String sourceId, int sourceHash, int z) {
		this(String.valueOf(countDown), size, font, fontStyle, color, width, height, opacity, sourceId, sourceHash, z);
		this.countDown = countDown;
		render();
	}

	/** Clock. */
	public OverlayImage(DateFormat format, int size, String font, int fontStyle, Color color, int width, int height, int opacity, String sourceId, int sourceHash, int z) {
		this(format.format(new Date()), size, font, fontStyle, color, width, height, opacity, sourceId, sourceHash, z);
		this.clock = format;
		render();
	}

	/** Image file. */
	public OverlayImage(String imageFile, int opacity, String sourceId, int sourceHash, double fps, int z) {
		this(0, 0, opacity, sourceId, sourceHash, z);
		frames = new ArrayList<>();
		readFrames(imageFile, fps);
		width = frames.get(0).getWidth();
		height = frames.get(0).getHeight();
		render();
	}

	/** HTML page, rendered through HtmlScreencast. */
	public OverlayImage(String html, int width, int height, int z, int sourceHash, String sourceId, int opacity, double fps, String chromeDriverUrl, List<String> chromeOptions, int pngQuality) {
		this(width, height, opacity, sourceId, sourceHash, z);
		frames = List.of(new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR));
		screencast = new HtmlScreencast(html, width, height, chromeDriverUrl, chromeOptions, pngQuality);
		render();
	}

	/**
	 * The image's frames with their delays in video frames. A GIF's frames are drawn over each
	 * other at their places, as a viewer shows them. An unreadable file gives one transparent
	 * pixel.
	 */
	private void readFrames(String imageFile, double fps) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(imageFile))) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			BufferedImage canvas = null;
			for (int i = 0; i < reader.getNumImages(true); i++) {
				BufferedImage frame = reader.read(i);
				IIOMetadata metadata = reader.getImageMetadata(i);
				int left = 0, top = 0, delay = 0;
				boolean clear = false;
				if (GIF_FORMAT.equals(metadata.getNativeMetadataFormatName())) {
					IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(GIF_FORMAT);
					IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
					left = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
					top = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
					IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
					if (control != null) {
						delay = Integer.parseInt(control.getAttribute("delayTime"));
						clear = "restoreToBackgroundColor".equals(control.getAttribute("disposalMethod"));
					}
				}
				if (canvas == null)
					canvas = new BufferedImage(left + frame.getWidth(), top + frame.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g = canvas.createGraphics();
				g.drawImage(frame, left, top, null);
				frames.add(copy(canvas, canvas.getWidth(), canvas.getHeight()));
				// GIF delays are in hundredths of a second.
				frameDelays.add(Math.max(1, (int) Math.round(delay / 100.0 * fps)));
				if (clear) {
					g.setComposite(AlphaComposite.Clear);
					g.fillRect(left, top, frame.getWidth(), frame.getHeight());
				}
				g.dispose();
			}
		} catch (Exception e) {
			logger.error("Could not read image " + imageFile, e);
			frames.clear();
			frames.add(new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR));
			frameDelays.clear();
			frameDelays.add(1);
		}
	}

	private static BufferedImage copy(BufferedImage source, int width, int height) {
		BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = copy.createGraphics();
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();
		return copy;
	}

	private int padding() {
		return box == null ? 0 : box.getPadding();
	}

	/** Text lines over the box: line i's baseline at padding + i * line height + ascent. */
	private BufferedImage drawText() {
		int padding = padding();
		BufferedImage drawn = new BufferedImage(width + 2 * padding, height + 2 * padding, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = drawn.createGraphics();
		if (box != null) {
			Color c = box.getColor();
			g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), box.getOpacity() * 255 / 100));
			g.fillRect(0, 0, drawn.getWidth(), drawn.getHeight());
		}
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		g.setColor(color);
		FontMetrics metrics = g.getFontMetrics();
		for (int i = 0; i < lines.size(); i++) {
			g.drawString(lines.get(i), padding, padding + i * metrics.getHeight() + metrics.getAscent());
		}
		g.dispose();
		return drawn;
	}

	private void render() {
		content = frames != null ? frames.get(frameIndex) : drawText();
		for (ShadowFilter filter : filters) {
			content = filter.filter(content);
		}
		applyOpacity();
	}

	private void applyOpacity() {
		int alpha = opacity * fade / 100;
		if (alpha >= 100) {
			image = content;
			return;
		}
		image = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, alpha) / 100f));
		g.drawImage(content, 0, 0, null);
		g.dispose();
	}

	/** The clock's or the countdown's text now, null for other kinds. */
	private String liveText() {
		if (clock != null)
			return clock.format(new Date());
		if (countDown > 0)
			return String.valueOf(Math.max(0, countDown - (System.currentTimeMillis() - created) / 1000));
		return null;
	}

	/** The filters' margins: the image lies this far up and left of the overlay's place. */
	private int margin() {
		return filters.stream().mapToInt(ShadowFilter::getMargin).sum();
	}

	public void setX(int x) { this.x = x; }

	public void setY(int y) { this.y = y; }

	public int getX() { return x - margin(); }

	public int getY() { return y - margin(); }

	public int getZ() { return z; }

	public void setPos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public String getSourceId() { return sourceId; }

	public int getSourceHash() { return sourceHash; }

	/** The content's size with the box, without the filters' margins. */
	public int getWidth(double scale) { return (int) Math.round((width + 2 * padding()) * scale); }

	public int getHeight(double scale) { return (int) Math.round((height + 2 * padding()) * scale); }

	/** Runs one frame's step; true when the pixels or the place changed. */
	public boolean step() {
		if (released)
			return false;
		boolean redraw = false;
		String live = liveText();
		if (live != null && !live.equals(lines.get(0))) {
			lines = List.of(live);
			redraw = true;
		}
		if (frames != null && frames.size() > 1 && ++frameAge >= frameDelays.get(frameIndex)) {
			frameAge = 0;
			frameIndex = (frameIndex + 1) % frames.size();
			redraw = true;
		}
		if (screencast != null) {
			BufferedImage frame = screencast.takeNewFrame();
			if (frame != null) {
				frames = List.of(copy(frame, width, height));
				redraw = true;
			}
		}
		int oldFade = fade, oldX = x, oldY = y;
		if (stepIndex < steps.size()) {
			Step step = steps.get(stepIndex);
			double done = ++stepFrame / (double) step.frames();
			if (step.from() != null) {
				int[] value = new int[step.from().length];
				for (int i = 0; i < value.length; i++) {
					value[i] = (int) Math.round(step.from()[i] + (step.to()[i] - step.from()[i]) * done);
				}
				if (step.fading())
					fade = value[0];
				else
					setPos(value[0], value[1]);
			}
			if (stepFrame >= step.frames()) {
				stepFrame = 0;
				if (++stepIndex == steps.size() && loop && !terminating)
					stepIndex = 0;
			}
		}
		if (redraw)
			render();
		else if (fade != oldFade)
			applyOpacity();
		Runnable terminated = onTerminated;
		if (terminated != null && stepIndex >= steps.size()) {
			onTerminated = null;
			terminated.run();
		}
		return redraw || fade != oldFade || x != oldX || y != oldY;
	}

	public BufferedImage getBufferedImage(double scale) {
		return scale == 1.0 ? image : copy(image, (int) Math.round(image.getWidth() * scale), (int) Math.round(image.getHeight() * scale));
	}

	public void addFilter(ShadowFilter filter) {
		filters.add(filter);
		render();
	}

	/**
	 * The instruction's measured size. What is drawn already has its size, from the constructor
	 * or from the image itself, so nothing changes.
	 */
	public void setMeasuredDimensions(Dimension dimension) {
	}

	public void setBox(Box box) {
		this.box = box;
		render();
	}

	public void addFadingStep(int from, int to, double steps) {
		addStep(true, new int[] { from }, new int[] { to }, steps);
	}

	public void addFadingStep(double steps) {
		addStep(true, null, null, steps);
	}

	public void addMovementStep(int x1, int y1, int x2, int y2, double steps) {
		addStep(false, new int[] { x1, y1 }, new int[] { x2, y2 }, steps);
	}

	public void addMovementStep(double steps) {
		addStep(false, null, null, steps);
	}

	/** A step lasts the given number of frames, rounded, and at least one. */
	private void addStep(boolean fading, int[] from, int[] to, double steps) {
		this.steps.add(new Step(fading, from, to, Math.max(1, (int) Math.round(steps))));
	}

	public void setLoopAnimation(boolean loop) { this.loop = loop; }

	/**
	 * A looping animation finishes the pass it is on, stops, and then runs onTerminated once (the
	 * instruction's terminate listeners).
	 */
	public void terminateAfterPass(Runnable onTerminated) {
		terminating = true;
		this.onTerminated = onTerminated;
	}

	/** Frees what the overlay holds (the browser session of an HTML overlay). */
	public void release() {
		if (!released && screencast != null)
			screencast.close();
		released = true;
	}
}
