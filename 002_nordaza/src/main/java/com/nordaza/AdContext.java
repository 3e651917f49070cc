/*
 * Holds one ad view's state: a layout mode taken from Config, a key, a start position of -1,-1,
 * press and alpha values, and a list of items.
 */
package com.nordaza;

import android.content.Context;

import java.util.ArrayList;

public final class AdContext {
	public AdContext(Context context) {
		layoutMode = Config.defaultType;
		hidden = false;
		startX = -1;
		startY = -1;
		pressed = false;
		alpha = 0.0F;
		items = new ArrayList<Object>();
		this.context = context;
	}

	int layoutMode;
	int adBlockKey;
	private boolean hidden;
	int startX;
	int startY;
	Context context;
	private boolean pressed;
	private float alpha;

	ArrayList<Object> items;
}
