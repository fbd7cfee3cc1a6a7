package io.meltedor.plugin.stamp;

import org.bytedeco.ffmpeg.avutil.AVFrame;

public class Utils {

	/** The same picture in RGBA, plane 0 packed at width*4 bytes a row. */
	public AVFrame toRGBA(AVFrame frame, AVFramePool pool) {
		throw new UnsupportedOperationException("TODO");
	}

	/** The RGBA picture back in the given pixel format at the same size. */
	public AVFrame toTargetFormat(AVFrame rgbaFrame, int pixelFormat, AVFramePool pool) {
		throw new UnsupportedOperationException("TODO");
	}
}
