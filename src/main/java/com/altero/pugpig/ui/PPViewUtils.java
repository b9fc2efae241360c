package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PPViewUtils {

	public static final int FLEXIBLE_WIDTH = 2, FLEXIBLE_HEIGHT = 16;

	public static Rect getViewFrame(View view) {
		return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	}

	/**
	 * Adds the view to the parent at the index, placed at the frame; a flexible width or height
	 * in the autoresizing mask makes it follow the parent's instead.
	 */
	public static void addSubview(ViewGroup parent, View view, Rect frame, int autoresizingMask, int index) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(autoresizingMask & FLEXIBLE_WIDTH) != 0 ? ViewGroup.LayoutParams.MATCH_PARENT : frame.width,
				(autoresizingMask & FLEXIBLE_HEIGHT) != 0 ? ViewGroup.LayoutParams.MATCH_PARENT : frame.height);
		params.leftMargin = frame.x;
		params.topMargin = frame.y;
		parent.addView(view, index, params);
	}
}
