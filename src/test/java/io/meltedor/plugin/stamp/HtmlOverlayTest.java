/*
 * Renders HTML captions through a real chromedriver, started once for the class on a free port and
 * passed to Configuration by the stamp.chrome.driver.url property. show() makes a fresh controller
 * and engine, queues one parsed caption and processes frames until the overlay has a visible
 * pixel. stamp() then lays that overlay on a blue frame and reports where the red landed. get()
 * reads the driver's /status and /sessions to see readiness and open browser sessions.
 */
package io.meltedor.plugin.stamp;

import static org.junit.jupiter.api.Assertions.*;

import io.meltedor.plugin.stamp.api.CaptionInstruction;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.URI;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.junit.jupiter.api.*;

class HtmlOverlayTest {
	static Process driver;
	static String url;
	CaptionControllerThread ctl;
	StampEngine engine;

	@BeforeAll
	static void startDriver() throws Exception {
		int port;
		// Binding port 0 and closing the socket picks a free port. /status is then polled every
		// 100 ms for at most 10 s, and the tests go on even if it never reports ready.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		driver = new ProcessBuilder("chromedriver", "--port=" + port).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		url = "http://127.0.0.1:" + port;
		System.setProperty("stamp.chrome.driver.url", url);
		for (int i = 0; i < 100 && !get("/status").contains("ready\":true"); i++)
			Thread.sleep(100);
	}

	@AfterAll
	static void stopDriver() {
		System.clearProperty("stamp.chrome.driver.url");
		driver.destroy();
	}

	@AfterEach
	void removeAll() {
		ctl.removeAllInstructions();
		ctl.setQuitFlag();
	}

	static String get(String path) {
		try (var in = URI.create(url + path).toURL().openStream()) {
			return new String(in.readAllBytes());
		} catch (Exception e) {
			return "";
		}
	}

	ProcessingResult show(String json) throws Exception {
		Configuration conf = new Configuration("htmltest");
		ConcurrentLinkedQueue<CaptionInstruction> queue = new ConcurrentLinkedQueue<>();
		ctl = new CaptionControllerThread(queue, 0, 50, null, conf);
		ctl.start();
		engine = new StampEngine("s", ctl, conf, new FrameDimension(1280, 720), 25, null);
		CaptionInstruction ci = CaptionInstruction.builder().create().fromJson(json, CaptionInstruction.class);
		ci.addDefaults();
		queue.add(ci);
		// Allows up to 200 frames 50 ms apart, about 10 s, for the page to paint; a pixel counts
		// as visible when its alpha byte is not zero.
		for (int i = 0; i < 200; i++, Thread.sleep(50)) {
			ProcessingResult r = engine.processFrame(i);
			if (!r.isNoOverlay() && Arrays.stream(px(r)).anyMatch(p -> p >>> 24 != 0))
				return r;
		}
		return fail("no frame");
	}

	static int[] px(ProcessingResult r) {
		BufferedImage o = r.getOverlays().get(0).getImage();
		return o == null ? new int[0] : o.getRGB(0, 0, o.getWidth(), o.getHeight(), null, 0, o.getWidth());
	}

	static String stamp(ProcessingResult r) {
		BufferedImage f = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
		// Holds min x, min y, max x and max y of the pure red pixels, then a count of pixels that
		// are neither red nor the untouched blue background. So "[100, 100, 199, 149, 0]" is a 100
		// by 50 red box at (100, 100) with no blended edge.
		int[] b = {9999, 9999, -1, -1, 0};
		for (int x = 0; x < 1280; x++)
			for (int y = 0; y < 720; y++)
				f.setRGB(x, y, 0xff);
		r.applyResult(f);
		for (int x = 0; x < 1280; x++)
			for (int y = 0; y < 720; y++) {
				int p = f.getRGB(x, y) & 0xffffff;
				if (p == 0xff0000) {
					b[0] = Math.min(b[0], x);
					b[1] = Math.min(b[1], y);
					b[2] = Math.max(b[2], x);
					b[3] = Math.max(b[3], y);
				} else if (p != 0xff)
					b[4]++;
			}
		return Arrays.toString(b);
	}

	static final String NONE = "\"value\":[]";
	/**
	 * A 10 by 10 red square fixed to the bottom-right of the viewport, so where it lands shows the
	 * page size; an empty value array in the /sessions reply (NONE above) means no browser session
	 * is open.
	 */
	static final String CORNER = "<div style='position:fixed;right:0;bottom:0;width:10px;height:10px;background:red'>";

	@Test
	void redBoxIsStampedAtItsPlace() throws Exception {
		assertEquals("[100, 100, 199, 149, 0]", stamp(show("{'html':\"<body style='margin:0'><div style='width:100px;height:50px;background:red'></div>\","
				+ "'position':{'x':100,'y':100},'duration':60}")));
	}

	@Test
	void scriptChangesTheOverlay() throws Exception {
		Set<Integer> seen = new HashSet<>();
		// The script counts up every 500 ms, and 40 frames 50 ms apart span about 2 s, so at least
		// three different overlay pictures must appear.
		show("{'html':\"<b id=t style='font-size:40px;color:white'></b><script>let i=0;setInterval(()=>t.textContent=i++,500)</script>\",'duration':60}");
		for (int i = 0; i < 40; i++, Thread.sleep(50))
			seen.add(Arrays.hashCode(px(engine.processFrame(i))));
		assertTrue(seen.size() >= 3, seen::toString);
	}

	@Test
	void removalAndEndTimeEndTheBrowserSession() throws Exception {
		show("{'id':'h','html':'x','duration':60}");
		assertFalse(get("/sessions").contains(NONE));
		ctl.removeInstruction("h");
		assertTrue(get("/sessions").contains(NONE));
		removeAll();
		show("{'html':'x','duration':10}");
		// A 10 s duration ends on its own; frames keep being processed while /sessions is polled
		// for up to 15 s.
		for (int i = 0; i < 150 && !get("/sessions").contains(NONE); i++, Thread.sleep(100))
			engine.processFrame(i);
		assertTrue(get("/sessions").contains(NONE));
	}

	@Test
	void pageSizeInPixelsAndFractions() throws Exception {
		assertEquals("[290, 190, 299, 199, 0]", stamp(show("{'html':\"" + CORNER + "\",'position':{'width':300,'height':200},'duration':60}")));
		removeAll();
		// Fractions scale with the frame: 0.25 × 1280 = 320 and 0.5 × 720 = 360 put the square at
		// 310–319, 350–359, just as 300 by 200 pixels put it at 290–299, 190–199.
		assertEquals("[310, 350, 319, 359, 0]", stamp(show("{'html':\"" + CORNER + "\",'position':{'width':0.25,'height':0.5},'duration':60}")));
	}
}
