package com.altero.pugpig.ui;

/**
 * Insets of a frame's four edges, in pixels.
 */
public class EdgeInsets {
	public final int top, left, bottom, right;

	public EdgeInsets(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}
