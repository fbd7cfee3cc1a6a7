package io.meltedor.app;

import static org.junit.jupiter.api.Assertions.*;

import io.meltedor.host.FrameRecorder;
import io.meltedor.host.PublishedStream.Frame;
import io.meltedor.host.StandInHost;
import io.meltedor.plugin.StampPlugin;
import io.meltedor.plugin.stamp.AVFramePool;
import io.meltedor.plugin.stamp.Configuration;
import io.meltedor.plugin.stamp.TwistBytesTask;
import io.meltedor.plugin.stamp.api.CaptionInstruction;

import java.awt.image.BufferedImage;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BooleanSupplier;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StampFrameListenerTest {
	StandInHost host;
	StampPlugin plugin;

	@AfterEach
	void stop() {
		if (host != null)
			host.close();
	}

	/**
	 * Builds a 320x240 host in a fresh temporary output directory; settings come as key-value
	 * pairs applied after the defaults, so host.width 640 replaces 320.
	 */
	void start(String... settings) throws Exception {
		Properties s = new Properties();
		s.setProperty("host.port", "0");
		s.setProperty("host.out", Files.createTempDirectory("h4").toString());
		s.setProperty("host.width", "320");
		s.setProperty("host.height", "240");
		for (int i = 0; i < settings.length; i += 2)
			s.setProperty(settings[i], settings[i + 1]);
		host = StandInHost.start(s);
		plugin = (StampPlugin) host.getContext().getBean("plugin.stamp");
	}

	/** A text at 40,40 in an orange box. */
	void stamp(double duration) throws Exception {
		// The orange box with padding 10 at 40,40 covers pixel 42,42, which the tests compare with
		// 0xff8000.
		CaptionInstruction ci = CaptionInstruction.builder().create().fromJson("{\"text\":\"Stamp\",\"duration\":" + duration
				+ ",\"position\":{\"x\":40,\"y\":40},\"style\":{\"box\":{\"color\":\"#ff8000\",\"padding\":10}}}", CaptionInstruction.class);
		ci.addDefaults();
		plugin.getInstructionQueue().add(ci);
		// Frames are only expected to carry the caption once the instruction has reached the
		// active set.
		until(() -> !plugin.getInstructionStore().getActiveInstructionsCopy().isEmpty());
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so a timeout
		// fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static void assertNear(int expected, int rgb, int tolerance) {
		// Compares blue, green and red (shifts 0, 8, 16) separately and ignores alpha; 0xff8000
		// against 0xf08810 differs by 15, 8 and 16 and passes at tolerance 24.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(expected >> shift & 255, rgb >> shift & 255, tolerance);
	}

	static void assertUntouched(Frame f, int fromY, int tolerance) {
		// Fixed to the default 320x240 frame.
		for (int y = fromY; y < 240; y++)
			for (int x = 0; x < 320; x++)
				assertNear(f.sent().getRGB(x, y), f.returned().getRGB(x, y), tolerance);
	}

	@ParameterizedTest
	@ValueSource(strings = {"yuv420p", "nv12"})
	void textIsStampedWhereItBelongsWhileItsInstructionLasts(String pixfmt) throws Exception {
		start("host.pixfmt", pixfmt);
		assertUntouched(host.getStream().publish(1), 0, 0);
		stamp(1.5);
		Frame f = host.getStream().publish(2);
		assertEquals(avutil.av_get_pix_fmt(pixfmt), f.format());
		assertNear(0xff8000, f.returned().getRGB(42, 42), 24);
		int white = 0;
		for (int x = 50; x < 110; x++)
			white += (f.returned().getRGB(x, 70) & 0xffffff) > 0xe0e0e0 ? 1 : 0;
		assertTrue(white > 3);
		// Rows from 120 down lie below the caption: they must match exactly for yuv420p and within
		// 12 per channel for nv12.
		assertUntouched(f, 120, pixfmt.equals("yuv420p") ? 0 : 12);
		// Once the 1.5 s instruction leaves the active set, frames pass through unchanged again.
		until(() -> plugin.getInstructionStore().getActiveInstructionsCopy().isEmpty());
		assertUntouched(host.getStream().publish(1), 0, 0);
	}

	@Test
	void asyncModeStampsTheBroadcastAndLeavesTheStream() throws Exception {
		// Cleared in finally so later tests start in the default mode.
		System.setProperty("stamp.async.mode", "true");
		try {
			start("host.png.every", "1");
		} finally {
			System.clearProperty("stamp.async.mode");
		}
		// In async mode the stamped frames go to a separate broadcast, which must carry 320x240
		// video and AAC audio.
		FrameRecorder r = (FrameRecorder) host.getApplication().getCustomBroadcast("stream1_stamp");
		assertTrue(r.isStarted());
		assertEquals(320, r.getVideoStreamInfo().getCodecParameters().width());
		assertEquals(240, r.getVideoStreamInfo().getCodecParameters().height());
		assertEquals(avcodec.AV_CODEC_ID_AAC, r.getAudioStreamInfo().getCodecParameters().codec_id());
		stamp(60);
		assertUntouched(host.getStream().publish(1), 0, 0);
		int n = r.getVideoFrames();
		// At least three new video frames, so the last image was made after the instruction became
		// active.
		until(() -> r.getVideoFrames() > n + 2);
		assertNear(0xff8000, r.getLastImage().getRGB(42, 42), 24);
		assertTrue(r.getAudioFrames() > n);
	}

	@ParameterizedTest
	@ValueSource(strings = {"yuv420p", "bgr24"})
	void aThousandFramesRunWithoutGrowingTheProcess(String pixfmt) throws Exception {
		start("host.pixfmt", pixfmt, "host.width", "640", "host.height", "360");
		stamp(600);
		// Thirty warm-up frames let one-time allocations happen before the first reading.
		host.getStream().publish(30);
		long before = rss();
		host.getStream().publish(1000);
		long after = rss();
		// VmRSS is in kB, so 96 << 10 allows 98304 kB of growth over 1000 frames.
		assertTrue(after - before < 96 << 10, before + " kB -> " + after + " kB");
	}

	/** The RGBA fallback reads and writes each frame within its own size when the stream shrinks. */
	@Test
	void fallbackFollowsAStreamThatShrinks() throws Exception {
		start();
		stamp(60);
		StampFrameListener listener = new StampFrameListener(plugin.getInstructionStore(), null, new Configuration("t"), null, null);
		for (int w : new int[] {1920, 320, 320}) {
			// 16:9 sizes 1920x1080, then 320x180 twice, covering a shrink and a repeat of the
			// smaller size.
			int h = w * 9 / 16;
			AVFrame f = avutil.av_frame_alloc();
			f.width(w).height(h).format(avutil.AV_PIX_FMT_BGR24);
			// Alignment 1 keeps rows w*3 bytes long, so pixel 42,42 starts at byte (42*w+42)*3.
			avutil.av_frame_get_buffer(f, 1);
			f.data(0).put(new byte[w * h * 3]);
			AVFrame out = listener.onVideoFrame("stream1", f);
			byte[] bgr = new byte[3];
			out.data(0).position((42 * w + 42) * 3).get(bgr);
			// BGR24 stores blue, green, red; the bytes are reassembled as 0xRRGGBB.
			assertNear(0xff8000, (bgr[2] & 255) << 16 | (bgr[1] & 255) << 8 | bgr[0] & 255, 24);
			avutil.av_frame_free(f);
		}
	}

	static long rss() throws Exception {
		System.gc();
		Thread.sleep(200);
		// Sums the digits of the VmRSS line of /proc/self/status (Linux only); "VmRSS:  81234 kB"
		// gives 81234.
		return Files.readAllLines(Path.of("/proc/self/status")).stream().filter(l -> l.startsWith("VmRSS"))
				.mapToLong(l -> Long.parseLong(l.replaceAll("\\D", ""))).sum();
	}

	@Test
	void twistTurnsEveryArgbIntoRgbaAboveAndBelowItsThreshold() {
		// With 100 ints, threshold 7 lies below the range size and 1000 above it, so the task runs
		// both ways.
		for (long threshold : new long[] {7, 1000}) {
			IntBuffer b = IntBuffer.allocate(100);
			for (int i = 0; i < 100; i++)
				b.put(i, 0x11223300 + i);
			ForkJoinPool.commonPool().invoke(new TwistBytesTask(0, 100, b, threshold));
			for (int i = 0; i < 100; i++)
				assertEquals(0x22330011 + (i << 8), b.get(i));
		}
	}

	@Test
	void pooledFrameIsPackedAndComesBackOnItsOwnBuffer() {
		AVFramePool pool = new AVFramePool();
		AVFrame f = pool.getFrame(5, 2, avutil.AV_PIX_FMT_RGBA);
		// The frame's own buffer, remembered before data(0) is replaced by a foreign 40-byte
		// pointer.
		long own = f.data(0).address();
		f.data(0, new BytePointer(40));
		pool.addFrame2Pool(f);
		AVFrame g = pool.getFrame(5, 2, avutil.AV_PIX_FMT_RGBA);
		assertEquals(f.address(), g.address());
		// The same frame comes back with its own buffer restored and linesize 20, i.e. 5 px * 4
		// bytes with no row padding.
		assertEquals(own, g.data(0).address());
		assertEquals(20, g.linesize(0));
		// g is still out, so this request gets another frame.
		assertNotEquals(f.address(), pool.getFrame(5, 2, avutil.AV_PIX_FMT_RGBA).address());
	}

	/** 5x5 opaque red (Y 82, U 90, V 240) on 18x12 black; linesizes 32, so the padding must stay. */
	@Test
	void yuv420BlendClipsAtTheFrameEdges() {
		BufferedImage red = new BufferedImage(5, 5, BufferedImage.TYPE_4BYTE_ABGR);
		for (int i = 0; i < 25; i++)
			red.setRGB(i % 5, i / 5, 0xffff0000);
		StampFrameListener.YuvOverlay overlay = StampFrameListener.YuvOverlay.from(red);
		StampFrameListener listener = new StampFrameListener(null, null, null, null, null);
		// Positions partly off every edge, fully inside at 3,5, and at 20,0 wholly right of the
		// 18-px frame, where nothing may change.
		for (int[] p : new int[][] {{-3, -3}, {15, 9}, {-2, 7}, {14, -1}, {3, 5}, {20, 0}}) {
			AVFrame f = avutil.av_frame_alloc();
			f.width(18).height(12).format(avutil.AV_PIX_FMT_YUV420P);
			// Alignment 32 gives linesize 32 per plane, so luma columns 18-31 and chroma columns
			// 9-31 are padding.
			avutil.av_frame_get_buffer(f, 32);
			for (int i = 0; i < 3; i++) {
				byte[] fill = new byte[512];
				Arrays.fill(fill, (byte) (i == 0 ? 16 : 128));
				f.data(i).put(fill, 0, i == 0 ? 512 : 256);
			}
			listener.blendYuv420(f, overlay, p[0], p[1]);
			// Covers padding and two rows past the height; in() is false there, so they must stay
			// 16.
			for (int y = 0; y < 14; y++)
				for (int x = 0; x < 32; x++)
					assertEquals(in(p, x, y) ? 82 : 16, f.data(0).get(y * 32 + x) & 255);
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < 16; x++) {
					int n = 0;
					for (int d = 0; d < 4; d++)
						n += in(p, 2 * x + d % 2, 2 * y + d / 2) ? 1 : 0;
					// Rounded coverage of the 2x2 luma block: n 0..4 gives 0, 64, 128, 191, 255.
					int a = (n * 255 + 2) / 4;
					// With n = 2, a = 128: U = (11520 + 16256 + 127) / 255 = 109, V = 184.
					assertEquals((90 * a + 128 * (255 - a) + 127) / 255, f.data(1).get(y * 32 + x) & 255);
					assertEquals((240 * a + 128 * (255 - a) + 127) / 255, f.data(2).get(y * 32 + x) & 255);
				}
			avutil.av_frame_free(f);
		}
	}

	static boolean in(int[] p, int x, int y) {
		return x < 18 && y < 12 && x >= p[0] && x < p[0] + 5 && y >= p[1] && y < p[1] + 5;
	}
}
