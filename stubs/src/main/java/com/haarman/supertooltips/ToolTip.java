// Stand-in for the supertooltips library (com.haarman.supertooltips): what a tooltip bubble shows, built up by the caller.
package com.haarman.supertooltips;

public class ToolTip {

	String text;
	int color;
	int textColor;
	boolean shadow;
	// The fork's animation codes are not known; the bubble appears without animation.
	int animationType;
	int drawableResId;
	int drawableStart;
	int drawableEnd;

	public ToolTip withText(String text) {
		this.text = text;
		return this;
	}

	public ToolTip withColor(int color) {
		this.color = color;
		return this;
	}

	public ToolTip withTextColor(int textColor) {
		this.textColor = textColor;
		return this;
	}

	public ToolTip withShadow(boolean shadow) {
		this.shadow = shadow;
		return this;
	}

	public ToolTip withAnimationType(int animationType) {
		this.animationType = animationType;
		return this;
	}

	// The drawable replaces the characters [start, end) of the rendered text.
	public ToolTip withDrawable(int drawableResId, int start, int end) {
		this.drawableResId = drawableResId;
		drawableStart = start;
		drawableEnd = end;
		return this;
	}
}
