/*
 * Holds the font, color, anchor point and wrap settings for one piece of overlay text. It also
 * keeps a current text and a separate text queued for the next loop, which both start equal.
 * getTextLines splits the current text into lines that fit wrapWidth.
 */
package io.meltedor.plugin.stamp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.List;

public class TextAttributes {
	private String text;
	private String nextLoopText;

	Font font;
	Color fontColor;
	int xPos;
	int yPos;

	boolean wrapText;
	int wrapWidth;
	boolean html;

	public TextAttributes(String txt, int size, String fName, int fStyle, Color fColor, int x, int y) {
		text = txt;
		nextLoopText = txt;
		font = new Font(fName, fStyle, size);
		fontColor = fColor;
		xPos = x;
		// yPos is stored one font size below the given y, e.g. y 40 with size 18 gives 58.
		yPos = y + size;
	}

	public void setWrapText(boolean wrapText) {
		this.wrapText = wrapText;
	}

	public void setWrapWidth(int wrapWidth) {
		this.wrapWidth = wrapWidth;
	}

	/**
	 * Current text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Set current text
	 */
	public void setText(String text) {
		this.text = text;
	}


	/**
	 * Text will be shown in next loop
	 */
	public String getNextLoopText() {
		return nextLoopText;
	}

	/**
	 * Set text which will be shown in next loop
	 */
	public void setNextLoopText(String nextLoopText) {
		this.nextLoopText = nextLoopText;
	}

	public boolean isWrapText() {
		return wrapText;
	}

	public List<String> getTextLines(){
		//we need to create outputimage to access font metrics
		BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics graphics = bi.getGraphics();
		FontMetrics metrics = graphics.getFontMetrics(font);

		return StringWrapper.wrap(text, metrics, wrapWidth);
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	public boolean isHtml() {
		return html;
	}
}
