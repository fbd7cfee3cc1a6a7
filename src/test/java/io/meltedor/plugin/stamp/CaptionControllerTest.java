package io.meltedor.plugin.stamp;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.meltedor.host.StandInHost;
import io.meltedor.plugin.StampPlugin;
import io.meltedor.plugin.stamp.api.CaptionInstruction;
import io.meltedor.plugin.stamp.api.CaptionInstructionMessage;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.*;

class CaptionControllerTest {
	static final Gson gson = CaptionInstruction.builder().create();
	static StandInHost host;
	static StampPlugin plugin;
	static InstructionStore store;

	@BeforeAll
	static void start() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("host.port", "0");
		settings.setProperty("host.out", Files.createTempDirectory("host").toString());
		host = StandInHost.start(settings);
		plugin = (StampPlugin) host.getContext().getBean("plugin.stamp");
		store = plugin.getInstructionStore();
	}

	@AfterAll
	static void stop() {
		host.close();
	}

	@BeforeEach
	void clear() {
		store.removeAllInstructions();
	}

	/** POST /stamp/instructions past the licence check. */
	static String post(String json) {
		CaptionInstruction ci = gson.fromJson(json, CaptionInstruction.class);
		ci.addDefaults();
		ci.getEnd();
		plugin.getInstructionQueue().add(ci);
		return ci.getId();
	}

	/** POST /stamp/instructions/batch past the licence check. */
	static Map<String, Boolean> batch(String body) {
		// A LinkedHashMap keeps the body's key order, which the result map and its toString
		// follow.
		Map<String, CaptionInstructionMessage> batch = gson.fromJson(body, new TypeToken<LinkedHashMap<String, CaptionInstructionMessage>>() {}.getType());
		Map<String, Boolean> result = new LinkedHashMap<>();
		batch.forEach((id, ci) -> {
			if (ci == null) {
				// A null entry deletes: true only when the id was stored and its removal
				// succeeded.
				result.put(id, store.getInstruction(id).isPresent() && store.removeInstruction(id));
				return;
			}
			ci.getEnd();
			// An existing id is updated with the message as given, without defaults; an unknown id
			// becomes a new instruction under that key.
			if (store.getInstruction(id).isPresent()) {
				result.put(id, store.updateInstruction(id, ci));
			} else {
				ci.setId(id);
				ci.addDefaults();
				plugin.getInstructionQueue().add(ci);
				result.put(id, true);
			}
		});
		return result;
	}

	static String at(long millisFromNow) {
		return new SimpleDateFormat(CaptionInstruction.DATE_FORMAT).format(new Date(System.currentTimeMillis() + millisFromNow));
	}

	static boolean active(String id) {
		return has(store.getActiveInstructionsCopy(), id);
	}

	static boolean waiting(String id) {
		return has(store.getInstructionPoolCopy(), id);
	}

	static boolean has(Set<CaptionInstruction> set, String id) {
		return set.stream().anyMatch(ci -> ci.getId().equals(id));
	}

	static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		// Polls every 20 ms until the condition holds or time is up; the final assert checks it
		// once more.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void postedInstructionWaitsShowsAndLeaves() throws Exception {
		// Starts 600 ms ahead and lasts 0.5 s, so it is waiting, then active, then dropped from
		// the store.
		String id = post("{\"text\":\"hi\",\"start\":\"" + at(600) + "\",\"duration\":0.5}");
		await(() -> waiting(id), 2000);
		assertFalse(active(id));
		await(() -> active(id), 2000);
		await(() -> store.getInstruction(id).isEmpty(), 2000);
		assertThrows(JsonSyntaxException.class, () -> post("{\"text\":"));
	}

	@Test
	void batchAddsUpdatesAndDeletes() throws Exception {
		String b = post("{\"text\":\"old\",\"duration\":60}");
		await(() -> active(b), 2000);
		Map<String, Boolean> result = batch("{\"a\":{\"text\":\"new\",\"duration\":60},\"" + b + "\":{\"text\":\"changed\"},\"c\":null}");
		// a is new, b existed and is updated, c was never stored so its deletion reports false.
		assertEquals("{a=true, " + b + "=true, c=false}", result.toString());
		assertEquals("changed", store.getInstruction(b).get().getText());
		await(() -> active("a"), 2000);
		assertEquals(Map.of("a", true), batch("{\"a\":null}"));
		assertFalse(active("a"));
	}

	@Test
	void updateGetAndDeleteWorkOnTheStore() throws Exception {
		String id = post("{\"text\":\"x\",\"start\":\"" + at(60000) + "\",\"duration\":5}");
		String on = post("{\"text\":\"y\",\"duration\":60}");
		await(() -> waiting(id) && active(on), 2000);
		// The delta carries id z, yet the instruction is still found under its original id below,
		// so applying it changes the text, not the id.
		CaptionInstruction stored = store.getInstruction(id).get(), delta = gson.fromJson("{\"id\":\"z\",\"text\":\"z\"}", CaptionInstruction.class);
		delta.getEnd();
		stored.applyDelta(delta);
		assertEquals("z", store.getInstruction(id).get().getText());
		assertEquals(Set.of(stored), store.getInstructionPoolCopy());
		assertEquals(Set.of(store.getInstruction(on).get()), store.getActiveInstructionsCopy());
		assertFalse(store.removeInstruction("unknown"));
		store.removeAllInstructions();
		assertTrue(store.getInstructionPoolCopy().isEmpty() && store.getActiveInstructionsCopy().isEmpty());
	}

	@Test
	void controllerRules() throws Exception {
		// Starts in ten minutes but expires 300 ms from now in epoch milliseconds, so it must
		// leave the store without ever starting.
		String expiring = post("{\"text\":\"e\",\"start\":\"" + at(600000) + "\",\"duration\":5,\"expiration\":" + (System.currentTimeMillis() + 300) + "}");
		// With neither start nor duration it is expected still waiting at the end.
		String open = post("{\"text\":\"no end\"}");
		String linked = post("{\"text\":\"l\",\"duration\":60}");
		String owner = post("{\"text\":\"o\",\"duration\":0.5,\"linkedInstructions\":[\"" + linked + "\"]}");
		await(() -> active(owner) && active(linked), 2000);
		// The linked instruction's 60 s run ends together with the 0.5 s owner.
		await(() -> !active(owner) && !active(linked), 2000);
		String later = post("{\"text\":\"r\",\"start\":\"" + at(60000) + "\",\"duration\":5}");
		await(() -> waiting(later), 2000);
		// A removal request carrying the waiting instruction's id takes it out of the pool.
		post("{\"id\":\"" + later + "\",\"removeRequest\":true}");
		await(() -> !waiting(later), 2000);
		String peer = post("{\"text\":\"t\",\"duration\":60}");
		String ticker = post("{\"text\":\"t\",\"duration\":1,\"finishTickerOnEnd\":true,"
				+ "\"transitionIn\":{\"type\":\"ticker-rtl\",\"duration\":3},\"linkedInstructions\":[\"" + peer + "\"]}");
		await(() -> active(ticker), 2000);
		long end = store.getInstruction(ticker).get().getEnd().getTime();
		await(() -> System.currentTimeMillis() > end + 500, 3000);
		// Half a second past the ticker's 1 s end, both it and its peer must still be active; the
		// next line expects both gone within 6 s.
		assertTrue(active(ticker) && active(peer));
		await(() -> !active(ticker) && !active(peer), 6000);
		await(() -> store.getInstruction(expiring).isEmpty(), 35000);
		assertTrue(waiting(open));
	}

	static CaptionControllerThread controller() {
		// A controller over an empty queue of its own, apart from the plugin's.
		return new CaptionControllerThread(new ConcurrentLinkedQueue<>(), 0, 10, null, new Configuration("t"));
	}

	@Test
	void controllerStopsAtItsTimeLimitAndOnQuit() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		CaptionControllerThread timed = controller();
		// Set before start; the thread must be alive at 100 ms and stopped within 2 s after the
		// 500 ms limit.
		timed.endTime = System.currentTimeMillis() + 500;
		timed.start();
		Thread.sleep(100);
		assertTrue(timed.isAlive());
		timed.join(2000);
		assertFalse(timed.isAlive());
		CaptionControllerThread quit = controller();
		quit.start();
		quit.setQuitFlag();
		quit.join(2000);
		assertFalse(quit.isAlive());
		// No new thread named Timer-, the default java.util.Timer name, may remain from either
		// controller.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)), 2000);
	}
}
