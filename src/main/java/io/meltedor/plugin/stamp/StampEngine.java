/*
 * Turns caption instructions into positioned overlay images for one stream and hands them out once
 * per video frame. The constructor can fill the overlay list with a static calibration grid.
 * processFrame copies the active instructions and rebuilds the instruction overlays only when the
 * set's hash changes; fromInstruction picks the overlay kind and addTransition attaches its
 * animation steps. Every call then steps all overlays, collects each image with its position into
 * a ProcessingResult, and logs when the call took too long for the frame rate. Positions below 1
 * are read as fractions of the frame size throughout.
 */
package io.meltedor.plugin.stamp;

import io.meltedor.plugin.stamp.api.CaptionInstruction;
import io.meltedor.plugin.stamp.api.Shadow;
import io.meltedor.plugin.stamp.filters.ShadowFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StampEngine {



	private final InstructionStore instructionStore;
	private final Configuration configuration;
	private final Logger logger = LoggerFactory.getLogger(StampEngine.class);

	/**
	 * Every overlay returned per frame, calibration and instruction entries alike; after an
	 * instruction change it is re-sorted by z, so lower z comes first in the result.
	 */
	private final List<OverlayImage> overlayImages = new CopyOnWriteArrayList<>();

	private final FrameDimension frameDimension;

	/**
	 * Only the overlays built from instructions, each tagged with its instruction's id and hash,
	 * so processFrame can find edited or removed ones without touching calibration entries.
	 */
	private Set<OverlayImage> instructionOverlays = new HashSet<>();
	private boolean instructionSetChanged = true;
	/**
	 * Hash of the active set from the previous call; 0 stands for an empty set, so the first
	 * non-empty set with a nonzero hash counts as a change.
	 */
	private long lastActiveInstructionSetHash = 0;
	private long lastCallMillis = System.currentTimeMillis();

	/**
	 * Milliseconds between successive processFrame calls; flushed into a log line every 500
	 * entries.
	 */
	private List<Long> callIntervals = new ArrayList<>();

	private final double videoFps;
	private String streamName;
	private ImageCache imageCache;
	/**
	 * Makes the first calibrated frame report a change, because the grid is added in the
	 * constructor and no instruction change ever announces it.
	 */
	private boolean initialDraw = true;

	public StampEngine(String streamName, InstructionStore instructionStore, Configuration configuration, FrameDimension frameDimension, double videoFps, ImageCache imageCache) {
		this.instructionStore = instructionStore;
		this.frameDimension = frameDimension;
		this.videoFps = videoFps;
		this.configuration = configuration;
		this.imageCache = imageCache;
		this.streamName = streamName;

		// Calibration places a label every 200 px in both directions, showing its own coordinates.
		// Example: a 1920x1080 frame gives columns 0..1800 and rows 0..1000, so 10 by 6 = 60
		// labels, with font size round(1080 / 60) = 18.
		if (this.configuration.isCalibrate()) {

			// Inverse calibration draws white text instead of black.
			Color calibrationColor = configuration.isCalibrateInverse() ? Color.white : Color.black;
			int fontSize = Math.round(frameDimension.getFrameHeight() / 60f);
			for (int i = 0; i * 200 < frameDimension.getFrameWidth(); i++) {
				for (int j = 0; j * 200 < frameDimension.getFrameHeight(); j++) {

					OverlayImage o = new OverlayImage(String.format("%d;%d", i * 200, j * 200), fontSize, "SansSerif", Font.PLAIN, calibrationColor, 80, 40, 100, "grid-" + String.valueOf(i) + "-" + String.valueOf(j), 1, 0, false, 0);
					o.setX(i * 200);
					o.setY(j * 200);
					this.overlayImages.add(o);
				}
			}

			// Two help lines, each given a width of the frame width plus 10, are placed at y 110
			// and 160.
			OverlayImage info1 = new OverlayImage("If you see this message then Stamp works fine", fontSize * 2, "SansSerif", Font.PLAIN, calibrationColor,
					frameDimension.getFrameWidth() + 10, 60, 100, "info2", 1, 0, false, 0);
			OverlayImage info2 = new OverlayImage("Set 'stamp.calibrate.grid' property to false to switch this off", fontSize * 2, "SansSerif", Font.PLAIN, calibrationColor,
					frameDimension.getFrameWidth() + 10, 60, 100, "info2", 1, 0, false, 0);
			info1.setX(3);
			info1.setY(110);
			info2.setX(3);
			info2.setY(160);

			this.overlayImages.add(info1);
			this.overlayImages.add(info2);

		}
	}

	/**
	 * Called once per frame; builds a fresh ProcessingResult whose overlayChanged flag is set when
	 * the instruction set or any overlay's animation state changed. frameCount is used only in the
	 * periodic log line.
	 */
	public ProcessingResult processFrame(long frameCount) {
		long methodStartTime = System.currentTimeMillis();
		ProcessingResult result = new ProcessingResult();

		// The first interval is measured from construction time, since lastCallMillis starts
		// there.
		long diff = methodStartTime - lastCallMillis;
		callIntervals.add(diff);
		lastCallMillis = methodStartTime;
		if (callIntervals.size() == 500) {

			long acc = 0;
			for (Long l : callIntervals) {
				acc += l;
			}
			// Mean of the last 500 intervals in ms, e.g. 20000 ms summed gives 40.
			double avg = acc / 500;

			logger.info("Stamp overlay engine in " + configuration.getApplicationName() + "/" + streamName + " is running. FrameCount = " + frameCount + ", avg invocation interval (for last 500 call): " + avg + ", thread: " + Thread.currentThread().getName());
			callIntervals.clear();
		}


		Set<CaptionInstruction> activeInstructions;
		// The copy is taken while holding the shared configuration lock, and all later work in
		// this call uses only that copy.
		synchronized (configuration.getLock()) {
			activeInstructions = this.instructionStore.getActiveInstructionsCopy();
		}

		if (!activeInstructions.isEmpty()) {
			//make the comparison of incoming instructions
			instructionSetChanged = activeInstructions.hashCode() != lastActiveInstructionSetHash;
			lastActiveInstructionSetHash = activeInstructions.hashCode();

			if (instructionSetChanged) {
				result.setOverlayChanged(true);
				for (CaptionInstruction ci : activeInstructions) {

					//check if this instruction is already implemented as image
					boolean found = false;
					// A matching id with a matching hash keeps its overlay as is; a matching id
					// with a different hash means the instruction was edited, so that overlay is
					// dropped here and rebuilt below.
					Iterator<OverlayImage> it = instructionOverlays.iterator();
					while (it.hasNext()) {
						OverlayImage oi = it.next();
						if (ci.getId().equals(oi.getSourceId())) {
							if (ci.hashCode() == oi.getSourceHash()) {
								found = true;
								break;
							} else {
								//check this instruction is modified (but id remains same)

								//if there is difference between instruction in list and incoming instruction, remove image
								//it will be added in next step
								it.remove();

								//remove image from overlay result
								ci.removeOverlayImage(oi);

								// The scan continues after a removal so every stale overlay for
								// this id is cleared, not just the first.
								overlayImages.remove(oi);
								//it is not breaking the loop cause we want to remove all modified entries instead of one
							}
						}
					}

					//if not found previously, then it's new
					//add it to both list and result
					if (!found) {
						//Check if stream names contain current stream
						if (ci.getStreamNames() == null || Arrays.stream(ci.getStreamNames()).anyMatch(sn -> Objects.equals(sn, streamName))) {
							OverlayImage fresh = fromInstruction(ci);
							// fromInstruction returns null for an instruction with nothing
							// drawable, which is then skipped.
							if (fresh != null) {
								ci.addOverlayImage(fresh);
								instructionOverlays.add(fresh);

								//Calculate the corrected position here
								double x = ci.getPosition().getX();
								double y = ci.getPosition().getY();
								// The unscaled (1.0) image size is used for anchoring, e.g. anchor
								// bottom-right at (0.5, 0.9) on 1920x1080 with a 200x50 image
								// gives (760, 922).
								int width = fresh.getWidth(1.0);
								int height = fresh.getHeight(1.0);
								Dimension correctedPosition = adjustPositionWithAnchor(ci.getPosition().getAnchor(), x, y,  width, height);

								// Tickers get their start point through setPos, other overlays
								// through setX and setY.
								if (ci.isTicker()) {
									fresh.setPos((int) correctedPosition.getWidth(), (int) correctedPosition.getHeight());
									overlayImages.add(fresh);
								} else {
									fresh.setX((int) correctedPosition.getWidth());
									fresh.setY((int) correctedPosition.getHeight());
									overlayImages.add(fresh);
								}
							}
						}
					}
				}


				// remove images of instructions that are no longer active
				Iterator<OverlayImage> it = instructionOverlays.iterator();
				while (it.hasNext()) {
					OverlayImage oi = it.next();
					boolean found = false;
					for (CaptionInstruction ci : activeInstructions) {
						if (ci.getId().equals(oi.getSourceId())) {
							found = true;
							break;
						}
					}
					if (!found) {
						//remove instruction from overlay result
						overlayImages.remove(oi);
						oi.release();

						it.remove(); //remove oi from instruction set too
					}
				}
				// The sort is stable, so overlays with equal z keep their relative order.
				overlayImages.sort(Comparator.comparingInt(OverlayImage::getZ));
			}

		} else {
			// Empty set: a change is reported only if the previous set was non-empty (hash not 0);
			// all instruction overlays are removed and released, leaving the calibration entries.
			instructionSetChanged = lastActiveInstructionSetHash != 0;
			if (instructionSetChanged) {
				result.setOverlayChanged(true);
			}

			lastActiveInstructionSetHash = 0;
			//remove all existing instructions
			for (OverlayImage oi : instructionOverlays) {
				overlayImages.remove(oi);
				oi.release();
			}
			instructionOverlays.clear();
		}

		// step image overlays
		boolean anyOverlayImageDirty = false;

		for (OverlayImage oi : overlayImages) {
			// |= is used rather than || so that step runs on every overlay even after one has
			// reported it is dirty.
			anyOverlayImageDirty |= oi.step();
		}

		// initialDraw is cleared only here, on the first frame that reports a change.
		if (anyOverlayImageDirty || (initialDraw && configuration.isCalibrate())) {
			result.setOverlayChanged(true);
			initialDraw = false;
		}

		// provide the current image of every overlay
		for (OverlayImage oi : overlayImages) {
			// Every overlay is emitted every frame at scale 1.0, whether or not anything changed;
			// overlayChanged only flags that the images differ from the last call.
			BufferedImage bufferedImage = oi.getBufferedImage(1.0);
			result.addOverlay(bufferedImage, oi.getX(), oi.getY());
		}

		//calculate processing time
		long duration = System.currentTimeMillis() - methodStartTime;
		// Warns when the call used more than alertPercentage of one frame interval, e.g. 25 fps
		// gives 40 ms, and 0.8 of that is 32 ms.
		if (duration > (1000.0 / videoFps) * configuration.getAlertPercentage()) {
			logger.warn("Frame processing on " + streamName + " took " + duration + "ms which is above the "
					+ (configuration.getAlertPercentage() * 100) + "% of the interval calculated from the " + videoFps +
					" fps in " + configuration.getApplicationName() + ". If you see this message often, your server is struggling with the load.");
		}
		return result;
	}


	/**
	 * Chooses the overlay kind by the first present field, in this order: countdown above 0, clock
	 * pattern, text, image, html. Returns null when none is set, or when a text measures zero in
	 * width or height. Countdown, clock, text and image overlays get transition steps; html
	 * overlays do not. A shadow filter, if the instruction has one, and the measured dimensions
	 * are added to any non-null result.
	 */
	private OverlayImage fromInstruction(CaptionInstruction instruction) {
		//handle caption here
		Dimension d = instruction.getMeasuredDimensions();

		OverlayImage overlayImage = null;
		if (instruction.getCountDown() > 0) {
			overlayImage = new OverlayImage(
					instruction.getCountDown(),
					instruction.getStyle().getSize(), instruction.getStyle().getFont(), instruction.getStyle().getStyle().getValue(),
					instruction.getStyle().getColor(),
					(int) d.getWidth(), (int) d.getHeight(), instruction.getOpacity(), instruction.getId(),
					instruction.hashCode(), instruction.getPosition().getZ());
			addTransition(instruction, overlayImage);
		} else if (instruction.getClock() != null) {
			// An invalid SimpleDateFormat pattern is logged and replaced with HH:mm:ss, so a bad
			// clock pattern still yields an overlay.
			DateFormat sdf;
			try {
				sdf = new SimpleDateFormat(instruction.getClock());
			} catch (IllegalArgumentException e) {
				logger.error("Illegal date format found: " + instruction.getClock() + ". Please look at the docs: https://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html");
				// use default format instead
				sdf = new SimpleDateFormat("HH:mm:ss");
			}
			overlayImage = new OverlayImage(
					sdf,
					instruction.getStyle().getSize(), instruction.getStyle().getFont(), instruction.getStyle().getStyle().getValue(),
					instruction.getStyle().getColor(),
					(int) d.getWidth(), (int) d.getHeight(), instruction.getOpacity(), instruction.getId(),
					instruction.hashCode(), instruction.getPosition().getZ());
			addTransition(instruction, overlayImage);
		} else if (instruction.getText() != null) {

			if (d.getWidth() > 0 && d.getHeight() > 0) {
				overlayImage = new OverlayImage(
						instruction.getText(),
						instruction.getStyle().getSize(), instruction.getStyle().getFont(), instruction.getStyle().getStyle().getValue(),
						instruction.getStyle().getColor(),
						(int) d.getWidth(), (int) d.getHeight(), instruction.getOpacity(), instruction.getId(),
						instruction.hashCode(), instruction.getPosition().getZ(), instruction.isWrapText(), instruction.getWrapWidth());
				addTransition(instruction, overlayImage);

				// The box style is applied only to text overlays.
				if (instruction.getStyle().getBox() != null)
					overlayImage.setBox(instruction.getStyle().getBox());
			}
		} else if (instruction.getImage() != null) {


			String image;
			// For URL images the value from imageCache is passed; otherwise the instruction's
			// image string goes in directly.
			if (instruction.isImageUrl()) {
				image = imageCache.get(instruction.getImage());

			} else {
				image = instruction.getImage();
			}

			overlayImage = new OverlayImage(image, instruction.getOpacity(), instruction.getId(), instruction.hashCode(), this.videoFps, instruction.getPosition().getZ());
			addTransition(instruction, overlayImage);
		} else if (instruction.getHtml() != null) {
			// Html size per axis: above 1 is pixels, in (0, 1] a fraction of the frame, 0 or below
			// the full frame. E.g. width 0.5 on a 1280-wide frame gives 640, and 1 gives the full
			// 1280.
			int width;
			if (instruction.getPosition().getWidth() > 1) {
				width = (int) instruction.getPosition().getWidth();
			} else {
				if (instruction.getPosition().getWidth() <= 1 && instruction.getPosition().getWidth() > 0)
					width = (int) Math.round(frameDimension.getFrameWidth() * instruction.getPosition().getWidth());
				else
					width = frameDimension.getFrameWidth();

			}
			int height;
			if (instruction.getPosition().getHeight() > 1) {
				height = (int) instruction.getPosition().getHeight();
			} else {
				if (instruction.getPosition().getHeight() <= 1 && instruction.getPosition().getHeight() > 0)
					height =  (int) Math.round(frameDimension.getFrameHeight() * instruction.getPosition().getHeight());
				else
					height = frameDimension.getFrameHeight();
			}
			logger.info("overlay w = "+width+" h = "+height);
			overlayImage = new OverlayImage(instruction.getHtml(), width, height, 1, instruction.hashCode(), instruction.getId(), instruction.getOpacity(), this.videoFps, configuration.getChromeDriverUrl(), configuration.getChromeOptions(), configuration.getChromePngQuality());
		}


		Shadow shadow = instruction.getShadow();
		if (shadow != null && overlayImage != null) {
			ShadowFilter sf = new ShadowFilter(shadow.getRadius(), shadow.getOffsetX(), shadow.getOffsetY(), shadow.getOpacity());
			overlayImage.addFilter(sf);
		}

		if (overlayImage != null) {

			overlayImage.setMeasuredDimensions(d);
		}
		return overlayImage;
	}

	/**
	 * Turns a position into a top-left pixel corner; coordinates below 1 are fractions of the
	 * frame, 1 and above are pixels. The anchor's suffix moves x left by the full or half width,
	 * and its prefix moves y up by the full or half height. "-left" and "top-" leave the value as
	 * is, unmatched anchors keep the unadjusted values, and the anchor must not be null, since
	 * endsWith is called on it. Example: "center-center" at (0.5, 0.5) on 1920x1080 with a 200x100
	 * image gives (860, 490).
	 */
	private Dimension adjustPositionWithAnchor(String anchor, double x, double y, double width, double height) {
		double xi = x < 1 ? x * frameDimension.getFrameWidth() : x;
		double yi = y < 1 ? y * frameDimension.getFrameHeight() : y;
		//adjust position for anchors
		if (anchor.endsWith("-left")) {
			// The (int) casts truncate the fractional pixel before the size is subtracted.
			xi = (int) (x < 1 ? x * frameDimension.getFrameWidth() : x);
		} else if (anchor.endsWith("-right")) {
			xi = (int) (x < 1 ? x * frameDimension.getFrameWidth() : x);
			xi -= width;
		} else if (anchor.endsWith("-center")) {
			xi = (int) (x < 1 ? x * frameDimension.getFrameWidth() : x);
			xi -= width / 2;
		}
		if (anchor.startsWith("top-")) {
			yi = (int) (y < 1 ? y * frameDimension.getFrameHeight() : y);
		} else if (anchor.startsWith("bottom-")) {
			yi = (int) (y < 1 ? y * frameDimension.getFrameHeight() : y);
			yi -= height;
		} else if (anchor.startsWith("center-")) {
			yi = (int) (y < 1 ? y * frameDimension.getFrameHeight() : y);
			yi -= height / 2;
		}
		return new Dimension((int) xi, (int) yi);
	}


	/**
	 * Appends animation steps from the instruction's in and out transitions, turning seconds into
	 * frame counts by multiplying with videoFps. Steps are added in playing order: the in steps
	 * and the middle hold first, the out steps last.
	 */
	private void addTransition(CaptionInstruction instruction, OverlayImage overlayImage) {

		if (instruction.getTransitionIn() != null) {
			if ("fade".equalsIgnoreCase(instruction.getTransitionIn().getType())) {
				// Fade in, then hold: e.g. duration 10 s, in 1 s and out 2 s at 30 fps give 30
				// frames from 0 to 100 opacity, then a 210-frame hold, leaving 60 frames for the
				// fade out added below.
				overlayImage.addFadingStep(0, 100, instruction.getTransitionIn().getDuration() * videoFps);

				double outTransition = 0.0;
				if (instruction.getTransitionOut() != null) {
					outTransition = instruction.getTransitionOut().getDuration();
				}
				overlayImage.addFadingStep((instruction.getDuration() - outTransition - instruction.getTransitionIn().getDuration()) * videoFps);
			}

			if ("ticker".equalsIgnoreCase(instruction.getTransitionIn().getType()) || "ticker-rtl".equalsIgnoreCase(instruction.getTransitionIn().getType())) {
				Dimension d = instruction.getMeasuredDimensions();
				logger.info("Measured total text width of the ticker: " + d.getWidth());
				boolean rtl = instruction.getTransitionIn().getType().toLowerCase().contains("rtl");
				double y = instruction.getPosition().getY();
				int yi = (int) (y < 1 ? y * frameDimension.getFrameHeight() : y);

				double stepsNumber = 0.0;
				int delayWidth = 0;
				// Speed 0 stretches one pass over the transition duration; otherwise speed is
				// pixels per second. Either way the distance is frame width plus text width, e.g.
				// 1920 + 1080 over 10 s at speed 0 is 300 px/s, so a 2 s delay adds 600 px past
				// the end.
				if (instruction.getTransitionIn().getSpeed() == 0.0) {
					//stretch text to span over entire duration specified
					stepsNumber = instruction.getTransitionIn().getDuration() * videoFps;

					double pixelPerSec = (frameDimension.getFrameWidth() + d.getWidth()) / instruction.getTransitionIn().getDuration();
					delayWidth = (int) (pixelPerSec * instruction.getTransitionIn().getDelay());
				} else {
					// fixed speed => pixel per sec
					//we have pixel to move
					stepsNumber = (frameDimension.getFrameWidth() + d.getWidth()) / instruction.getTransitionIn().getSpeed() * videoFps;
					delayWidth = (int) (instruction.getTransitionIn().getSpeed() * instruction.getTransitionIn().getDelay());
				}


				// "ticker" runs from the right edge to minus the text width, and "ticker-rtl" from
				// minus the text width to past the right edge; the delay width extends the end
				// point, and the pass loops.
				overlayImage.addMovementStep(rtl ? (int) -d.getWidth() : frameDimension.getFrameWidth(), yi, rtl ? frameDimension.getFrameWidth() + delayWidth : (int) -d.getWidth() - delayWidth, yi, stepsNumber);
				overlayImage.setLoopAnimation(true);
			}
			if ("ticker-up".equalsIgnoreCase(instruction.getTransitionIn().getType())) {
				Dimension d = instruction.getMeasuredDimensions();
				double x = instruction.getPosition().getX();
				String anchor = instruction.getPosition().getAnchor();
				// Only the horizontal anchor applies here; the text starts just below the frame
				// and rises until it sits above the top by its height plus the delay height.
				int xi = (int) (x < 1 ? x * frameDimension.getFrameWidth() : x);

				if (anchor != null) {
					if (anchor.contains("-center")) {
						xi = (int) (xi-(d.getWidth()/2));
					} else if (anchor.contains("-right")) {
						xi = (int) (xi-d.getWidth());
					}
				}

				//TODO: rtl value should be used for letter orientation instead of to/from bottom(rtl) to top(ltr)

				//TODO: for now, we are using same speed for x and y axis, probably we shall adjust it wrt to xi and yi
				//e.g #xi/frameWidth

				double stepsNumber = 0.0;
				int delayHeight = 0;
				if (instruction.getTransitionIn().getSpeed() == 0.0) {
					//stretch text to span over entire duration specified
					stepsNumber = instruction.getTransitionIn().getDuration() * videoFps;

					double pixelPerSec = (frameDimension.getFrameHeight() + d.getHeight()) / instruction.getTransitionIn().getDuration();
					delayHeight = (int) (pixelPerSec * instruction.getTransitionIn().getDelay());
				} else {
					// fixed speed => pixel per sec
					//we have pixel to move
					stepsNumber = (frameDimension.getFrameHeight() + d.getHeight()) / instruction.getTransitionIn().getSpeed() * videoFps;
					delayHeight = (int) (instruction.getTransitionIn().getSpeed() * instruction.getTransitionIn().getDelay());
				}

				//TODO we do not have direction yet, always going from down to up(top)
				overlayImage.addMovementStep(xi, frameDimension.getFrameHeight(), xi, (int) -d.getHeight() - delayHeight, stepsNumber);
				overlayImage.setLoopAnimation(true);
			}

			if ("scroll".equalsIgnoreCase(instruction.getTransitionIn().getType())) {
				Dimension d = instruction.getMeasuredDimensions();
				double y = instruction.getPosition().getY();
				double x = instruction.getPosition().getX();

				// Scroll in slides horizontally from the right edge to the anchored position over
				// the in duration, then holds for the time left before the out transition.
				Dimension correctedPosition = adjustPositionWithAnchor(instruction.getPosition().getAnchor(), x, y, d.getWidth(), d.getHeight());

				double outTransition = 0.0;
				if (instruction.getTransitionOut() != null) {
					outTransition = instruction.getTransitionOut().getDuration();
				}
				overlayImage.addMovementStep(frameDimension.getFrameWidth(),
						(int) correctedPosition.getHeight(),
						(int) correctedPosition.getWidth(),
						(int) correctedPosition.getHeight(),
						instruction.getTransitionIn().getDuration() * videoFps);
				overlayImage.addMovementStep((instruction.getDuration() - outTransition - instruction.getTransitionIn().getDuration()) * videoFps);
			}
		}

		if (instruction.getTransitionOut() != null) {
			if ("fade".equalsIgnoreCase(instruction.getTransitionOut().getType())) {
				// Without an in transition, a hold of the duration minus the out time comes first,
				// so the fade ends at the instruction's duration.
				if (instruction.getTransitionIn() == null)
					overlayImage.addFadingStep((instruction.getDuration() - instruction.getTransitionOut().getDuration()) * videoFps);
				overlayImage.addFadingStep(100, 0, instruction.getTransitionOut().getDuration() * videoFps);
			}

			if ("scroll".equalsIgnoreCase(instruction.getTransitionOut().getType())) {
				Dimension d = instruction.getMeasuredDimensions();
				double y = instruction.getPosition().getY();
				double x = instruction.getPosition().getX();

				Dimension correctedPosition = adjustPositionWithAnchor(instruction.getPosition().getAnchor(), x, y, d.getWidth(), d.getHeight());

				// Without an in-transition, a hold is added first so the scroll ends exactly at the
				// instruction's duration.
				if (instruction.getTransitionIn() == null)
					overlayImage.addMovementStep((instruction.getDuration() - instruction.getTransitionOut().getDuration()) * videoFps);
				// Scroll out slides from the anchored position until the image lies fully left of
				// x 0, keeping the same y.
				overlayImage.addMovementStep((int) correctedPosition.getWidth(), (int) correctedPosition.getHeight(), (int) -d.getWidth(), (int) correctedPosition.getHeight(), instruction.getTransitionOut().getDuration() * videoFps);
			}
		}
	}

}
