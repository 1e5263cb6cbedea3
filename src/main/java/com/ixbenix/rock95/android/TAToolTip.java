/*
 * Shows a colored tooltip anchored to a view inside a ToolTipRelativeLayout and removes it when
 * clicked. Both constructors build a preference key from the anchor view's id. They use that key
 * and two static guide flags to decide whether to show anything, pick general or tutorial colors
 * by type, and keep the created ToolTipView. removeToolTip writes the key for general tips, and
 * that is the key the constructors' visibility check reads.
 */
package com.ixbenix.rock95.android;

import android.content.Context;
import android.view.View;

import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;

public class TAToolTip {

	public static final String GENERAL = "GENERAL";

	public static final String TUTORIAL = "TUTORIAL";

	private ToolTipView toolTipView;
	private int id;
	private String type;

	/**
	 * These flags are shared by all instances: while either is true, tutorial tooltips are shown
	 * even after a value has been stored for their key.
	 */
	private static boolean saveDestinationGuideOn = false;
	private static boolean saveRouteGuideOn = false;

	/**
	 * Builds a shadowless tooltip; if the visibility check fails, toolTipView stays null and
	 * removeToolTip does nothing.
	 */
	public TAToolTip(Context context,
			ToolTipRelativeLayout toolTipRelativeLayout, View relativeTo,
			String type, String text, float widthPercent) {
		setId(relativeTo.getId());
		setType(type);
		// Since && binds tighter than ||, the tip shows when no value is stored for the key, or
		// when a guide flag is on and type is the TUTORIAL constant; for an anchor with id 5 the
		// key is "ShowToolTip-5".
		if (TAConfigurations.getConfigurations().getBoolean(
				"ShowToolTip-" + id) == null
				|| (saveDestinationGuideOn || saveRouteGuideOn)
				&& type == TUTORIAL) {
			int backgroundColor = 0;
			int textColor = 0;
			// Any type other than GENERAL, compared without regard to case, gets the tutorial
			// colors.
			if (type.equalsIgnoreCase(GENERAL)) {
				backgroundColor = context.getResources().getColor(
						R.color.tool_tip_general);
				textColor = context.getResources().getColor(
						R.color.tool_tip_general_font);
			} else {
				backgroundColor = context.getResources().getColor(
						R.color.tool_tip_tutorial);
				textColor = context.getResources().getColor(
						R.color.tool_tip_tutorial_font);
			}
			toolTipView = toolTipRelativeLayout.showToolTipForView(
					new ToolTip()
							.withText(text)
							.withColor(backgroundColor)
							.withTextColor(textColor)
							.withShadow(false)
							.withAnimationType(102), relativeTo, widthPercent);
			// removing tool tip when the tool tip view is clicked
			toolTipView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					removeToolTip();
				}
			});
		}
	}

	/**
	 * Uses the same visibility check and coloring as the other constructor, but adds a shadow and
	 * passes textSubId with its start and end values to withDrawable.
	 */
	public TAToolTip(Context context,
			ToolTipRelativeLayout toolTipRelativeLayout, View relativeTo,
			String type, String text, int textSubId, int textSubIdStart,
			int textSubIdEnd, float widthPercent) {
		setId(relativeTo.getId());
		setType(type);
		if (TAConfigurations.getConfigurations().getBoolean(
				"ShowToolTip-" + id) == null
				|| (saveDestinationGuideOn || saveRouteGuideOn)
				&& type == TUTORIAL) {
			int backgroundColor = 0;
			int font = 0;
			if (type.equalsIgnoreCase(GENERAL)) {
				backgroundColor = context.getResources().getColor(
						R.color.tool_tip_general);
				font = context.getResources().getColor(
						R.color.tool_tip_general_font);
			} else {
				backgroundColor = context.getResources().getColor(
						R.color.tool_tip_tutorial);
				font = context.getResources().getColor(
						R.color.tool_tip_tutorial_font);
			}
			toolTipView = toolTipRelativeLayout.showToolTipForView(
					new ToolTip().withText(text).withColor(backgroundColor)
							.withTextColor(font).withShadow(true)
							.withAnimationType(102)
							.withDrawable(textSubId, textSubIdStart,
									textSubIdEnd), relativeTo, widthPercent);
			// removing tool tip when the tool tip view is clicked
			toolTipView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					removeToolTip();
				}
			});
		}
	}

	/**
	 * Only general tips store "false" under their key before the view is removed; tutorial tips
	 * leave the key untouched, so the null check in the constructors still passes for them.
	 */
	public void removeToolTip() {
		if (toolTipView != null) {
			// set general tool tip as visited for later use
			if (type == GENERAL) {
				TAConfigurations.getConfigurations().setString(
						"ShowToolTip-" + id, "false");
			}
			toolTipView.remove();
		}
	}

	public static boolean isSaveDestinationGuideOn() {
		return saveDestinationGuideOn;
	}

	public static void setSaveDestinationGuideOn(
			boolean saveDestinationGuideOn) {
		TAToolTip.saveDestinationGuideOn = saveDestinationGuideOn;
	}

	public static boolean isSaveRouteGuideOn() {
		return saveRouteGuideOn;
	}

	public static void setSaveRouteGuideOn(boolean saveRouteGuideOn) {
		TAToolTip.saveRouteGuideOn = saveRouteGuideOn;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
