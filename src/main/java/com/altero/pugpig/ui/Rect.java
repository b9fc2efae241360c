package com.altero.pugpig.ui;

/**
 * A view's frame: origin and size, in pixels.
 */
public class Rect {
	public final int x, y, width, height;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
