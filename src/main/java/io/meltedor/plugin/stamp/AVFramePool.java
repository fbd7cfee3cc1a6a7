package io.meltedor.plugin.stamp;

import org.bytedeco.ffmpeg.avutil.AVFrame;

/**
 * Frames for a size and format, reused once handed back.
 */
public class AVFramePool {

	public void addFrame2Pool(AVFrame frame) {
		throw new UnsupportedOperationException("TODO");
	}
}
