// Stand-in for the supertooltips library (com.haarman.supertooltips): the layout over a screen that holds its tooltip bubbles.
package com.haarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolTipRelativeLayout extends RelativeLayout {

	public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Callers pass 100 for the full width and 0.5 or 0.6 for part of it, so the width is read as a
	// fraction of the layout's, at most all of it.
	public ToolTipView showToolTipForView(ToolTip toolTip, View view, float widthPercent) {
		ToolTipView toolTipView = new ToolTipView(getContext(), toolTip, view, Math.min(widthPercent, 1f));
		addView(toolTipView);
		return toolTipView;
	}
}
