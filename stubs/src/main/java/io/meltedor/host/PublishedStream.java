/*
 * Each frame draws moving colour bars into a BGR image, converts them with swscale into a newly
 * allocated frame of the configured pixel format, and passes that video frame and one shared
 * silent mono audio frame through the application's frame listeners in turn. Each listener
 * receives the previous one's return value. start() first announces the stream and gives each
 * listener its stream info, then a daemon thread publishes at fps. publish() holds the same lock,
 * so both paths number frames in one sequence. Every pngEvery-th frame, as the listeners returned
 * it, is written as a PNG. close() stops the thread before freeing the native buffers.
 */
package io.meltedor.host;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.plugin.api.IFrameListener;
import io.meltedor.plugin.api.StreamParametersInfo;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part of the stand-in host: publishes one stream of generated frames (settings host.stream,
 * host.width, host.height, host.fps, host.pixfmt, host.png.every, host.out).
 */
public class PublishedStream implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(PublishedStream.class);
	private static final Color[] BARS = {Color.white, Color.yellow, Color.cyan, Color.green, Color.magenta, Color.red, Color.blue, Color.black};
	private static final int SAMPLE_RATE = 44100;

	private final MelteDorApplicationAdapter app;
	private final String streamId;
	private final int width;
	private final int height;
	private final int fps;
	private final int pixelFormat;
	private final int pngEvery;
	private final File outputDir;
	/** Drawn each frame; its bytes are BGR24, copied into pictureFrame and converted from there. */
	private final BufferedImage picture;
	private final AVFrame pictureFrame;
	private final AVFrame audioFrame;
	private SwsContext toStream;
	private long frameNo;
	private volatile boolean running;
	private Thread thread;

	/** A published frame as it was sent and as the listeners gave it back (in that pixel format). */
	public record Frame(long number, BufferedImage sent, BufferedImage returned, int format) {
	}

	public PublishedStream(MelteDorApplicationAdapter app, Properties settings) {
		this.app = app;
		streamId = settings.getProperty("host.stream", "stream1");
		width = Integer.parseInt(settings.getProperty("host.width", "1280"));
		height = Integer.parseInt(settings.getProperty("host.height", "720"));
		fps = Integer.parseInt(settings.getProperty("host.fps", "25"));
		pixelFormat = avutil.av_get_pix_fmt(settings.getProperty("host.pixfmt", "yuv420p"));
		pngEvery = Integer.parseInt(settings.getProperty("host.png.every", "25"));
		outputDir = new File(settings.getProperty("host.out", "target/host-output"));
		picture = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		pictureFrame = newFrame(width, height, avutil.AV_PIX_FMT_BGR24);

		audioFrame = avutil.av_frame_alloc();
		audioFrame.nb_samples(SAMPLE_RATE / fps).format(avutil.AV_SAMPLE_FMT_FLTP).sample_rate(SAMPLE_RATE);
		avutil.av_channel_layout_default(audioFrame.ch_layout(), 1);
		avutil.av_frame_get_buffer(audioFrame, 0);
		avutil.av_samples_set_silence(audioFrame.extended_data(), 0, audioFrame.nb_samples(), 1, avutil.AV_SAMPLE_FMT_FLTP);
	}

	/** Tells the application that the stream started, then publishes frames on its own thread. */
	public void start() {
		app.streamStarted(streamId);
		AVCodecParameters video = avcodec.avcodec_parameters_alloc().codec_type(avutil.AVMEDIA_TYPE_VIDEO)
				.codec_id(avcodec.AV_CODEC_ID_H264).width(width).height(height).format(pixelFormat);
		AVCodecParameters audio = avcodec.avcodec_parameters_alloc().codec_type(avutil.AVMEDIA_TYPE_AUDIO)
				.codec_id(avcodec.AV_CODEC_ID_AAC).format(avutil.AV_SAMPLE_FMT_FLTP).sample_rate(SAMPLE_RATE);
		avutil.av_channel_layout_default(audio.ch_layout(), 1);
		for (IFrameListener listener : app.getFrameListeners(streamId)) {
			listener.setVideoStreamInfo(streamId, info(video, fps));
			listener.setAudioStreamInfo(streamId, info(audio, SAMPLE_RATE));
			listener.start();
		}
		running = true;
		thread = new Thread(() -> {
			long next = System.nanoTime();
			while (running) {
				synchronized (this) {
					publishFrame(false);
				}
				next += 1_000_000_000L / fps;
				LockSupport.parkNanos(next - System.nanoTime());
			}
		}, "stream-" + streamId);
		thread.setDaemon(true);
		thread.start();
	}

	/** Publishes frames now, beside the stream's own thread, and returns the last one. */
	public synchronized Frame publish(int frames) {
		for (int i = 1; i < frames; i++) {
			publishFrame(false);
		}
		return publishFrame(true);
	}

	private Frame publishFrame(boolean keep) {
		long number = frameNo++;
		draw(number);
		pictureFrame.data(0).put(((DataBufferByte) picture.getRaster().getDataBuffer()).getData());
		// Rows aligned as a decoder's are, so a row may be longer than the picture.
		AVFrame frame = avutil.av_frame_alloc();
		frame.width(width).height(height).format(pixelFormat).pts(number);
		avutil.av_frame_get_buffer(frame, 0);
		toStream = convert(toStream, pictureFrame, frame);
		BufferedImage sent = keep ? toImage(frame) : null;

		AVFrame video = frame;
		AVFrame audio = audioFrame.pts(number * audioFrame.nb_samples());
		for (IFrameListener listener : app.getFrameListeners(streamId)) {
			video = listener.onVideoFrame(streamId, video);
			audio = listener.onAudioFrame(streamId, audio);
		}
		BufferedImage returned = keep || number % pngEvery == 0 ? toImage(video) : null;
		if (number % pngEvery == 0) {
			writePng(returned, new File(outputDir, String.format("%s-%06d.png", streamId, number)));
		}
		Frame published = new Frame(number, sent, returned, video.format());
		avutil.av_frame_free(frame);
		return published;
	}

	/** Colour bars moving left, darkening towards the bottom. */
	private void draw(long number) {
		Graphics2D g = picture.createGraphics();
		int shift = (int) (number * 4 % width);
		for (int i = 0; i < 16; i++) {
			g.setColor(BARS[i % 8]);
			g.fillRect(i * width / 8 - shift, 0, width / 8 + 1, height);
		}
		g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 0), 0, height, new Color(0, 0, 0, 128)));
		g.fillRect(0, 0, width, height);
		g.dispose();
	}

	private static StreamParametersInfo info(AVCodecParameters parameters, int timeBaseDen) {
		StreamParametersInfo info = new StreamParametersInfo();
		info.setCodecParameters(parameters);
		info.setTimeBase(avutil.av_make_q(1, timeBaseDen));
		info.setEnabled(true);
		return info;
	}

	/** A frame with packed rows. */
	private static AVFrame newFrame(int width, int height, int format) {
		AVFrame frame = avutil.av_frame_alloc();
		frame.width(width).height(height).format(format);
		avutil.av_frame_get_buffer(frame, 1);
		return frame;
	}

	private static SwsContext convert(SwsContext context, AVFrame src, AVFrame dst) {
		context = swscale.sws_getCachedContext(context, src.width(), src.height(), src.format(),
				dst.width(), dst.height(), dst.format(), swscale.SWS_BILINEAR, null, null, (DoublePointer) null);
		swscale.sws_scale(context, src.data(), src.linesize(), 0, src.height(), dst.data(), dst.linesize());
		return context;
	}

	/** The frame's picture, whatever its pixel format. */
	static BufferedImage toImage(AVFrame frame) {
		AVFrame bgr = newFrame(frame.width(), frame.height(), avutil.AV_PIX_FMT_BGR24);
		swscale.sws_freeContext(convert(null, frame, bgr));
		BufferedImage image = new BufferedImage(frame.width(), frame.height(), BufferedImage.TYPE_3BYTE_BGR);
		bgr.data(0).get(((DataBufferByte) image.getRaster().getDataBuffer()).getData());
		avutil.av_frame_free(bgr);
		return image;
	}

	static void writePng(BufferedImage image, File file) {
		try {
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			logger.warn("Writing " + file + " failed", e);
		}
	}

	@Override
	public void close() {
		running = false;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (this) {
			avutil.av_frame_free(pictureFrame);
			avutil.av_frame_free(audioFrame);
			swscale.sws_freeContext(toStream);
		}
	}
}
