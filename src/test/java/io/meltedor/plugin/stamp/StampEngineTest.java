/*
 * Drives StampEngine frame by frame against one CaptionControllerThread shared by the class, which
 * moves instructions from the static queue into activeInstructionPool using a temporary
 * ImageCache. ci() parses a caption with a 60 s duration, fills its defaults and queues it; on()
 * also waits until the controller has activated it, so the next frame includes it. Before each
 * test the pool is emptied and a new 1280 by 720, 25 fps engine is made. frames(n) processes n
 * frames and stamps the last result onto a transparent frame, so any pixel no overlay covers reads
 * 0. The last two tests call OverlayImage and StringWrapper directly.
 */
package io.meltedor.plugin.stamp;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import io.meltedor.plugin.stamp.api.CaptionInstruction;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.imageio.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StampEngineTest {
	static Gson gson = CaptionInstruction.builder().create();
	static ConcurrentLinkedQueue<CaptionInstruction> queue = new ConcurrentLinkedQueue<>();
	static Configuration conf = new Configuration("test");
	static ImageCache cache;
	static CaptionControllerThread ctl;
	StampEngine engine;
	ProcessingResult result;

	@BeforeAll
	static void start() throws Exception {
		cache = new ImageCache(Files.createTempDirectory("cache").toString());
		ctl = new CaptionControllerThread(queue, 0, 10, cache, conf);
		ctl.start();
	}

	@AfterAll
	static void stop() {
		ctl.setQuitFlag();
	}

	@BeforeEach
	void fresh() {
		ctl.removeAllInstructions();
		engine = new StampEngine("s", ctl, conf, new FrameDimension(1280, 720), 25, cache);
	}

	static CaptionInstruction ci(String json) {
		// The prepended duration is the default; a later duration key in json replaces it, as
		// fadeInAndOut and scrollInAndOut need.
		CaptionInstruction ci = gson.fromJson("{'duration':60," + json + "}", CaptionInstruction.class);
		ci.addDefaults();
		queue.add(ci);
		return ci;
	}

	static CaptionInstruction on(String json) {
		CaptionInstruction ci = ci(json);
		await(() -> ctl.activeInstructionPool.containsKey(ci.getId()));
		return ci;
	}

	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.onSpinWait();
		}
	}

	BufferedImage frames(int n) {
		for (int i = 0; i < n; i++)
			result = engine.processFrame(i);
		BufferedImage f = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB);
		result.applyResult(f);
		return f;
	}

	int[] img(int i) {
		BufferedImage b = result.getOverlays().get(i).getImage();
		return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
	}

	static File image(String type, Color... colors) throws Exception {
		File file = File.createTempFile("img", "." + type);
		ImageWriter w = ImageIO.getImageWritersByFormatName(type).next();
		try (var out = ImageIO.createImageOutputStream(file)) {
			w.setOutput(out);
			w.prepareWriteSequence(null);
			for (Color c : colors) {
				BufferedImage b = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
				var g = b.getGraphics();
				g.setColor(c);
				g.fillRect(0, 0, 20, 20);
				w.writeToSequence(new IIOImage(b, null, null), null);
			}
			w.endWriteSequence();
		}
		return file;
	}

	@Test
	void textLandsAtItsAnchor() {
		String box = "'text':'Hi','style':{'box':{'color':'blue','padding':10}},'position':";
		on(box + "{'x':100,'y':50}");
		on(box + "{'x':0.5,'y':0.5,'anchor':'center-center'}");
		on(box + "{'x':1200,'y':700,'anchor':'bottom-right'}");
		BufferedImage f = frames(1);
		// The three boxes share text and padding, so the first overlay's size fits all of them.
		// The anchors place the top-left at (100, 50), at (640 − w/2, 360 − h/2) for the centred
		// fractions 0.5, 0.5, and at (1200 − w, 700 − h) for bottom-right; both box corners must
		// be blue and the pixels just outside untouched.
		int w = result.getOverlays().get(0).getImage().getWidth(), h = result.getOverlays().get(0).getImage().getHeight();
		for (int[] p : new int[][] { { 100, 50 }, { (int) (640 - w / 2.0), (int) (360 - h / 2.0) }, { 1200 - w, 700 - h } }) {
			assertEquals(0xFF0000FF, f.getRGB(p[0], p[1]));
			assertEquals(0xFF0000FF, f.getRGB(p[0] + w - 1, p[1] + h - 1));
			assertEquals(0, f.getRGB(p[0] - 1, p[1] - 1));
			assertEquals(0, f.getRGB(p[0] + w, p[1] + h));
		}
	}

	@Test
	void textInColourStyleAndLines() {
		int z = 0;
		for (String s : new String[] { "plain", "bold", "italic" })
			on("'text':'Wg','position':{'z':" + z++ + "},'style':{'color':'red','size':40,'style':'" + s + "'}");
		on("'text':'aa bb','wrapText':true,'wrapWidth':5,'position':{'z':9}");
		frames(1);
		for (int i = 0; i < 3; i++) {
			assertTrue(Arrays.stream(img(i)).anyMatch(c -> c == 0xFFFF0000));
			assertFalse(Arrays.equals(img(i), img((i + 1) % 3)));
		}
		// Type 2 is TYPE_INT_ARGB and style 0 is plain. The expected height assumes the default
		// caption font is plain SansSerif 32, with wrapWidth 5 forcing "aa bb" onto two lines.
		int line = new BufferedImage(1, 1, 2).getGraphics().getFontMetrics(new Font("SansSerif", 0, 32)).getHeight();
		assertEquals(2 * line, result.getOverlays().get(3).getImage().getHeight());
	}

	@Test
	void shadowUnderTheBox() {
		CaptionInstruction ci = on("'text':'Hi','position':{'x':100,'y':100},'style':{'box':{'color':'blue','padding':5}},'shadow':{'radius':2,'offsetX':8,'offsetY':8,'opacity':100}");
		BufferedImage f = frames(1);
		// The box is the measured text plus 5 pixels of padding on each side. With the shadow
		// shifted 8 pixels, the point (w + 4, h + 4) from the box corner lies past the box but
		// inside the opaque black shadow.
		int w = ci.getMeasuredDimensions().width + 10, h = ci.getMeasuredDimensions().height + 10;
		assertEquals(0xFF0000FF, f.getRGB(100, 100));
		assertEquals(0xFF000000, f.getRGB(100 + w + 4, 100 + h + 4));
		assertEquals(0, f.getRGB(99, 99));
	}

	@Test
	void higherZDrawnAbove() {
		String[] colors = { "yellow", "lime", "blue", "red" };
		// Lime has the highest z (3), so it must show where all four default-placed boxes overlap.
		int[] z = { 2, 3, 0, 1 };
		for (int i = 0; i < 4; i++)
			on("'text':'Hi','position':{'z':" + z[i] + "},'style':{'box':{'color':'" + colors[i] + "'}}");
		assertEquals(0xFF00FF00, frames(1).getRGB(1, 1));
	}

	@Test
	void clockChangesEachSecond() throws Exception {
		on("'clock':'HH:mm:ss'");
		frames(1);
		int[] before = img(0);
		Thread.sleep(1000);
		frames(1);
		assertTrue(result.isOverlayChanged());
		assertFalse(Arrays.equals(before, img(0)));
	}

	@Test
	void countdownGoesDown() throws Exception {
		on("'countDown':5");
		// Static texts 5, 4 and 3 are added at z 1, 2 and 3. After waiting 0, 1 and 2 s, overlay 0
		// must match overlay i pixel for pixel, so the countdown reads 5, then 4, then 3.
		for (int i = 5; i > 2; i--)
			on("'text':'" + i + "','position':{'z':" + (6 - i) + "}");
		for (int i = 1; i < 4; i++) {
			Thread.sleep(i > 1 ? 1000 : 0);
			frames(1);
			assertArrayEquals(img(i), img(0));
		}
	}

	@Test
	void imageAtItsOpacityAndGifFrames() throws Exception {
		// Opacity 50 gives alpha 127 ± 1 (half of 255) with the red kept. The two-colour GIF moves
		// to its next frame on the next processed frame, so the pixel at (105, 5) changes.
		on("'image':'" + image("gif", Color.red).getPath() + "','opacity':50,'position':{'x':10,'y':10}");
		on("'image':'" + image("gif", Color.red, Color.blue).getPath() + "','position':{'x':100}");
		BufferedImage f = frames(1);
		assertEquals(0xFF0000, f.getRGB(15, 15) & 0xFFFFFF);
		assertEquals(127, f.getRGB(15, 15) >>> 24, 1);
		assertNotEquals(f.getRGB(105, 5), frames(1).getRGB(105, 5));
	}

	@Test
	void imageUrlOnceDownloaded() throws Exception {
		byte[] png = Files.readAllBytes(image("gif", Color.red).toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			try { Thread.sleep(500); } catch (InterruptedException e) { }
			x.sendResponseHeaders(200, png.length);
			x.getResponseBody().write(png);
			x.close();
		});
		server.start();
		try {
			CaptionInstruction ci = ci("'image':'http://127.0.0.1:" + server.getAddress().getPort() + "/a.png'");
			// The server answers after 500 ms, so 200 ms in the download is still running; the
			// instruction is not yet active, and no overlay is drawn until it is.
			Thread.sleep(200);
			frames(1);
			assertTrue(result.isNoOverlay());
			await(() -> ctl.activeInstructionPool.containsKey(ci.getId()));
			assertEquals(0xFFFF0000, frames(1).getRGB(5, 5));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void fadeInAndOut() {
		on("'text':'Hi','style':{'box':{'color':'blue'}},'duration':4,'transitionIn':{'type':'fade','duration':1},'transitionOut':{'type':'fade','duration':1}");
		// Frames count up across calls. One frame into the 25-frame fade-in gives alpha 255/25 ≈
		// 10; 25 frames give full alpha, and 75 are still full. At 88 frames the caption is 13
		// frames into the last second's fade-out, leaving 12/25 × 255 ≈ 122. At 100 frames (4 s)
		// the caption ends.
		assertEquals(10, frames(1).getRGB(1, 1) >>> 24, 1);
		assertEquals(255, frames(24).getRGB(1, 1) >>> 24);
		assertEquals(255, frames(50).getRGB(1, 1) >>> 24);
		assertEquals(122, frames(13).getRGB(1, 1) >>> 24, 1);
		assertEquals(0, frames(12).getRGB(1, 1));
	}

	@ParameterizedTest
	@ValueSource(strings = { "ticker:-1", "ticker-rtl:1", "ticker-up:-1" })
	void tickerCrossesAndLoops(String type) {
		// Each parameter is a ticker type and the sign its coordinate must move by. p holds x, or
		// y for ticker-up, at frames 1 to 51. A 2 s transition at 25 fps takes 50 frames, so frame
		// 51 repeats frame 1, and frames 1 and 50 lie past opposite edges.
		String[] t = type.split(":");
		on("'text':'Ticker','position':{'x':50,'y':100},'transitionIn':{'type':'" + t[0] + "','duration':2}");
		int[] p = new int[52];
		for (int i = 1; i < 52; i++) {
			frames(1);
			ProcessingResult.BufferedImageWithCoord o = result.getOverlays().get(0);
			p[i] = t[0].endsWith("up") ? o.getY() : o.getX();
		}
		assertEquals(Integer.parseInt(t[1]), Integer.signum(p[25] - p[1]));
		assertTrue(Math.min(p[1], p[50]) < 0 && Math.max(p[1], p[50]) >= (t[0].endsWith("up") ? 700 : 1250));
		assertEquals(p[1], p[51]);
	}

	@ParameterizedTest
	@ValueSource(strings = { "ticker", "ticker-up" })
	void tickerSpeedIsPixelsPerSecond(String type) {
		on("'text':'Ticker','transitionIn':{'type':'" + type + "','speed':250}");
		frames(1);
		ProcessingResult.BufferedImageWithCoord o = result.getOverlays().get(0);
		frames(1);
		ProcessingResult.BufferedImageWithCoord p = result.getOverlays().get(0);
		// 250 pixels per second at 25 fps is 10 pixels per frame, to the left or upwards, within
		// 1.
		assertEquals(-10, type.endsWith("up") ? p.getY() - o.getY() : p.getX() - o.getX(), 1);
	}

	@ParameterizedTest
	@ValueSource(strings = { ",'transitionIn':{'type':'scroll','duration':1}", "" })
	void scrollInAndOut(String in) {
		on("'text':'S','duration':4,'position':{'x':100,'y':100},'transitionOut':{'type':'scroll','duration':1}" + in);
		// Runs 100 frames (4 s). With a scroll-in the caption enters from past the right edge;
		// without one it starts at x 100. It rests at 100 at frames 25 and 75, and the 1 s
		// scroll-out takes it past the left edge by frame 100, with y staying 100 throughout.
		int[] x = new int[101];
		for (int i = 1; i <= 100; i++) {
			frames(1);
			x[i] = result.getOverlays().get(0).getX();
			assertEquals(100, result.getOverlays().get(0).getY());
		}
		assertTrue((in.isEmpty() ? x[1] == 100 : x[1] > 1200) && x[100] < 0);
		assertEquals(100, x[25]);
		assertEquals(100, x[75]);
	}

	@Test
	void changedRemovedAndOtherStreams() {
		CaptionInstruction ci = on("'text':'A'");
		on("'text':'B','streamNames':['other']");
		frames(1);
		assertEquals(1, result.getOverlays().size());
		int[] a = img(0);
		ctl.updateInstruction(ci.getId(), gson.fromJson("{'text':'AB'}", CaptionInstruction.class));
		frames(1);
		assertTrue(result.isOverlayChanged());
		assertFalse(Arrays.equals(a, img(0)));
		ctl.removeInstruction(ci.getId());
		assertTrue(frames(1).getRGB(0, 0) == 0 && result.isNoOverlay());
		ctl.removeAllInstructions();
		CaptionInstruction negative = null;
		// Tries ids n0, n1, … until one gives a negative hashCode, so removal is also checked for
		// such an instruction.
		for (int i = 0; negative == null || negative.hashCode() >= 0; i++) {
			negative = gson.fromJson("{'id':'n" + i + "','text':'N','duration':60}", CaptionInstruction.class);
			negative.addDefaults();
		}
		String id = negative.getId();
		queue.add(negative);
		await(() -> ctl.activeInstructionPool.containsKey(id));
		frames(1);
		ctl.removeInstruction(id);
		frames(1);
		assertTrue(result.isOverlayChanged());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void calibrationGrid(boolean inverse) {
		// The properties are only set while this Configuration is built, so it must read them
		// then. The expected 30 overlays, and more than 20 grid-coloured pixels in each sample
		// region (black, or white when inverse), are what the grid draws.
		System.setProperty("stamp.calibrate.grid", "true");
		System.setProperty("stamp.calibrate.inverse", "" + inverse);
		try {
			engine = new StampEngine("s", ctl, new Configuration("test"), new FrameDimension(1280, 720), 25, cache);
		} finally {
			System.clearProperty("stamp.calibrate.grid");
			System.clearProperty("stamp.calibrate.inverse");
		}
		BufferedImage f = frames(1);
		assertTrue(result.isOverlayChanged());
		assertEquals(7 * 4 + 2, result.getOverlays().size());
		int color = inverse ? 0xFFFFFFFF : 0xFF000000;
		for (int[] r : new int[][] { { 200, 200, 80, 40 }, { 0, 110, 1280, 50 }, { 0, 160, 1280, 50 } })
			assertTrue(Arrays.stream(f.getRGB(r[0], r[1], r[2], r[3], null, 0, r[2])).filter(c -> c != 0 && (c & 0xFFFFFF) == (color & 0xFFFFFF)).count() > 20);
	}

	@Test
	void stepsRunInOrderLoopAndEndAfterPass() {
		OverlayImage o = new OverlayImage("x", 20, "SansSerif", 0, Color.red, 10, 10, 100, "i", 1, 0, false, 0);
		// Moving (0, 0) to (10, 0) in 2 steps gives 5,0 and 10,0. The fading step makes step()
		// return false (shown as -), and the second move gives 10,5 and 10,10. The loop repeats
		// this; terminateAfterPass, asked during the second pass, lets that pass finish before
		// step() stays false and the listener runs once.
		o.addMovementStep(0, 0, 10, 0, 2);
		o.addFadingStep(1);
		o.addMovementStep(10, 0, 10, 10, 2);
		o.setLoopAnimation(true);
		StringBuilder s = new StringBuilder();
		int[] ended = { 0 };
		for (int i = 0; i < 12; i++) {
			if (i == 6)
				o.terminateAfterPass(() -> ended[0]++);
			s.append(o.step() ? o.getX() + "," + o.getY() + " " : "- ");
		}
		assertEquals("5,0 10,0 - 10,5 10,10 5,0 10,0 - 10,5 10,10 - - ", s.toString());
		assertEquals(1, ended[0]);
	}

	@Test
	void wrapsAtSpacesAndLineBreaks() {
		var m = new BufferedImage(1, 1, 2).getGraphics().getFontMetrics(new Font("SansSerif", 0, 20));
		// Lines break at spaces once they pass the given width, and at the line break. A word
		// wider than the width, such as abcdef against 1 pixel, stays whole on its own line.
		assertEquals(List.of("aa bb", "cc", "dd"), StringWrapper.wrap("aa bb cc\ndd", m, m.stringWidth("aa bb")));
		assertEquals(List.of("abcdef", "x"), StringWrapper.wrap("abcdef x", m, 1));
	}
}
