package io.meltedor.plugin.stamp;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;

public class Utils {
	private SwsContext toRgbaContext;
	private SwsContext fromRgbaContext;

	/** The same picture in RGBA, plane 0 packed at width*4 bytes a row. */
	public AVFrame toRGBA(AVFrame frame, AVFramePool pool) {
		AVFrame rgba = pool.getFrame(frame.width(), frame.height(), avutil.AV_PIX_FMT_RGBA);
		toRgbaContext = scale(toRgbaContext, frame, rgba);
		return rgba;
	}

	/** The RGBA picture back in the given pixel format at the same size. */
	public AVFrame toTargetFormat(AVFrame rgbaFrame, int pixelFormat, AVFramePool pool) {
		AVFrame target = pool.getFrame(rgbaFrame.width(), rgbaFrame.height(), pixelFormat);
		fromRgbaContext = scale(fromRgbaContext, rgbaFrame, target);
		return target;
	}

	/** Converts src into dst (same size), reusing the context while the formats stay the same. */
	private static SwsContext scale(SwsContext context, AVFrame src, AVFrame dst) {
		context = swscale.sws_getCachedContext(context, src.width(), src.height(), src.format(),
				dst.width(), dst.height(), dst.format(), swscale.SWS_BILINEAR, null, null, (DoublePointer) null);
		swscale.sws_scale(context, src.data(), src.linesize(), 0, src.height(), dst.data(), dst.linesize());
		return context;
	}
}
