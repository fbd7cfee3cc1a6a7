/*
 * Checks CaptionInstruction's JSON handling through the Gson built by
 * CaptionInstruction.builder(). The tests cover colour and style parsing, a Jackson round trip of
 * a full POST body, and how end times, hash codes and deltas behave. They also check measured
 * sizes after addDefaults. style() wraps a JSON style object into a caption and returns its
 * TextStyle.
 */
package io.meltedor.plugin.stamp.api;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CaptionInstructionTest {
	static final Gson gson = CaptionInstruction.builder().create();

	static CaptionInstruction parse(String json) {
		return gson.fromJson(json, CaptionInstruction.class);
	}

	static TextStyle style(String members) {
		return parse("{\"style\":{" + members + "}}").getStyle();
	}

	@Test
	void coloursAndStylesParse() {
		// Colour names ignore case, #rrggbb is read as hex, an unknown name falls back to white
		// and a non-string value throws. Style names must match a constant exactly, so Bold,
		// unlike bold, gives plain.
		assertEquals(Color.RED, style("\"color\":\"ReD\"").getColor());
		assertEquals(new Color(0x12, 0x34, 0x56), style("\"color\":\"#123456\"").getColor());
		assertEquals(Color.WHITE, style("\"color\":\"nocolour\"").getColor());
		assertThrows(JsonParseException.class, () -> style("\"color\":[]"));
		for (Style s : Style.values())
			assertEquals(s, style("\"style\":\"" + s + "\"").getStyle());
		assertEquals(Style.plain, style("\"style\":\"Bold\"").getStyle());
	}

	@Test
	void jacksonWritesTheFieldsThePostBodyUses() throws Exception {
		// Jackson must write back exactly these keys and values, without the terminate listener
		// added below; comparing Gson trees ignores key order and spacing.
		String body = "{\"id\":\"a\",\"streamNames\":[\"s\"],\"start\":\"2030-01-02T03:04:05.006Z\",\"duration\":2,\"expiration\":9,"
				+ "\"text\":\"hi\",\"style\":{\"size\":20,\"font\":\"Serif\",\"style\":\"bold\",\"color\":\"#ff0000\","
				+ "\"box\":{\"color\":\"#0000ff\",\"opacity\":50,\"padding\":4}},"
				+ "\"position\":{\"x\":0.5,\"y\":9,\"z\":2,\"anchor\":\"top-center\",\"width\":0,\"height\":0},\"opacity\":80,"
				+ "\"transitionIn\":{\"type\":\"ticker\",\"duration\":1,\"speed\":0,\"delay\":0},\"finishTickerOnEnd\":true,\"linkedInstructions\":[\"b\"]}";
		CaptionInstruction ci = parse(body);
		ci.addTerminateListener(() -> {});
		assertEquals(JsonParser.parseString(body), JsonParser.parseString(new ObjectMapper().writeValueAsString(ci)));
	}

	@Test
	void endDeltaAndHashRules() {
		CaptionInstruction ci = parse("{\"id\":\"a\",\"text\":\"x\",\"start\":\"2030-01-01T00:00:00.000Z\",\"duration\":1.5}");
		// End is start plus duration, so 1.5 s adds 1500 ms. Without start, end or duration it is
		// null. A negative duration, or an end before the start, throws only when getEnd is
		// called.
		assertEquals(ci.getStart().getTime() + 1500, ci.getEnd().getTime());
		assertNull(parse("{\"text\":\"x\"}").getEnd());
		assertThrows(IllegalArgumentException.class, () -> parse("{\"duration\":-1}").getEnd());
		assertThrows(IllegalArgumentException.class,
				() -> parse("{\"start\":\"2030-01-01T00:00:00.000Z\",\"end\":\"2029-01-01T00:00:00.000Z\"}").getEnd());
		// The hash ignores the terminated flag and the listeners.
		int hash = ci.hashCode();
		ci.setTerminated(true);
		ci.addTerminateListener(() -> {});
		assertEquals(hash, ci.hashCode());
		// The delta keeps the instruction's own id and text but replaces end: 01:00:09 at +01:00
		// is 00:00:09 UTC, 9 s after the start. The font reads SansSerif although no JSON names
		// one.
		ci.applyDelta(parse("{\"id\":\"b\",\"end\":\"2030-01-01T01:00:09.000+01:00\",\"style\":{\"size\":10}}"));
		assertNotEquals(hash, ci.hashCode());
		assertEquals("a", ci.getId());
		assertEquals("x", ci.getText());
		assertEquals(ci.getStart().getTime() + 9000, ci.getEnd().getTime());
		assertEquals("SansSerif", ci.getStyle().getFont());
	}

	@Test
	void measuresTextWrappedTextAndImages() throws Exception {
		CaptionInstruction one = parse("{\"text\":\"aa\"}"), two = parse("{\"text\":\"aa aa\",\"wrapText\":true,\"wrapWidth\":1}");
		File png = File.createTempFile("img", ".png");
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", png);
		CaptionInstruction image = parse("{\"image\":\"" + png + "\"}"), url = parse("{\"image\":\"https://x/y.png\"}");
		for (CaptionInstruction ci : new CaptionInstruction[] {one, two, image, url})
			ci.addDefaults();
		// Wrapped, "aa aa" becomes two lines as wide as one "aa" and twice as high. A 7 by 5 PNG
		// file measures 7 by 5, while an image given by URL measures 0 by 0.
		Dimension d = one.getMeasuredDimensions();
		assertTrue(d.width > 0);
		assertEquals(new Dimension(d.width, 2 * d.height), two.getMeasuredDimensions());
		assertEquals(new Dimension(7, 5), image.getMeasuredDimensions());
		assertEquals(new Dimension(), url.getMeasuredDimensions());
		png.delete();
	}
}
