package io.meltedor.plugin.api;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVRational;

/**
 * Stand-in for the media server's API: the codec parameters and time base of one stream.
 */
public class StreamParametersInfo {
	private AVCodecParameters codecParameters;
	private AVRational timeBase;
	private boolean enabled;

	public AVCodecParameters getCodecParameters() {
		return codecParameters;
	}

	public void setCodecParameters(AVCodecParameters codecParameters) {
		this.codecParameters = codecParameters;
	}

	public AVRational getTimeBase() {
		return timeBase;
	}

	public void setTimeBase(AVRational timeBase) {
		this.timeBase = timeBase;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
