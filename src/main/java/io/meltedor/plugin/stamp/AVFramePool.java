package io.meltedor.plugin.stamp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;

/**
 * Frames for a size and format, reused once handed back.
 */
public class AVFramePool {
	private final Map<String, Deque<AVFrame>> frames = new HashMap<>();

	/**
	 * A handed-back frame of that size and format, else a new one. Rows are packed (buffer align 1),
	 * so an RGBA plane 0 is width*4 bytes a row.
	 */
	public AVFrame getFrame(int width, int height, int format) {
		AVFrame frame = queue(width, height, format).poll();
		if (frame == null) {
			frame = avutil.av_frame_alloc();
			frame.width(width).height(height).format(format);
			avutil.av_frame_get_buffer(frame, 1);
		}
		return frame;
	}

	public void addFrame2Pool(AVFrame frame) {
		// The caller may have pointed plane 0 at memory of its own; plane 0 starts the frame's buffer.
		frame.data(0, frame.buf(0).data());
		queue(frame.width(), frame.height(), frame.format()).push(frame);
	}

	private Deque<AVFrame> queue(int width, int height, int format) {
		return frames.computeIfAbsent(width + "x" + height + "@" + format, key -> new ArrayDeque<>());
	}
}
