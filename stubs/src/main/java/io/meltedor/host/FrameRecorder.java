package io.meltedor.host;

import io.meltedor.plugin.api.IFrameListener;
import io.meltedor.plugin.api.StreamParametersInfo;

import java.io.File;

import org.bytedeco.ffmpeg.avutil.AVFrame;

/**
 * Part of the stand-in host: a custom broadcast that records what it is sent, writing every
 * pngEvery-th video frame as a PNG into the output folder under its name.
 */
public class FrameRecorder implements IFrameListener {

	public FrameRecorder(String name, File outputDir, int pngEvery) {
		// TODO issue 6
	}

	@Override
	public AVFrame onAudioFrame(String streamId, AVFrame audioFrame) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public AVFrame onVideoFrame(String streamId, AVFrame videoFrame) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void setVideoStreamInfo(String streamId, StreamParametersInfo videoStreamInfo) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void setAudioStreamInfo(String streamId, StreamParametersInfo audioStreamInfo) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void start() {
		throw new UnsupportedOperationException("TODO");
	}
}
