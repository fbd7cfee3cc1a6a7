/*
 * Counts the audio and video frames passed to it and keeps the last stream infos and the started
 * flag for tests to read; both frame callbacks return the frame they were given.
 */
package io.meltedor.host;

import io.meltedor.plugin.api.IFrameListener;
import io.meltedor.plugin.api.StreamParametersInfo;

import java.awt.image.BufferedImage;
import java.io.File;

import org.bytedeco.ffmpeg.avutil.AVFrame;

/**
 * Part of the stand-in host: a custom broadcast that records what it is sent, writing every
 * pngEvery-th video frame as a PNG into the output folder under its name.
 */
public class FrameRecorder implements IFrameListener {
	private final String name;
	private final File outputDir;
	private final int pngEvery;
	private volatile StreamParametersInfo videoStreamInfo;
	private volatile StreamParametersInfo audioStreamInfo;
	private volatile boolean started;
	private volatile int videoFrames;
	private volatile int audioFrames;
	private volatile BufferedImage lastImage;

	public FrameRecorder(String name, File outputDir, int pngEvery) {
		this.name = name;
		this.outputDir = outputDir;
		this.pngEvery = pngEvery;
	}

	@Override
	public AVFrame onAudioFrame(String streamId, AVFrame audioFrame) {
		audioFrames++;
		return audioFrame;
	}

	@Override
	public AVFrame onVideoFrame(String streamId, AVFrame videoFrame) {
		if (videoFrames % pngEvery == 0) {
			lastImage = PublishedStream.toImage(videoFrame);
			PublishedStream.writePng(lastImage, new File(outputDir, String.format("%s-%06d.png", name, videoFrames)));
		}
		videoFrames++;
		return videoFrame;
	}

	@Override
	public void setVideoStreamInfo(String streamId, StreamParametersInfo videoStreamInfo) {
		this.videoStreamInfo = videoStreamInfo;
	}

	@Override
	public void setAudioStreamInfo(String streamId, StreamParametersInfo audioStreamInfo) {
		this.audioStreamInfo = audioStreamInfo;
	}

	@Override
	public void start() {
		started = true;
	}

	public StreamParametersInfo getVideoStreamInfo() {
		return videoStreamInfo;
	}

	public StreamParametersInfo getAudioStreamInfo() {
		return audioStreamInfo;
	}

	public boolean isStarted() {
		return started;
	}

	public int getVideoFrames() {
		return videoFrames;
	}

	public int getAudioFrames() {
		return audioFrames;
	}

	/** The picture of the last PNG written. */
	public BufferedImage getLastImage() {
		return lastImage;
	}
}
