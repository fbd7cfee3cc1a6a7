package io.meltedor.plugin.stamp.api;

import com.google.gson.GsonBuilder;

import io.meltedor.plugin.stamp.OverlayImage;
import io.meltedor.plugin.stamp.TerminateListener;

import java.awt.Dimension;
import java.util.Date;

/**
 * One caption instruction as posted to the REST API, with its runtime state.
 */
public class CaptionInstruction {

	public static GsonBuilder builder() { return new GsonBuilder(); }

	public void addDefaults() { throw new UnsupportedOperationException("TODO"); }

	public void applyDelta(CaptionInstruction delta) { throw new UnsupportedOperationException("TODO"); }

	public String getId() { throw new UnsupportedOperationException("TODO"); }

	public String[] getStreamNames() { throw new UnsupportedOperationException("TODO"); }

	public Date getStart() { throw new UnsupportedOperationException("TODO"); }

	public Date getEnd() { throw new UnsupportedOperationException("TODO"); }

	public double getDuration() { throw new UnsupportedOperationException("TODO"); }

	public long getExpiration() { throw new UnsupportedOperationException("TODO"); }

	public String getText() { throw new UnsupportedOperationException("TODO"); }

	public String getClock() { throw new UnsupportedOperationException("TODO"); }

	public int getCountDown() { throw new UnsupportedOperationException("TODO"); }

	public String getImage() { throw new UnsupportedOperationException("TODO"); }

	public String getHtml() { throw new UnsupportedOperationException("TODO"); }

	public TextStyle getStyle() { throw new UnsupportedOperationException("TODO"); }

	public Position getPosition() { throw new UnsupportedOperationException("TODO"); }

	public int getOpacity() { throw new UnsupportedOperationException("TODO"); }

	public boolean isWrapText() { throw new UnsupportedOperationException("TODO"); }

	public int getWrapWidth() { throw new UnsupportedOperationException("TODO"); }

	public Shadow getShadow() { throw new UnsupportedOperationException("TODO"); }

	public Transition getTransitionIn() { throw new UnsupportedOperationException("TODO"); }

	public Transition getTransitionOut() { throw new UnsupportedOperationException("TODO"); }

	public boolean isFinishTickerOnEnd() { throw new UnsupportedOperationException("TODO"); }

	public String[] getLinkedInstructions() { throw new UnsupportedOperationException("TODO"); }

	public boolean isRemoveRequest() { throw new UnsupportedOperationException("TODO"); }

	public boolean isImageUrl() { throw new UnsupportedOperationException("TODO"); }

	public boolean isTicker() { throw new UnsupportedOperationException("TODO"); }

	public String getShortDescription() { throw new UnsupportedOperationException("TODO"); }

	public Dimension getMeasuredDimensions() { throw new UnsupportedOperationException("TODO"); }

	public boolean isTerminationInProgress() { throw new UnsupportedOperationException("TODO"); }

	public void setTerminationInProgress(boolean terminationInProgress) { throw new UnsupportedOperationException("TODO"); }

	public boolean isTerminated() { throw new UnsupportedOperationException("TODO"); }

	public void setTerminated(boolean terminated) { throw new UnsupportedOperationException("TODO"); }

	public void addTerminateListener(TerminateListener listener) { throw new UnsupportedOperationException("TODO"); }

	public void addOverlayImage(OverlayImage overlayImage) { throw new UnsupportedOperationException("TODO"); }

	public void removeOverlayImage(OverlayImage overlayImage) { throw new UnsupportedOperationException("TODO"); }

	public void onRemoved() { throw new UnsupportedOperationException("TODO"); }
}
