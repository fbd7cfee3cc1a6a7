package io.meltedor.plugin.api;

import org.bytedeco.ffmpeg.avutil.AVFrame;

/**
 * Stand-in for the media server's frame listener API: the host hands every decoded frame of a
 * stream to its listeners and goes on with the frame each one returns.
 */
public interface IFrameListener {

	AVFrame onAudioFrame(String streamId, AVFrame audioFrame);

	AVFrame onVideoFrame(String streamId, AVFrame videoFrame);

	void setVideoStreamInfo(String streamId, StreamParametersInfo videoStreamInfo);

	void setAudioStreamInfo(String streamId, StreamParametersInfo audioStreamInfo);

	void start();
}
