// Stand-in for the supertooltips library (com.haarman.supertooltips): the bubble shown next to an anchor view.
package com.haarman.supertooltips;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * The bubble is plain text on a coloured rectangle with no pointer toward the anchor, unlike the
 * library's tooltip, which draws one.
 */
public class ToolTipView extends TextView implements ViewTreeObserver.OnGlobalLayoutListener {

	private final View anchor;
	private final float widthFraction;

	ToolTipView(Context context, ToolTip toolTip, View anchor, float widthFraction) {
		super(context);
		this.anchor = anchor;
		this.widthFraction = widthFraction;
		CharSequence text = Html.fromHtml(toolTip.text);
		if (toolTip.drawableResId != 0) {
			SpannableStringBuilder spanned = new SpannableStringBuilder(text);
			Drawable drawable = context.getResources().getDrawable(toolTip.drawableResId);
			drawable.setBounds(0, 0, getLineHeight(), getLineHeight());
			spanned.setSpan(new ImageSpan(drawable), toolTip.drawableStart, toolTip.drawableEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text = spanned;
		}
		setText(text);
		setTextColor(toolTip.textColor);
		setBackgroundColor(toolTip.color);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		if (toolTip.shadow)
			setElevation(padding / 2);
	}

	/**
	 * The view leaves its parent at once, whereas the library's remove first animates the bubble
	 * out and removes it when that ends.
	 */
	public void remove() {
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * widthFraction);
		super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnGlobalLayoutListener(this);
		super.onDetachedFromWindow();
	}

	// Centred on the anchor, below it when the anchor is in the upper half of the layout, above it
	// otherwise.
	@Override
	public void onGlobalLayout() {
		View layout = (View) getParent();
		int[] origin = new int[2];
		int[] at = new int[2];
		layout.getLocationInWindow(origin);
		anchor.getLocationInWindow(at);
		int x = at[0] - origin[0] + (anchor.getWidth() - getWidth()) / 2;
		int y = at[1] - origin[1];
		setTranslationX(Math.max(0, Math.min(x, layout.getWidth() - getWidth())));
		setTranslationY(y + anchor.getHeight() / 2 < layout.getHeight() / 2 ? y + anchor.getHeight() : y - getHeight());
	}
}
