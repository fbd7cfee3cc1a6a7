package io.meltedor.plugin.stamp.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gson.GsonBuilder;

import io.meltedor.plugin.stamp.ColorDeserializer;
import io.meltedor.plugin.stamp.OverlayImage;
import io.meltedor.plugin.stamp.StyleDeserializer;
import io.meltedor.plugin.stamp.TerminateListener;
import io.meltedor.plugin.stamp.TextAttributes;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * One caption instruction as posted to the REST API, with its runtime state. The JSON fields are
 * boxed where a delta must tell "not set" apart; the runtime state is transient, so neither Gson
 * nor Jackson sees it. Jackson (the host's GET answers) writes the fields, not the getters.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CaptionInstruction {
	/** The one date format of start and end, read by Gson and written by Jackson. */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	private String id;
	private String[] streamNames;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = DATE_FORMAT)
	private Date start;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = DATE_FORMAT)
	private Date end;
	private Double duration;
	private Long expiration;
	private String text;
	private String clock;
	private Integer countDown;
	private String image;
	private String html;
	private TextStyle style;
	private Position position;
	private Integer opacity;
	private Boolean wrapText;
	private Integer wrapWidth;
	private Shadow shadow;
	private Transition transitionIn;
	private Transition transitionOut;
	private Boolean finishTickerOnEnd;
	private String[] linkedInstructions;
	private Boolean removeRequest;

	private transient volatile boolean terminationInProgress;
	private transient volatile boolean terminated;
	private transient List<TerminateListener> terminateListeners = new ArrayList<>();
	private transient List<OverlayImage> overlayImages = new CopyOnWriteArrayList<>();

	public static GsonBuilder builder() {
		return new GsonBuilder()
				.registerTypeAdapter(java.awt.Color.class, new ColorDeserializer())
				.registerTypeAdapter(Style.class, new StyleDeserializer())
				.setDateFormat(DATE_FORMAT);
	}

	/** An id and a start when none is given, and what StampEngine reads without a null check. */
	public void addDefaults() {
		if (id == null)
			id = UUID.randomUUID().toString();
		if (start == null)
			start = new Date();
		addLookDefaults();
	}

	private void addLookDefaults() {
		if (style == null)
			style = new TextStyle();
		style.addDefaults();
		if (position == null)
			position = new Position();
		position.addDefaults();
		if (opacity == null)
			opacity = 100;
	}

	/** What the delta sets replaces the stored values; the id stays. */
	public void applyDelta(CaptionInstruction delta) {
		if (delta.streamNames != null) streamNames = delta.streamNames;
		if (delta.start != null) start = delta.start;
		if (delta.end != null) end = delta.end;
		if (delta.duration != null) duration = delta.duration;
		if (delta.expiration != null) expiration = delta.expiration;
		if (delta.text != null) text = delta.text;
		if (delta.clock != null) clock = delta.clock;
		if (delta.countDown != null) countDown = delta.countDown;
		if (delta.image != null) image = delta.image;
		if (delta.html != null) html = delta.html;
		if (delta.style != null) style = delta.style;
		if (delta.position != null) position = delta.position;
		if (delta.opacity != null) opacity = delta.opacity;
		if (delta.wrapText != null) wrapText = delta.wrapText;
		if (delta.wrapWidth != null) wrapWidth = delta.wrapWidth;
		if (delta.shadow != null) shadow = delta.shadow;
		if (delta.transitionIn != null) transitionIn = delta.transitionIn;
		if (delta.transitionOut != null) transitionOut = delta.transitionOut;
		if (delta.finishTickerOnEnd != null) finishTickerOnEnd = delta.finishTickerOnEnd;
		if (delta.linkedInstructions != null) linkedInstructions = delta.linkedInstructions;
		if (delta.removeRequest != null) removeRequest = delta.removeRequest;
		// a new style or position may be partial
		addLookDefaults();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String[] getStreamNames() {
		return streamNames;
	}

	public Date getStart() {
		return start;
	}

	/**
	 * The end when given, else start plus duration when both are known, else null. Throws when the
	 * end would not come after the start.
	 */
	public Date getEnd() {
		if (end != null) {
			if (start != null && !end.after(start))
				throw new IllegalArgumentException("The end " + end + " is not after the start " + start + " in " + getShortDescription());
			return end;
		}
		if (duration == null)
			return null;
		if (duration <= 0)
			throw new IllegalArgumentException("The duration " + duration + " is not positive in " + getShortDescription());
		return start == null ? null : new Date(start.getTime() + Math.round(duration * 1000));
	}

	/** Seconds shown: the duration when given, else the time from start to end. */
	public double getDuration() {
		if (duration != null)
			return duration;
		return start != null && end != null ? (end.getTime() - start.getTime()) / 1000.0 : 0;
	}

	public long getExpiration() {
		return expiration == null ? 0 : expiration;
	}

	public String getText() {
		return text;
	}

	public String getClock() {
		return clock;
	}

	public int getCountDown() {
		return countDown == null ? 0 : countDown;
	}

	public String getImage() {
		return image;
	}

	public String getHtml() {
		return html;
	}

	public TextStyle getStyle() {
		return style;
	}

	public Position getPosition() {
		return position;
	}

	public int getOpacity() {
		return opacity == null ? 100 : opacity;
	}

	public boolean isWrapText() {
		return Boolean.TRUE.equals(wrapText);
	}

	public int getWrapWidth() {
		return wrapWidth == null ? 0 : wrapWidth;
	}

	public Shadow getShadow() {
		return shadow;
	}

	public Transition getTransitionIn() {
		return transitionIn;
	}

	public Transition getTransitionOut() {
		return transitionOut;
	}

	public boolean isFinishTickerOnEnd() {
		return Boolean.TRUE.equals(finishTickerOnEnd);
	}

	public String[] getLinkedInstructions() {
		return linkedInstructions;
	}

	public boolean isRemoveRequest() {
		return Boolean.TRUE.equals(removeRequest);
	}

	public boolean isImageUrl() {
		return image != null && (image.startsWith("http://") || image.startsWith("https://"));
	}

	public boolean isTicker() {
		return transitionIn != null && transitionIn.getType() != null
				&& transitionIn.getType().toLowerCase().matches("ticker(-rtl|-up)?");
	}

	public String getShortDescription() {
		String what = getCountDown() > 0 ? "countdown " + countDown
				: clock != null ? "clock " + clock
				: text != null ? "text \"" + abbreviate(text) + "\""
				: image != null ? "image " + image
				: html != null ? "html \"" + abbreviate(html) + "\""
				: isRemoveRequest() ? "remove request" : "nothing";
		return id + ": " + what;
	}

	private static String abbreviate(String s) {
		return s.length() > 40 ? s.substring(0, 37) + "..." : s;
	}

	@Override
	public String toString() {
		return "CaptionInstruction[" + getShortDescription() + ", start " + start
				+ (end != null ? ", end " + end : duration != null ? ", " + duration + " s" : "") + "]";
	}

	/**
	 * The pixel size of what will be drawn, without box padding or shadow: the (wrapped) text, the
	 * clock's or the countdown's text in the style's font, or a local image file; 0x0 otherwise.
	 */
	public Dimension getMeasuredDimensions() {
		if (getCountDown() > 0)
			return measure(List.of(String.valueOf(countDown)));
		if (clock != null) {
			SimpleDateFormat format;
			try {
				format = new SimpleDateFormat(clock);
			} catch (IllegalArgumentException e) {
				// StampEngine falls back to the same pattern
				format = new SimpleDateFormat("HH:mm:ss");
			}
			return measure(List.of(format.format(new Date())));
		}
		if (text != null) {
			if (!isWrapText())
				return measure(List.of(text));
			TextAttributes attributes = new TextAttributes(text, style.getSize(), style.getFont(), style.getStyle().getValue(), style.getColor(), 0, 0);
			attributes.setWrapText(true);
			attributes.setWrapWidth(getWrapWidth());
			return measure(attributes.getTextLines());
		}
		if (image != null && !isImageUrl()) {
			try {
				BufferedImage read = ImageIO.read(new File(image));
				if (read != null)
					return new Dimension(read.getWidth(), read.getHeight());
			} catch (IOException e) {
				// not readable: nothing to measure
			}
		}
		return new Dimension();
	}

	private Dimension measure(List<String> lines) {
		Font font = new Font(style.getFont(), style.getStyle().getValue(), style.getSize());
		FontMetrics metrics = new BufferedImage(10, 10, BufferedImage.TYPE_4BYTE_ABGR).getGraphics().getFontMetrics(font);
		int width = lines.stream().mapToInt(metrics::stringWidth).max().orElse(0);
		return new Dimension(width, lines.size() * metrics.getHeight());
	}

	public boolean isTerminationInProgress() {
		return terminationInProgress;
	}

	public void setTerminationInProgress(boolean terminationInProgress) {
		this.terminationInProgress = terminationInProgress;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}

	/**
	 * The listener fires once, when the first of the instruction's overlays ends the pass it is on,
	 * or at once when it has none.
	 */
	public void addTerminateListener(TerminateListener listener) {
		synchronized (terminateListeners) {
			terminateListeners.add(listener);
		}
		if (overlayImages.isEmpty())
			fireTerminated();
		else
			overlayImages.forEach(oi -> oi.terminateAfterPass(this::fireTerminated));
	}

	private void fireTerminated() {
		List<TerminateListener> listeners;
		synchronized (terminateListeners) {
			listeners = new ArrayList<>(terminateListeners);
			terminateListeners.clear();
		}
		listeners.forEach(TerminateListener::onTerminated);
	}

	public void addOverlayImage(OverlayImage overlayImage) {
		overlayImages.add(overlayImage);
		if (terminationInProgress)
			overlayImage.terminateAfterPass(this::fireTerminated);
	}

	public void removeOverlayImage(OverlayImage overlayImage) {
		overlayImages.remove(overlayImage);
		overlayImage.release();
	}

	/** Releases the instruction's overlays. */
	public void onRemoved() {
		overlayImages.forEach(OverlayImage::release);
		overlayImages.clear();
	}

	/** The values the JSON sets, for equals and hashCode. */
	private Object[] jsonValues() {
		return new Object[] {id, streamNames, start, end, duration, expiration, text, clock, countDown, image, html, style,
				position, opacity, wrapText, wrapWidth, shadow, transitionIn, transitionOut, finishTickerOnEnd,
				linkedInstructions, removeRequest};
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CaptionInstruction c && Arrays.deepEquals(jsonValues(), c.jsonValues());
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(jsonValues());
	}
}
